/*
 * Declares an empty class with no fields or methods.
 */
package com.galrovel.gcd3000.listener;

public class OnChangeRelationStatus {
}
