/*
 * Callback interface that receives a type string and a byte array.
 */
package com.galrovel.gcd3000.listener;

public interface CoverFileAsyncTaskListener {
	public void result(String type, byte[] data);
}
