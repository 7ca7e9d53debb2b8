/*
 * Asks the user before a page gets location access: it builds a dialog from string resources, with
 * the origin placed into the message, and answers the WebView callback with allow or deny. The
 * third argument to invoke is false, so the choice is not retained and later requests from the
 * same origin prompt again.
 */
package app.webview.chrome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

import com.quanovo.webview.R;

public class GeolocationChromeClient extends BaseChromeClient {

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);

        // Any failure while loading the strings or showing the dialog is swallowed, and the
        // callback is then not answered here.
        try {
            String title = getActivity().getString(R.string.jkwv_pajk_web_title_geo_prompt);
            // String.format fills the format specifier in the content string with the requesting
            // origin.
            String message = String.format(
                    getActivity().getString(R.string.jkwv_pajk_web_title_geo_prompt_content), origin);
            String positive = getActivity().getString(R.string.jkwv_pajk_web_title_geo_prompt_allow);
            String negative = getActivity().getString(R.string.jkwv_pajk_web_title_geo_prompt_reject);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling with back or a touch outside counts as a deny.
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            callback.invoke(origin, false, false);
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Throwable ex) {

        }

    }
}
