/*
 * Inflates a fixed completion layout into this LinearLayout and does nothing else; the testing
 * views look it up by id inside their own layouts and toggle its visibility.
 */
package com.quanovo.map.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.quanovo.lepu.R;

/**
 * 测试完成后的view
 */
public class CompletedView extends LinearLayout {

    public CompletedView(Context context) {
        super(context);
        initView(context);
    }

    public CompletedView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CompletedView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * A null context skips inflation and leaves this layout empty.
     */
    public final void initView(Context context) {
        if (context == null) {
            return;
        }

        LayoutInflater.from(context).inflate(
                R.layout.map_completed_layout, this, true);
    }
}
