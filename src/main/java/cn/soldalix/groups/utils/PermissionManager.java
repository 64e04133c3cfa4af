/*
 * Requests runtime permissions through EasyPermissions for an activity or fragment and relays the
 * results to a weakly held PermissionCallbacks. A request first stores the caller as the callback
 * target. It then either asks the system or, when everything is already held, calls the callback
 * directly. The listener methods forward later results to whichever target is stored at that
 * moment. Static helpers check location providers and notification app-ops and show dialogs that
 * lead to system settings. One shared instance holds the target and the finish-on-cancel flag, so
 * a newer request replaces those set by an earlier one.
 */
package cn.soldalix.groups.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.Welcome;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.utils.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * app申请权限
 */
public class PermissionManager implements EasyPermissions.PermissionListener {
    /**
     * Created lazily by getInstance and shared by every static helper.
     */
    private static PermissionManager instance;
    public static final String[] PERMISSIONS = {
            android.Manifest.permission.RECORD_AUDIO, //录音
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Held weakly, so the static singleton does not keep an activity or fragment reachable; once
     * the target is collected, forwarded results are dropped.
     */
    private WeakReference<PermissionCallbacks> callbackRef;
    /**
     * Static and shared, and used only by the fragment request path. That path resets it to 123
     * after each call, so a value from setRequestCode lasts for one fragment request.
     */
    public static short requestCode = 123;
    /**
     * Read when the cancel button of showPermissionDialog is clicked, not when the dialog is
     * built, so a later setFinishOnCancel call changes what an open dialog does.
     */
    private boolean finishOnCancel;
    /**
     * Default constructor
     */
    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    instance = new PermissionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Hands the raw system result, together with the receiving object, to EasyPermissions.
     */
    public static void dispatchPermissionResult(int requestCode, String[] permissions, int[] paramArrayOfInt, Object object) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, paramArrayOfInt, object);
    }

    /**
     * The fragment path wins whenever frg is given, and both coarse and fine location are
     * requested. BleManager.ensureEnabled runs as soon as the request call returns, not after the
     * permissions are granted.
     */
    public static void requestLocationPermission(@NonNull Activity activity,
                                                 @Nullable BaseFragment frg, boolean finishOnCancel) {
        if (frg != null) {
            getInstance().setFinishOnCancel(finishOnCancel).
                    requestPermissionsFragment(frg, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            getInstance().setFinishOnCancel(finishOnCancel).
                    requestPermissions(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        BleManager.getInstance().ensureEnabled();
    }

    public static boolean hasPermissions(Context context, String... perms) {
        return EasyPermissions.hasPermissions(context, perms);
    }

    /**
     * Builds a comma-separated label list that ends with a trailing comma. Both storage
     * permissions share one label: for WRITE and READ storage the second one is skipped along with
     * its comma, so the label appears once. An unlisted permission still adds a bare comma, and
     * the notification sentinel string gets its own label.
     */
    public static String getPermissionNames(Context context, List<String> permissions){
        StringBuilder permissionNames = new StringBuilder();
        for (String permission : permissions) {
            if (android.Manifest.permission.CAMERA.equals(permission)) {
                permissionNames.append(context.getString(R.string.permission_camera));
            } else if (android.Manifest.permission.READ_CONTACTS.equals(permission) || android.Manifest.permission.GET_ACCOUNTS.equals(permission)) {
                permissionNames.append(context.getString(R.string.permission_read_contacts));
            } else if (android.Manifest.permission.RECORD_AUDIO.equals(permission)) {
                permissionNames.append(context.getString(R.string.permission_record_audio));
            } else if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                permissionNames.append(context.getString(R.string.permission_access_fine_location));
            } else if (android.Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                permissionNames.append(context.getString(R.string.permission_read_phone_state));
            } else if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) || android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                String per = context.getString(R.string.permission_write_external_storage);
                if (permissionNames.indexOf(per) >= 0) {
                    continue;
                } else {
                    permissionNames.append(per);
                }
            }else if("notification_permission".equals(permission)){
                permissionNames.append(context.getString(R.string.permission_notifycation));
            }
            permissionNames.append(",");
        }

        return permissionNames.toString();
    }

    /**
     * Below Android M this always returns true. From M on, it returns false when isLocationEnabled
     * fails, after opening the settings dialog.
     */
    public static boolean checkLocationPermission(@NonNull Activity activity, @Nullable BaseFragment frg, boolean finishOnCancel) {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canLocation = isLocationEnabled(activity);
            if (!canLocation) {
                can = false;
                showLocationSettingsDialog(activity, frg, finishOnCancel);
            }
        }
        return can;
    }

    /**
     * Cancel finishes the fragment or activity only when finishOnCancel was true, and the settings
     * button opens the location source settings.
     */
    public static void showLocationSettingsDialog(@NonNull final Activity activity,
                                                             @Nullable final BaseFragment frg,
                                                             final boolean finishOnCancel) {
        final BaseAlertDialog dialog = UIAction.createAlertDialog(activity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessageResId(17);
        dialog.setTitle(AppResources.getString(R.string.permission_title));
        dialog.setMaxProgress(R.string.ble_toast);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, AppResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnCancel) {
                    if (frg != null) {
                        frg.finishCurrent();
                    } else {
                        activity.finish();
                    }
                }
            }
        });

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, AppResources.getString(R.string.permission_setting),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Result code 1111 arrives in the fragment's or activity's onActivityResult and is
                // distinct from the permission codes 123 and 124.
                int requestCode = 1111;
                if (frg != null) {
                    frg.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivityForResult(intent, requestCode);
                }

            }
        });

        dialog.show();
    }

    /**
     * A null context gives false. Both the GPS and the network provider must be on, so with only
     * one enabled the answer is false.
     */
    public static boolean isLocationEnabled(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsEnabled && netEnabled;
    }

    /**
     * Returns the callbacks just stored, read back through the weak reference.
     */
    public PermissionCallbacks setCallbacks(PermissionCallbacks callbacks) {
        callbackRef = new WeakReference<PermissionCallbacks>(callbacks);
        return callbackRef.get();
    }

    /**
     * Writes the static code shared by every caller and returns this, so the call can chain into
     * requestPermissionsFragment.
     */
    public PermissionManager setRequestCode(Short requestCode) {
        PermissionManager.requestCode = requestCode;
        return this;
    }

    public PermissionManager setFinishOnCancel(boolean isFinish){
        finishOnCancel = isFinish;
        return this;
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // A missing or collected target makes this drop the event without error.
        PermissionCallbacks callback = callbackRef != null ? callbackRef.get() : null;
        if (callback != null) {
            callback.onPermissionsDenied(requestCode, list);
        }
    }

    /**
     * activity must implement PermissionCallbacks or the cast throws. Always uses 124. When
     * everything is already granted, onPermissionsDenied (the granted hook) gets all at once.
     */
    public void requestPermissions(Activity activity, String... permissions) {
        PermissionCallbacks callback = getInstance().setCallbacks((PermissionCallbacks)activity);
        if (!EasyPermissions.hasPermissions(activity, permissions)) {
            EasyPermissions.requestPermissions(activity, "",
                    R.string.ok, R.string.cancel, 124, permissions);
        } else {
            callback.onPermissionsDenied(124, Arrays.asList(permissions));
        }
    }

    /**
     * Uses the sentinel string notification_permission as a pseudo permission, which
     * showPermissionDialog and getPermissionNames both recognize. Nothing is shown when
     * notifications are already enabled.
     */
    public void requestNotificationPermission(Context context) {
        if (!isNotificationEnabled(context)) {
            List<String> permission = new ArrayList<>();
            permission.add("notification_permission");
            showPermissionDialog(context, permission);
        }
    }

    public void showPermissionDialog(final Context context, List<String> deniedPermissionList){
        BaseAlertDialog mPermissionDialog = UIAction.createAlertDialog(context);
        mPermissionDialog.setCanceledOnTouchOutside(false);
        mPermissionDialog.setMessageResId(17);
        mPermissionDialog.setTitle(context.getString(R.string.permission_title));

        // The notification sentinel gets its own message; otherwise the hint is formatted with the
        // app name and the joined labels from getPermissionNames.
        if(deniedPermissionList.contains("notification_permission")){
            mPermissionDialog.setMessage(context.getString(R.string.permission_notifycation_enable_message));
        } else {
            mPermissionDialog.setMessage(AppResources.getFormattedString(R.string.permission_hint, new Object[]{AppResources.getString(R.string.app_name), getPermissionNames(context, deniedPermissionList)}));

        }
        mPermissionDialog.setIconResId(-1);
        mPermissionDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.permission_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // A Welcome context starts the settings screen for a result with code 124; any
                // other context starts it without a result.
                if(context instanceof Welcome) {
                    ((Welcome)context).startActivityForResult(intent, 124);
                } else {
                    context.startActivity(intent);
                }
            }
        });

        mPermissionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only Welcome and MGBaseFragmentActivity contexts are finished here; any other
                // context stays open.
                if(finishOnCancel) {
                    if (context instanceof Welcome) {
                        ((Welcome) context).finish();
                    } else if (context instanceof MGBaseFragmentActivity) {
                        ((MGBaseFragmentActivity) context).finish();
                    }
                }
            }
        });
        mPermissionDialog.show();

    }

    /**
     * Same as {@link #requestPermissionsFragment(BaseFragment, String...)}.
     */
    public void requestPermissions(BaseFragment frg, String... permissions) {
        requestPermissionsFragment(frg, permissions);
    }

    public void requestPermissionsFragment(BaseFragment frg, String... permissions) {
        // A null or detached fragment returns without a request or callback, and without resetting
        // requestCode.
        if (frg == null || !frg.isAdded()) {
            return;
        }
        PermissionCallbacks callback = getInstance().setCallbacks((PermissionCallbacks)frg);
        // Permission state is checked against the fragment's host activity.
        if (!EasyPermissions.hasPermissions(frg.getActivity(), permissions)) {
            EasyPermissions.requestFragmentPermissions(frg, "",
                    R.string.ok, R.string.cancel, requestCode, permissions);
        } else {
            callback.onPermissionsDenied(requestCode, Arrays.asList(permissions));
        }
        requestCode = 123;
    }
    
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        PermissionCallbacks callback = callbackRef != null ? callbackRef.get() : null;
        if (callback != null) {
            callback.onPermissionsGranted(requestCode, list);
        }
    }

    /**
     * 判断是否开启了通知
     *
     * @return 是否开启了通知
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean isNotificationEnabled(Context context) {

        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class appOpsClass = null;
        try {
            // Looks up checkOpNoThrow and the OP_POST_NOTIFICATION constant by reflection; the
            // field is static, so the argument passed to get is ignored. Any failure in lookup or
            // invocation returns false, which makes requestNotificationPermission show its dialog.
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            int value = (int) opPostNotificationValue.get(Integer.class);
            return ((int) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionCallbacks callback = callbackRef != null ? callbackRef.get() : null;
        if (callback != null) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Implemented by the activity or fragment passed to the request methods, which cast it to this
     * type.
     */
    public interface PermissionCallbacks {
        void onPermissionsDenied(int requestCode, List<String> perms);

        void onPermissionsGranted(int requestCode, List<String> perms);

        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] paramArrayOfInt);
    }
}
