/*
 * Shows a permission guide dialog with a title, an optional subtitle, up to three permission rows,
 * and confirm and cancel buttons. The constructor inflates the layout, looks up every view and
 * wires the buttons through bindButtons. Callers then chain setters such as setTitleText, setItems
 * and setListener, each of which returns the dialog. A confirm tap, a cancel tap and the back key
 * all reach handleClick. handleClick passes an event name to PermissionRequester.onEvent, then
 * forwards the button code to the listener if one is set.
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

public class GuidePermissionDialog extends Dialog {
    public Context context;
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

    /**
     * Holds the array from the last setItems call; nothing else in this class reads it.
     */
    public PermissionGroupInfo[] items;

    public GuidePermissionDialog(Context context) {
        // setContentView has to run before the findViewById calls below, since the dialog's views
        // do not exist until the layout is inflated.
        super(context, R.style.permissionDialogTheme);
        this.context = context;
        setContentView(R.layout.support_perm_common_dialog);
        // With outside touches ignored, the ways this class closes the dialog are the two buttons
        // and the back key, and each of them passes through handleClick.
        setCanceledOnTouchOutside(false);
        confirmButton = findViewById(R.id.perm_dialog_btn_confirm);
        cancelButton = findViewById(R.id.perm_dialog_btn_cancel);
        titleView = findViewById(R.id.perm_dialog_title);
        subtitleView = findViewById(R.id.perm_dialog_title_sub);

        item1Layout = findViewById(R.id.perm_item_1);
        item1Title = findViewById(R.id.perm_item_1_title);
        item1Desc = findViewById(R.id.perm_item_1_desc);

        item2Layout = findViewById(R.id.perm_item_2);
        item2Title = findViewById(R.id.perm_item_2_title);
        item2Desc = findViewById(R.id.perm_item_2_desc);

        item3Layout = findViewById(R.id.perm_item_3);
        item3Title = findViewById(R.id.perm_item_3_title);
        item3Desc = findViewById(R.id.perm_item_3_desc);

        // Binding happens after the lookups because bindButtons skips any button that was not
        // found in the layout.
        bindButtons();

        items=null;


        listener = null;
    }

    /**
     * Each click calls handleClick before dismiss, so the listener runs while the dialog is still
     * showing. A button missing from the layout is left without a handler.
     */
    public final void bindButtons() {
        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GuidePermissionDialog.this.handleClick(GuidePermissionDialog.this, DialogInterface.BUTTON_POSITIVE);
                    dismiss();
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GuidePermissionDialog.this.handleClick(GuidePermissionDialog.this, DialogInterface.BUTTON_NEGATIVE);
                    dismiss();
                }
            });
        }
    }

    /**
     * Takes a string resource id and does nothing if the cancel button was not found;
     * setConfirmText below works the same way for the confirm button.
     */
    public GuidePermissionDialog setCancelText(int stringId) {
        if (cancelButton != null) {
            cancelButton.setText(stringId);
        }
        return this;
    }

    public GuidePermissionDialog setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public GuidePermissionDialog setConfirmText(int res) {
        if (confirmButton != null) {
            confirmButton.setText(res);
        }
        return this;
    }

    public GuidePermissionDialog setTitleText(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
        return this;
    }

    /**
     * Fills the subtitle and rows from the array. With exactly one item, the subtitle shows that
     * item's description and all three rows are hidden. Two items fill rows 1 and 2 and hide row
     * 3. Three or more fill every row, and items after the third are not shown. A null or empty
     * array hides the subtitle and all rows.
     */
    public GuidePermissionDialog setItems(PermissionGroupInfo[] items) {
        this.items = items;
        if (subtitleView != null) {
            if (this.items != null && this.items.length == 1) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(this.items[0].description);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
        }
        // Rows are changed only when all three title views exist. For example, an array of two
        // puts items[0] and items[1] into rows 1 and 2 and hides row 3.
        if (item1Title != null && item2Title != null && item3Title != null) {
            if (items != null && items.length > 1) {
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
     * Maps the button code to an event name: BUTTON_NEGATIVE reports the cancel event and
     * BUTTON_POSITIVE the continue event. Any other code does nothing, so the listener is not
     * called either.
     */
    public final void handleClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) { // 跳过
            PermissionRequester.onEvent(context, "quanovo_syspermion_guide_cancel_click", null);
            if (listener != null) {
                listener.onClick(dialog, which);
            }
        } else if (which == DialogInterface.BUTTON_POSITIVE) {  // 开启
            PermissionRequester.onEvent(context, "quanovo_syspermion_guide_continue_click", null);
            if (listener != null) {
                listener.onClick(dialog, which);
            }
        }
    }

    /**
     * super cancels the dialog first; the back press is then treated as a cancel tap, so the
     * cancel event is reported and the listener gets BUTTON_NEGATIVE.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        handleClick(this, DialogInterface.BUTTON_NEGATIVE);
    }
}
