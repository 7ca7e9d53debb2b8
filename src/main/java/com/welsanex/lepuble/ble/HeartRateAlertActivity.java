/*
 * Shows a heart-rate alert screen whose got_it view closes it. On a tap it calls the static close
 * listener, if one is registered, and then finishes the activity.
 */
package com.welsanex.lepuble.ble;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.quanovo.lepu.R;

public class HeartRateAlertActivity extends Activity {
    public TextView gotItButton;


    /**
     * Static, so one listener is shared by every instance and stays registered until it is
     * replaced.
     */
    public static CloseListener closeListener;

    public static CloseListener getCloseListener() {
        return closeListener;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hr_alert_layout);

        gotItButton = findViewById(R.id.got_it);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check lets the screen close even when no listener has been set.
                if (getCloseListener() != null)
                    getCloseListener().onClose();
                finish();
            }
        });

    }

    public interface CloseListener{
        void onClose();
    }
}
