/*
 * Confirmation dialog with a title, summary text and one or two text buttons, built from
 * map_dialog_layout under the BaseDialog style. The constructor binds the views. Callers fill them
 * with showSingleButton or showTwoButtons and must then call show() themselves, since neither
 * method displays the dialog.
 */
package app.map.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quanovo.lepu.R;

public class MapDialog extends Dialog {

    public TextView titleView;
    public TextView summaryView;
    public TextView leftButton;
    public TextView rightButton;
    public View divider;

    public MapDialog(@NonNull Context context) {
        super(context, R.style.BaseDialog);
        initViews(context);
    }

    public final void initViews(Context context) {
        super.setContentView(R.layout.map_dialog_layout);
        titleView = findViewById(R.id.dialog_title);
        summaryView = findViewById(R.id.dialog_summary);
        leftButton = findViewById(R.id.left_btn);
        rightButton = findViewById(R.id.right_btn);
        divider = findViewById(R.id.dialog_btn_divider);
        // Touches outside the dialog do not dismiss it, so only the buttons or other cancel paths
        // close it.
        setCanceledOnTouchOutside(false);
    }

    /**
     * A null or empty title hides the title view. The left button and the divider are hidden, so
     * only the right button shows.
     */
    public void showSingleButton(String title, String summary, String rightText, View.OnClickListener rightClick) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        summaryView.setText(summary);
        divider.setVisibility(View.GONE);
        leftButton.setVisibility(View.GONE);
        rightButton.setText(rightText);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(rightClick);

    }

    /**
     * Makes both buttons and the divider visible again, which undoes showSingleButton when the
     * same dialog is reused.
     */
    public void showTwoButtons(String title, String summary, String leftText, String rightText,
                               View.OnClickListener leftClick, View.OnClickListener rightClick) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);

        summaryView.setText(summary);
        leftButton.setText(leftText);
        rightButton.setText(rightText);


        leftButton.setOnClickListener(leftClick);
        rightButton.setOnClickListener(rightClick);

    }

}
