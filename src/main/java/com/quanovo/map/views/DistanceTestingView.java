/*
 * Screen for a fixed-distance test. It inflates its layout, keeps the distance, duration and
 * heart-rate labels, and switches between the live distance area and the embedded CompletedView.
 * As a MessageListener it sends each non-empty message to one label: info to distance, warning to
 * duration, error to heart rate. Every constructor stores the context before initView because
 * inflation reads it.
 */
package com.quanovo.map.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanovo.lepu.R;

import app.callback.MessageListener;

/**
 * 规定距离测试
 */
public class DistanceTestingView extends RelativeLayout implements MessageListener {

    public TextView distanceText;

    public TextView durationText;

    public TextView heartRateText;

    /**
     * Set by each constructor before initView runs, since inflation uses this field rather than a
     * parameter.
     */
    public Context context;

    public View contentView;

    public CompletedView completedView;

    public RelativeLayout distanceValueLayout;

    public DistanceTestingView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public DistanceTestingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public DistanceTestingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public final void initView() {
        contentView = LayoutInflater.from(context).inflate(
                R.layout.map_dm_testing, this, true);

        completedView = contentView.findViewById(R.id.dm_completed_view);
        distanceValueLayout = contentView.findViewById(R.id.dm_distance_value);
        distanceText = contentView.findViewById(R.id.distance_mode_distance);
        durationText = contentView.findViewById(R.id.dm_duration);
        heartRateText = contentView.findViewById(R.id.dm_rt_hr);
    }

    /**
     * Toggles the two children in opposite directions so that only one of them shows. For example,
     * true shows the completion panel and sets the distance area to GONE, so it takes no space.
     */
    public void showCompletedView(boolean isShow) {
        if (isShow) {
            completedView.setVisibility(VISIBLE);
            distanceValueLayout.setVisibility(GONE);
        } else {
            completedView.setVisibility(GONE);
            distanceValueLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * The info channel carries the distance text; a null or empty message is ignored, so the last
     * distance stays on screen.
     */
    @Override
    public void onInfo(String info) {
        if (!TextUtils.isEmpty(info)) {
            distanceText.setText(info);
        }
    }

    /**
     * The warning channel is routed to the duration label, not to any warning display.
     */
    @Override
    public void onWarning(String warning) {
        if (!TextUtils.isEmpty(warning)) {
            durationText.setText(warning);
        }
    }

    /**
     * The error channel fills the heart-rate label; an empty message keeps the previous reading.
     */
    @Override
    public void onError(String error) {
        if (!TextUtils.isEmpty(error)) {
            heartRateText.setText(error);
        }
    }


}
