package cn.soldalix.groups.ui;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Every layout under res/layout inflates in the app's own theme: no layout names a class that
// doesn't exist or can't be made, and each custom view gets what it needs from its layout.
@RunWith(HostRunner.class)
@Config(application = HostApp.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Context context = new ContextThemeWrapper(app, app.getApplicationInfo().theme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<String>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            FrameLayout parent = new FrameLayout(context);
            try {
                int id = field.getInt(null);
                // a <merge> root can only be inflated into a parent
                if (isMerge(context, id)) {
                    inflater.inflate(id, parent, true);
                } else {
                    inflater.inflate(id, parent, false);
                }
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause.getCause() != null && cause.getCause() != cause) {
                    cause = cause.getCause();
                }
                failed.add(field.getName() + ": " + cause + where(cause));
            }
            count++;
        }
        assertTrue(count + " layouts, these don't inflate:\n" + String.join("\n", failed), failed.isEmpty());
    }

    // the first frame of the app's own code, if any
    private static String where(Throwable e) {
        for (StackTraceElement frame : e.getStackTrace()) {
            String name = frame.getClassName();
            if (name.startsWith("cn.soldalix.") || name.startsWith("app.")) {
                return " @ " + name + "." + frame.getMethodName() + ":" + frame.getLineNumber();
            }
        }
        return "";
    }

    private static boolean isMerge(Context context, int id) throws Exception {
        android.content.res.XmlResourceParser parser = context.getResources().getLayout(id);
        try {
            int type;
            while ((type = parser.next()) != org.xmlpull.v1.XmlPullParser.START_TAG
                    && type != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                // up to the root element
            }
            return "merge".equals(parser.getName());
        } finally {
            parser.close();
        }
    }
}
