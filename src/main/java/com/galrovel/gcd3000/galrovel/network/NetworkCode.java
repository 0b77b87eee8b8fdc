/*
 * Values NetworkThread puts into Message.what: SUCCESS for a non-empty body and FAIL otherwise.
 */
package com.galrovel.gcd3000.galrovel.network;

public class NetworkCode {
    public static final int SUCCESS = 200;
    public static final int FAIL = 400;
}
