/*
 * Screen for a fixed-time test with the same structure as the distance screen. It inflates its own
 * layout, keeps distance, duration and heart-rate labels, and swaps the live duration area for the
 * embedded CompletedView when the test ends. MessageListener callbacks route each non-empty
 * message to one label: info to distance, warning to duration, error to heart rate.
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
 * 规定时间测试
 */
public class TimeTestingView extends RelativeLayout implements MessageListener {

    public TextView distanceText;

    public TextView durationText;

    public TextView heartRateText;

    /**
     * Assigned in every constructor before initView, which inflates from this field.
     */
    public Context context;

    public View contentView;

    public CompletedView completedView;

    public RelativeLayout durationValueLayout;

    public TimeTestingView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public TimeTestingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public TimeTestingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public final void initView() {

        contentView = LayoutInflater.from(context).inflate(
                R.layout.map_tm_testing, this, true);

        completedView = contentView.findViewById(R.id.tm_test_completed_layout);
        durationValueLayout = contentView.findViewById(R.id.tm_duration_value_layout);
        durationText = contentView.findViewById(R.id.tm_duration);
        distanceText = contentView.findViewById(R.id.time_mode_distance);
        heartRateText = contentView.findViewById(R.id.time_heart_rate);
    }

    /**
     * Exactly one of the two children is visible after each call. With true the completion panel
     * appears and the duration area becomes GONE; with false the duration area returns.
     */
    public void showCompletedView(boolean isShow) {
        if (isShow) {
            completedView.setVisibility(VISIBLE);
            durationValueLayout.setVisibility(GONE);
        } else {
            completedView.setVisibility(GONE);
            durationValueLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Info messages update the distance label; null or empty input keeps the current text.
     */
    @Override
    public void onInfo(String info) {
        if (!TextUtils.isEmpty(info)) {
            distanceText.setText(info);
        }
    }

    /**
     * Warning messages carry the elapsed duration and overwrite the duration label.
     */
    @Override
    public void onWarning(String warning) {
        if (!TextUtils.isEmpty(warning)) {
            durationText.setText(warning);
        }
    }

    /**
     * Error messages carry the heart-rate value; empty ones are dropped so the last reading
     * remains.
     */
    @Override
    public void onError(String error) {
        if (!TextUtils.isEmpty(error)) {
            heartRateText.setText(error);
        }
    }



}
