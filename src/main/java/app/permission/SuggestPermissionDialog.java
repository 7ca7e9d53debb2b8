/*
 * Shows a dialog for permissions that were refused, with a fixed refusal title, a subtitle
 * message, up to three permission rows, and confirm and cancel buttons. The constructor inflates
 * the layout, finds each view and binds the buttons. Callers chain setSubtitle, setItems, the
 * button text setters and setListener, each of which returns the dialog. Confirm, cancel and the
 * back key all pass through handleClick. handleClick reports a settings or later event through
 * PermissionRequester.onEvent, then forwards the button code to the listener if one is set.
 */
package app.permission;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.support.permission.R;

public class SuggestPermissionDialog extends Dialog {
    public Context context;
    public PermissionGroupInfo[] items=null;
    public Button confirmButton, cancelButton;
    public TextView titleView;
    public TextView subtitleView;
    public LinearLayout item1Layout, item2Layout, item3Layout;
    public TextView item1Title, item2Title, item3Title, item1Desc, item2Desc, item3Desc;
    /**
     * Optional callback that receives BUTTON_POSITIVE or BUTTON_NEGATIVE; while it is null, a
     * click only reports its event.
     */
    public DialogInterface.OnClickListener listener;

    public SuggestPermissionDialog(Context context) {
        super(context, R.style.permissionDialogTheme);
        this.context = context;
        // The layout must be set before the lookups below, or they would find no views.
        setContentView(R.layout.support_perm_suggest_dialog);
        // With outside touches ignored, the ways this class closes the dialog are the two buttons
        // and the back key, and each of them passes through handleClick.
        setCanceledOnTouchOutside(false);
        confirmButton = findViewById(R.id.perm_dialog_btn_confirm);
        cancelButton = findViewById(R.id.perm_dialog_btn_cancel);
        titleView = findViewById(R.id.perm_dialog_title);
        subtitleView = findViewById(R.id.perm_dialog_title_sub);
        // The title comes from a fixed string resource, and this class has no title setter. This
        // call and bindButtons do not check for null, so the layout must contain the title view
        // and both buttons.
        titleView.setText(R.string.support_perm_deny_title);

        item1Layout = findViewById(R.id.perm_item_1);
        item1Title = findViewById(R.id.perm_item_1_title);
        item1Desc = findViewById(R.id.perm_item_1_desc);

        item2Layout = findViewById(R.id.perm_item_2);
        item2Title = findViewById(R.id.perm_item_2_title);
        item2Desc = findViewById(R.id.perm_item_2_desc);

        item3Layout = findViewById(R.id.perm_item_3);
        item3Title = findViewById(R.id.perm_item_3_title);
        item3Desc = findViewById(R.id.perm_item_3_desc);

        bindButtons();
    }

    /**
     * The subtitle text is set directly by the caller rather than taken from the items, and its
     * visibility is not changed here.
     */
    public SuggestPermissionDialog setSubtitle(String message) {
        if (subtitleView != null) {
            subtitleView.setText(message);
        }
        return this;
    }

    /**
     * Each click calls handleClick before dismiss, so the listener runs while the dialog is still
     * showing.
     */
    public final void bindButtons() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SuggestPermissionDialog.this.handleClick(SuggestPermissionDialog.this, DialogInterface.BUTTON_POSITIVE);
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SuggestPermissionDialog.this.handleClick(SuggestPermissionDialog.this, DialogInterface.BUTTON_NEGATIVE);
                dismiss();
            }
        });
    }

    /**
     * Takes a string resource id and does nothing if the cancel button was not found;
     * setConfirmText below works the same way for the confirm button.
     */
    public SuggestPermissionDialog setCancelText(int stringId) {
        if (cancelButton != null) {
            cancelButton.setText(stringId);
        }
        return this;
    }

    public SuggestPermissionDialog setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public SuggestPermissionDialog setConfirmText(int res) {
        if (confirmButton != null) {
            confirmButton.setText(res);
        }
        return this;
    }

    /**
     * One item fills row 1 and hides rows 2 and 3. Two items fill rows 1 and 2 and hide row 3.
     * Three or more fill every row, so an array of four shows items[0] to items[2] only. A null or
     * empty array hides all three rows.
     */
    public SuggestPermissionDialog setItems(PermissionGroupInfo[] items) {
        this.items = items;
        // Rows are changed only when all three title views exist.
        if (item1Title != null && item2Title != null && item3Title != null) {
            if (items != null && items.length != 0) {
                int count = items.length;
                if (count == 1) {
                    PermissionGroupInfo item1 = items[0];
                    this.item1Title.setText(item1.title);
                    this.item1Desc.setText(item1.description);
                    item2Layout.setVisibility(View.GONE);
                    item3Layout.setVisibility(View.GONE);
                } else if (count == 2) {
                    item3Layout.setVisibility(View.GONE);
                    PermissionGroupInfo item1 = items[0];
                    this.item1Title.setText(item1.title);
                    this.item1Desc.setText(item1.description);
                    PermissionGroupInfo item2 = items[1];
                    this.item2Title.setText(item2.title);
                    this.item2Desc.setText(item2.description);
                } else {
                    PermissionGroupInfo item1 = items[0];
                    this.item1Title.setText(item1.title);
                    this.item1Desc.setText(item1.description);
                    PermissionGroupInfo item2 = items[1];
                    this.item2Title.setText(item2.title);
                    this.item2Desc.setText(item2.description);
                    PermissionGroupInfo item3 = items[2];
                    this.item3Title.setText(item3.title);
                    this.item3Desc.setText(item3.description);
                }
            } else {
                item1Layout.setVisibility(View.GONE);
                item2Layout.setVisibility(View.GONE);
                item3Layout.setVisibility(View.GONE);
            }
        }

        return this;
    }

    /**
     * BUTTON_NEGATIVE reports the later event and BUTTON_POSITIVE the settings event. Any other
     * code does nothing, so the listener is not called either.
     */
    public final void handleClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) { // 稍后
            PermissionRequester.onEvent(context, "quanovo_syspermion_fail_guide_later_click", null);
            if (listener != null) {
                listener.onClick(dialog, which);
            }
        } else if (which == DialogInterface.BUTTON_POSITIVE) {  // 设置
            PermissionRequester.onEvent(context, "quanovo_syspermion_fail_guide_set_click", null);
            if (listener != null) {
                listener.onClick(dialog, which);
            }
        }
    }

    /**
     * super cancels the dialog first; the back press is then treated as a cancel tap, so the later
     * event is reported and the listener gets BUTTON_NEGATIVE.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        handleClick(this, DialogInterface.BUTTON_NEGATIVE);
    }
}
