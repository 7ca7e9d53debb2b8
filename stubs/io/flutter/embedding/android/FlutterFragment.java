// Stand-in for the Flutter embedding's FlutterFragment (not the real engine): shows a FlutterView bound
// to the cached engine named by the argument "cached_engine_id", and makes its activity that engine's host.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterFragment extends Fragment {
    static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";

    private FlutterEngine flutterEngine;
    private FlutterView flutterView;
    private Activity hostActivity;

    public FlutterFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        String engineId = args == null ? null : args.getString(ARG_CACHED_ENGINE_ID);
        flutterEngine = FlutterEngineCache.getInstance().get(engineId);
        if (flutterEngine == null) {
            throw new IllegalStateException("No FlutterEngine cached under id '" + engineId + "'");
        }
        hostActivity = getActivity();
        flutterEngine.attachToActivity(hostActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        flutterView = new FlutterView(requireContext());
        flutterView.attachToFlutterEngine(flutterEngine);
        FrameLayout root = new FrameLayout(requireContext());
        root.addView(flutterView);
        return root;
    }

    @Override
    public void onResume() {
        // Unlike Flutter's FlutterFragment, resuming sends no resumed state to Dart over the
        // lifecycle channel.
        super.onResume();
        // Back in front after another host took the shared engine: make this activity its host again.
        if (flutterEngine != null && flutterEngine.getAttachedActivity() != hostActivity) {
            flutterEngine.attachToActivity(hostActivity);
        }
    }

    @Override
    public void onDetach() {
        if (flutterEngine != null) {
            detachFromFlutterEngine();
            flutterEngine.detachFromActivity(hostActivity);
            flutterEngine = null;
        }
        hostActivity = null;
        super.onDetach();
    }

    /** Lets go of the engine when this fragment goes away: by default the view is detached from it. */
    public void detachFromFlutterEngine() {
        if (flutterView != null) {
            flutterView.detachFromFlutterEngine();
        }
    }

    /** The engine this fragment shows, or null before onAttach and after onDetach. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public static class CachedEngineFragmentBuilder {
        private final Class<? extends FlutterFragment> fragmentClass;
        private final String cachedEngineId;

        protected CachedEngineFragmentBuilder(Class<? extends FlutterFragment> fragmentClass, String engineId) {
            this.fragmentClass = fragmentClass;
            this.cachedEngineId = engineId;
        }

        protected Bundle createArgs() {
            // Only the engine id is put here; Flutter's builder also puts the render mode, the
            // transparency mode and other flags that the fragment reads.
            Bundle args = new Bundle();
            args.putString(ARG_CACHED_ENGINE_ID, cachedEngineId);
            return args;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            FlutterFragment fragment;
            try {
                fragment = fragmentClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + fragmentClass.getName(), e);
            }
            fragment.setArguments(createArgs());
            return (T) fragment;
        }
    }
}
