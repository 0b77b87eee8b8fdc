/*
 * Shows an indeterminate, cancelable spinner dialog titled "Please Wait..." with the message given
 * at construction. showDialog does nothing if the dialog is already up, and it shows the dialog
 * only while the host activity is not finishing. cancelProgressDialog dismisses the dialog only if
 * it is showing.
 */
package com.galrovel.gcd3000.galrovel.canny;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galrovel.gcd3000.activity.MainActivity;

public class ConnectionProgressDialog extends ProgressDialog {

    private final String TAG = this.getClass().getSimpleName();

    private String message;
    private Context context;

    public ConnectionProgressDialog(Context context, String message) {
        super(context);
        this.message = message;
        this.context = context;
    }

    public void showDialog() {
        if (isShowing()) {
            return;
        }
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setTitle("Please Wait...");
        setMessage(message);
        setIndeterminate(true);
        setCancelable(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        // The context must be a MainActivity, or this cast throws ClassCastException.
        if (!((MainActivity) context).isFinishing()) {
            show();
        }
    }

    public void cancelProgressDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
