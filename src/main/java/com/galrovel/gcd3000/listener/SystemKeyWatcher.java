/*
 * Turns the system's close-system-dialogs broadcast into home-key and recent-apps callbacks. The
 * caller sets an OnHomePressedListener, which also creates the inner receiver, then calls
 * startWatch to register it and stopWatch to unregister it. The receiver reads the reason extra
 * and calls the matching listener method, ignoring other reasons.
 */
package com.galrovel.gcd3000.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.galrovel.gcd3000.galrovel.widgets.Log;

public class SystemKeyWatcher {
	static final String TAG = "SystemKeyWatcher";
	private Context mContext;  
	private IntentFilter mFilter;  
	private OnHomePressedListener mListener;  
	private InnerReceiver mReceiver;
	/*  
	 * 建立關閉系統對話框廣播的過濾器  
	 */  
	public SystemKeyWatcher(Context context) {  
	  mContext = context;  
	  mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);  
	}

	/*  
	 * 設置回調函數  
	 * @param listener  
	 */  
	public void setOnHomePressedListener(OnHomePressedListener listener) {  
	  mListener = listener;  
	  // The receiver exists only after this call, so startWatch and stopWatch do nothing until a
	  // listener has been set.
	  mReceiver = new InnerReceiver();  
	}

	/*  
	 * 註冊廣播  
	 */  
	public void startWatch() {  
    	if(mReceiver != null){
    		// The registerReceiver overload that takes an export flag exists only from API 33, so
    		// older versions use the two-argument form.
    		if (Build.VERSION.SDK_INT >= 33) {
    			mContext.registerReceiver(mReceiver, mFilter,Context.RECEIVER_EXPORTED);
    		} else{
    			mContext.registerReceiver(mReceiver, mFilter);
    		}
    		Log.v(TAG,"startWatch 開始監聽，註冊廣播");
    	}  
	}

	/*  
	 * 解除廣播註冊  
	 */  
	public void stopWatch() {  
		if (mReceiver != null) {  
			// Android throws IllegalArgumentException for a receiver that is not registered, so
			// each call needs an earlier startWatch.
			mContext.unregisterReceiver(mReceiver);  
			Log.v(TAG,"stopWatch 停止監聽，註消廣播");
		}  
	}
	/*  
	 * 創建內部廣播接收器  
	 */  
	class InnerReceiver extends BroadcastReceiver {  
		final String SYSTEM_DIALOG_REASON_KEY = "reason";  
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";  
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    	@Override  
    	public void onReceive(Context context, Intent intent) {  
    		String action = intent.getAction();  
    		  if (action != null && action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {  
    		    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);  
    		    // A missing reason extra or an absent listener means the broadcast is ignored.
    		    if (reason != null && mListener != null) {
    		      if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {  
    		        // 短按Home鍵     
    		        mListener.onHomePressed();  
    		      } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {  
    		        // 長按Home鍵    
    		    	  mListener.onRecentApps();
    		      }
    		    }  
    		  }
    	}
	}

	public interface OnHomePressedListener
	{
		public void onHomePressed();
		public void onRecentApps();
	}
}
