/*
 * Starts a screen or closes the current one on click, choosing the action by the view id given to
 * the constructor rather than by the clicked view. One instance can be attached to any view, since
 * onClick ignores its argument.
 */
package com.galrovel.gcd3000.listener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.AddNewFeedActivity;
import com.galrovel.gcd3000.activity.AddNewGroupActivity;
import com.galrovel.gcd3000.activity.InviteContactActivity;
import com.galrovel.gcd3000.activity.MainActivity;

public class IconOnClickListener implements View.OnClickListener {
    private int nId;
    private Context mContext;

    public IconOnClickListener(int id, Context context) {
        nId = id;
        mContext = context;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // An id that matches none of these cases does nothing.
        switch (nId) {
            case R.id.img_add:
                intent = new Intent(mContext, AddNewFeedActivity.class);
                mContext.startActivity(intent);
                break;

            case R.id.img_home:
            	intent = new Intent(mContext, MainActivity.class);
                // CLEAR_TOP finishes any activities above an existing MainActivity in the task
                // instead of stacking another copy on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
                break;

            case R.id.img_invite:
                intent = new Intent(mContext, AddNewGroupActivity.class);
                // NO_HISTORY keeps this activity out of the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mContext.startActivity(intent);
                break;

            case R.id.img_Group:
                intent = new Intent(mContext, InviteContactActivity.class);
                mContext.startActivity(intent);
                break;
                
            // Both closing cases need the stored context to be an Activity, or this cast fails.
            case R.id.img_previous:
            	((Activity) mContext).finish();
            	break;		
                
            case R.id.tv_cancel:
        		((Activity) mContext).finish();
            	break;
        }
    }
}
