package cn.soldalix.groups.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.List;

import cn.soldalix.groups.utils.easypermissions.EasyPermissions;

/**
 * Bluetooth state and the location permissions that scanning for devices needs.
 */
public class BluetoothHelper {

    /** The request code of the permission request. */
    public static final int REQUEST_CODE = 1112;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private static BluetoothHelper instance;

    private Context context;
    private boolean refresh;

    /** Implemented by the screen that asks for the permissions. */
    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static synchronized BluetoothHelper getInstance() {
        if (instance == null) {
            instance = new BluetoothHelper();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Whether the device list should be scanned again on the next check. */
    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks for the location permissions Bluetooth scanning needs, plus any extra ones; when all are
     * granted already (and force is false), the activity hears so at once.
     */
    public static void startAuthorization(Activity activity, String[] extraPermissions, boolean force) {
        String[] perms = PERMISSIONS;
        if (extraPermissions != null && extraPermissions.length > 0) {
            perms = new String[PERMISSIONS.length + extraPermissions.length];
            System.arraycopy(PERMISSIONS, 0, perms, 0, PERMISSIONS.length);
            System.arraycopy(extraPermissions, 0, perms, PERMISSIONS.length, extraPermissions.length);
        }
        if (!force && EasyPermissions.hasPermissions(activity, perms)) {
            if (activity instanceof PermissionCallbacks) {
                ((PermissionCallbacks) activity).onPermissionsGranted(REQUEST_CODE, java.util.Arrays.asList(perms));
            }
            return;
        }
        EasyPermissions.requestPermissions(activity, "", android.R.string.ok, android.R.string.cancel, REQUEST_CODE, perms);
    }
}
