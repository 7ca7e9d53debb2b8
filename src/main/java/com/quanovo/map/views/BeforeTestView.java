/*
 * Inflates the pre-test layout into this LinearLayout and keeps its title label and start button,
 * so callers can set the title text and the handler that runs when the start button is tapped.
 */
package com.quanovo.map.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.quanovo.lepu.R;

/**
 * 测试前的view
 */
public class BeforeTestView extends LinearLayout {

    public TextView titleView;

    public TextView startTestView;
    public View.OnClickListener beginListener;

    public View contentView;

    public BeforeTestView(Context context) {
        super(context);
        initView(context);
    }

    public BeforeTestView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BeforeTestView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Returns early on a null context and leaves the child views unset; setBeginListener and
     * setTitle depend on the views found here.
     */
    public final void initView(Context context) {
        if (context == null) {
            return;
        }

        // With attachToRoot true the layout becomes children of this view and the call returns
        // this view itself, so contentView is the same object as this.
        contentView = LayoutInflater.from(context).inflate(
                R.layout.map_before_test_layout, this, true);

        titleView = contentView.findViewById(R.id.title_name);
        startTestView = contentView.findViewById(R.id.start_test);

    }

    public void setBeginListener(OnClickListener listener) {
        this.beginListener = listener;
        startTestView.setOnClickListener(beginListener);
    }

    /**
     * A null or empty title leaves the text already in the layout unchanged.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }
}
