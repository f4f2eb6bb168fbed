/*
 * Asks the user for one runtime permission, but only when the activity does not already hold it.
 */
package com.brinelio.pk.arduinobluetooth.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 런타임 권한 요청
 */
public class UserPermission {
    /**
     * Request code sent with the request, so the activity's result callback can recognise the
     * answer.
     */
    public static final int REQUEST_PERMISSION = 100;

    /**
     * 권한이 아직 허용되지 않은 경우 사용자에게 요청한다.
     * @param activity 요청하는 액티비티
     * @param permission 권한 이름
     */
    public static void GetPermission(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSION);
        }
    }
}
