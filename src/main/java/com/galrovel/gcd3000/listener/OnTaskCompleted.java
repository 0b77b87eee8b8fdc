/*
 * Callback interface that receives one ReceiveData object.
 */
package com.galrovel.gcd3000.listener;

import com.galrovel.gcd3000.data.ReceiveData;

public interface OnTaskCompleted {
	public void onTaskCompleted(ReceiveData receiveData);
}
