package cn.soldalix.groups.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.content.MainDatabaseHelper;
import cn.soldalix.groups.logic.content.MsgCacheDbHelper;
import cn.soldalix.groups.logic.services.CoreService;
import cn.soldalix.groups.utils.ImageLoaderUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * MGApp, the manifest's application, run as written, plus the two things a device's system gives
 * it and Robolectric does not: an ANDROID_ID (null under Robolectric, and MGApp.findClientId needs
 * one) and, when MGApp binds CoreService, the binder of a created CoreService (Robolectric alone
 * answers every bindService with onServiceConnected(null, null)).
 */
public class HostApp extends MGApp {

    /** The device id this host's device reports. */
    public static final String ANDROID_ID = "5f1e2d3c4b5a6978";

    @Override
    public void onCreate() {
        // Robolectric runs the tests of a JVM in one class loader: the database helpers and the image
        // loader set up by an earlier test's app are dropped, as a fresh process starts without them.
        forget(MainDatabaseHelper.class, "sInstance");
        forget(MsgCacheDbHelper.class, "instance");
        forget(ImageLoaderUtils.class, "imageLoader");
        // so are the managers that keep the first app's context: the painter channel, messages, local broadcasts
        forget(cn.soldalix.groups.logic.PainterManager.class, "instance");
        forget(cn.soldalix.groups.logic.MessageManager.class, "instance");
        forget(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        super.onCreate();
    }

    @Override
    protected void onStartServices() {
        Intent intent = getCoreServiceIntent();
        CoreService service = Robolectric.buildService(CoreService.class, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, CoreService.class), service.onBind(intent));
        super.onStartServices();
    }

    private static void forget(Class<?> c, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
