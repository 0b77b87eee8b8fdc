package com.galrovel.gcd3000.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens. It adds nothing to AppCompatActivity; subclasses rely on it
 * for the support FragmentManager and the AppCompat theme handling.
 */
public class MyActivity extends AppCompatActivity {
}
