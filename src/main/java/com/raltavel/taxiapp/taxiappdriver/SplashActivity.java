package com.raltavel.taxiapp.taxiappdriver;

import android.Manifest;
import android.os.Build;

/**
 * permissionAsk is fixed when the class loads: three permissions on API 28 and later, two on
 * earlier levels.
 */
public class SplashActivity extends BaseActivity {

    /**
     * What VerifyNoActivity asks for before it hangs up the verification call: placing and ending
     * calls and reading the phone state; API 28 and later also need ANSWER_PHONE_CALLS to end a
     * call.
     */
    public static String[] permissionAsk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS}
            : new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
}
