package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point: the stand-in login needs no set-up.
 */
public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
