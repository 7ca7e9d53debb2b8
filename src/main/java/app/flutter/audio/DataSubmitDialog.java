/*
 * Shows a dialog that outside touches cannot close; its OK button dismisses it and then asks
 * SchemeManager to open a fixed route URL.
 */
package app.flutter.audio;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import app.scheme2.SchemeManager;

public class DataSubmitDialog extends Dialog {
    public DataSubmitDialog(@NonNull Context context) {
        super(context, R.style.PrivacyDialogStyle);
    }

    private void onSubmitClicked(View view) {
        // Dismissing before routing means the dialog is closed even if processUrl throws.
        dismiss();
        String nativeRoutePage = "mnyl://flutter/common_data_submit_page";
        SchemeManager.getInstance().processUrl(nativeRoutePage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.Black2);
        setContentView(R.layout.dialog_submit_data);
        setCanceledOnTouchOutside(false);
        findViewById(R.id.tv_from_ok).setOnClickListener(this::onSubmitClicked);
    }
}
