/*
 * Callback interface that receives an id string and a status string.
 */
package com.galrovel.gcd3000.listener;

public interface DeleteInfoAsyncTaskListener {
	public void result(String id, String status);
}
