/*
 * Holds a phone number and password pair as public fields.
 */
package com.galrovel.gcd3000.data;

public class AccountInfo {
	public String PhoneNumber;
	public String Password;
}
