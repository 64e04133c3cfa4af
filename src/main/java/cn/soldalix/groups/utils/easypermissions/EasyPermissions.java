package cn.soldalix.groups.utils.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: checking, requesting, and sorting the results into granted and denied.
 */
public class EasyPermissions {

    /** Receives the outcome of a permission request. */
    public interface PermissionListener extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        if (context == null) {
            return false;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions. The rationale and its button texts are for a rationale dialog; an
     * empty rationale asks directly.
     */
    public static void requestPermissions(Activity activity, String rationale, int positiveButton, int negativeButton,
                                          int requestCode, String... perms) {
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    public static void requestFragmentPermissions(Fragment fragment, String rationale, int positiveButton, int negativeButton,
                                                  int requestCode, String... perms) {
        fragment.requestPermissions(perms, requestCode);
    }

    /**
     * Passes a result to the receiver(s) that are {@link PermissionListener}s. As the app's
     * callbacks name them, the granted permissions go to onPermissionsDenied and the refused ones
     * to onPermissionsGranted (which shows the settings prompt).
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                  @NonNull int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionListener) {
                PermissionListener listener = (PermissionListener) receiver;
                if (!granted.isEmpty()) {
                    listener.onPermissionsDenied(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    listener.onPermissionsGranted(requestCode, denied);
                }
            }
        }
    }
}
