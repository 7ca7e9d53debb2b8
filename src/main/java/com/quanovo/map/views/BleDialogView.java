/*
 * Overlay that shows or hides a Bluetooth connection dialog from the connectState of a
 * ConnectItem. The close button hides it, and callers supply the listener for the retest button.
 * The connectEnabled flag gates only updateConnectState, so the overlay keeps its last visibility
 * while updates are switched off, and manual closing still works.
 */
package com.quanovo.map.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanovo.lepu.R;
import com.welsanex.lepuble.ble.obj.ConnectItem;

public class BleDialogView extends RelativeLayout {

    public View contentView;

    public ImageView closeButton;

    public TextView retestButton;

    public boolean connectEnabled = true;

    public BleDialogView(Context context) {
        super(context);
        initView(context);
    }

    public BleDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BleDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context) {
        if (context == null) {
            return;
        }

        contentView = LayoutInflater.from(context).inflate(
                R.layout.map_ble_connect_layout, this, true);

        closeButton = contentView.findViewById(R.id.dialog_close);
        retestButton = contentView.findViewById(R.id.dialog_retest);

        // contentView is this view itself, because the layout was attached to root, so the whole
        // overlay disappears until updateConnectState shows it again.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                contentView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Returns without touching visibility while connectEnabled is false; item must be non-null.
     * Any other state, for example 3, makes the overlay visible again, even after the user closed
     * it.
     */
    public void updateConnectState(ConnectItem item) {
        if (!connectEnabled) {
            return;
        }
        // states 1 and 6 hide the dialog
        if (item.connectState == 1
                || item.connectState == 6) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void setConnectEnabled(boolean enabled) {
        this.connectEnabled = enabled;
    }

    /**
     * Attaches the listener directly to the retest button, replacing any earlier one; initView
     * must have found the button first.
     */
    public void setRemeasureListener(OnClickListener listener) {
        retestButton.setOnClickListener(listener);
    }
}
