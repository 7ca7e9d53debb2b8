/*
 * Replaces a page's alert, confirm and prompt with native AlertDialogs. Each handler returns true
 * so WebView leaves the dialog to this class, and every way out of a dialog confirms or cancels
 * the JsResult the page script is waiting on. The dialog shown last is kept so detach can cancel
 * it when the delegate is destroyed.
 */
package app.webview.chrome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

public class DialogChromeClient extends BaseChromeClient {
    /**
     * Holds only the most recent dialog; an earlier one still open is no longer referenced.
     */
    public AlertDialog dialog;

    @Override
    public void detach() {
        // cancel fires the dialog's cancel listener, so a pending alert or confirm result gets
        // cancelled; a prompt has no cancel listener.
        if (dialog != null) {
            dialog.cancel();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        builder.setMessage(message);
        builder.setTitle("Alert");

        // Cancelable, so a cancel closes the dialog and the cancel listener answers the result
        // with cancel.
        builder.setCancelable(true);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        });

        //拦截除back键以外的按键
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back confirms the result and returns false so the dialog still handles the key
                // itself; every other key is consumed and does nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // don't handle event.
                    result.confirm();
                    return false;
                }
                // consume other keys.
                return true;
            }
        });

        dialog = builder.show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
                               final JsResult result) {

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(message);
        builder.setTitle("Confirm");

        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        });
        //屏蔽keycode等于84之类的按键
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back cancels the result, and returning false lets the dialog process back as
                // well.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result.cancel();
                    return false;//返回false会把这个按键事件向下传递，true则被拦截
                }
                return true;
            }
        });

        dialog = builder.show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, final JsPromptResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(message);

        final EditText input = new EditText(view.getContext());
        if (defaultValue != null) {
            input.setText(defaultValue);
        }
        builder.setView(input);

        //确定键监听器
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();
                        // An empty field confirms with "", not null.
                        result.confirm(value);
                    }
                });

        //取消监听器
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });

        // Not cancelable, so only OK or Cancel close the prompt, and the result always gets either
        // a value or a cancel.
        builder.setCancelable(false);
        dialog = builder.show();

        return true;
    }
}
