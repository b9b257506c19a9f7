/*
 * Two-step runtime permission helper. askPermission runs okRun at once if every permission is
 * already granted, or unconditionally below API 23; otherwise it requests the whole set. The
 * activity's result callback should then pass the grants to onRequestPermissionsResult, which runs
 * okRun only if all were granted and deniRun otherwise.
 */
package puzzles.engine.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {
    public static void askPermission(final Activity context, final String permissions[], final int reqCode,
                                     final Runnable okRun) {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < permissions.length; i++) {
                if (ActivityCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    ok = false;
                    // At the first missing permission the full array is requested, and the loop
                    // stops so the request is made once. okRun then waits for the result.
                    ActivityCompat.requestPermissions(context, permissions, reqCode);
                    break;
                }
            }
            if (ok && okRun != null) okRun.run();
        } else {
            if (okRun != null) okRun.run();
        }
    }

    public static void onRequestPermissionsResult(boolean isReq, int[] grantResults, final Runnable okRun,
                                                  final Runnable deniRun) {
        // isReq lets the caller say whether this result belongs to its request. When it is false,
        // neither callback runs.
        if (isReq) {
            int i = 0;
            // For grants {GRANTED, DENIED} the loop stops at i = 1, which is below the length of
            // 2, so deniRun runs.
            while (i < grantResults.length) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) break;
                i++;
            }
            // An empty grantResults (an interrupted request) counts as denied.
            final boolean ok = grantResults.length > 0 && (i >= grantResults.length);
            if (ok) {
                if (okRun != null) okRun.run();
            } else {
                if (deniRun != null) deniRun.run();
            }
        }
    }
}
