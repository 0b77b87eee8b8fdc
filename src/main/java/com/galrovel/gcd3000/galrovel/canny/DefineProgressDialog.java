/*
 * Shows an indeterminate, cancelable spinner dialog titled "Please Wait..." with the message given
 * at construction. showDialog first dismisses the dialog if it is up, then applies the settings
 * and shows it again, so a repeated call re-shows it instead of being ignored. Nothing is shown
 * without a context or while that activity is finishing.
 */
package com.galrovel.gcd3000.galrovel.canny;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;

import com.galrovel.gcd3000.galrovel.widgets.Log;

public class DefineProgressDialog extends ProgressDialog{

    private String TAG = this.getClass().getSimpleName();

    private Context mContext;
    private TextView define_progress_msg;
    private String message;

    public DefineProgressDialog(Context context, String message) {
        super(context);
        this.message = message;
        this.mContext = context;
    }

    public void showDialog() {

        if (mContext == null){
            return;
        }

        Log.v(TAG, " DefineProgressDialog - showDialog ");
        cancelProgressDialog();
        // show dialog
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setTitle("Please Wait...");
        setMessage(message);
        setIndeterminate(true);
        setCancelable(true);
        Log.v(TAG, " === showDialog ===  " + (((Activity) mContext).isFinishing()));
        // The context must be an Activity, or this cast and the one in the log line above throw.
        if (!((Activity) mContext).isFinishing()) {
            show();
        }
    }

    public void cancelProgressDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
