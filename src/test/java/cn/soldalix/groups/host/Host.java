package cn.soldalix.groups.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.utils.ToolsMenuNavigator;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.Welcome;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs the app under Robolectric the way a person uses it: starts activities from intents, follows
 * the activities the app starts on its own (results go back to the caller), lets background calls
 * finish, saves a PNG of each screen and dialog that comes up, and offers the person's actions
 * (press, type, answer a permission request). Used by {@link AppHost} and the tests, in classes run
 * with {@link HostRunner} and {@code @Config(application = HostApp.class)}.
 */
public class Host {

    /** How long a wait for the app (background calls, timers) may take, in ms (host.wait). */
    public static final long WAIT_MS = Long.getLong("host.wait", 20000L);

    private static final long STEP_MS = 50;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** One running activity: what started it and how it is driven. */
    public static final class Screen {
        final ActivityController<? extends Activity> controller;
        public final Activity activity;
        final Intent intent;
        final Screen caller;
        final int requestCode;
        boolean resumed;
        boolean destroyed;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Screen caller, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private final Application app;

    private final File outDir;

    private final List<Screen> screens = new ArrayList<Screen>();

    private final Map<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();

    private int shots;

    /**
     * @param outDir where PNGs go, or null for none
     */
    public Host(File outDir) {
        this.app = RuntimeEnvironment.getApplication();
        this.outDir = outDir;
        if (outDir != null) {
            outDir.mkdirs();
        }
        // Robolectric runs the tests of a class in one process: start each run signed out, as a
        // fresh process would.
        UserManager.clearCachedLogin();
        UserInfo.getInstance().setUserId(null);
        // the app-entry navigator keeps the first context it is given (a static of the process)
        ReflectionHelpers.setStaticField(ToolsMenuNavigator.class, "sInstance", null);
        // and the person shown on a lesson's page (filled by the lesson screen, a static of the process)
        ReflectionHelpers.setStaticField(cn.soldalix.groups.logic.transport.data.PersonGroupUserInfo.class, "instance", null);
        // and the group last opened (a group page fills it, manager or not)
        cn.soldalix.groups.logic.transport.data.GroupSessionFacade.setGroupInfo(null, null, null, null, null, null, null, null, false);
        // and the apps each group's grid shows as recently used
        cn.soldalix.architecture.comm.RecentItemCache.cache.clear();
        // and file shares resolved under this run's folders (FileProvider keeps the first run's roots)
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
    }

    // ---- replies and the journal of the stand-in ----

    /** The stand-in's address, the app's host setting. */
    public static String serverUrl() {
        return System.getProperty("app.server.url");
    }

    /** A reply set from the test resources, e.g. "start" for src/test/resources/replies/start. */
    public static File replies(String set) {
        URL url = Host.class.getResource("/replies/" + set);
        if (url == null) {
            throw new IllegalArgumentException("no reply set replies/" + set + " on the test class path");
        }
        try {
            return new File(url.toURI());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(url.toString(), e);
        }
    }

    /** Makes the stand-in answer from these folders (later ones win) and empties its journal. */
    public static void useReplies(File... dirs) {
        File live = new File(System.getProperty(HostRunner.LIVE_REPLIES));
        try {
            deleteContents(live);
            for (File dir : dirs) {
                copyTree(dir, live);
            }
        } catch (IOException e) {
            throw new IllegalStateException("reply folder not copied", e);
        }
        clearJournal();
    }

    /** The requests the stand-in has recorded, oldest first. */
    public static List<JsonObject> journal() {
        String text = http("GET", serverUrl() + "/__stub/journal");
        JsonArray array = new JsonParser().parse(text).getAsJsonArray();
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : array) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    public static void clearJournal() {
        http("DELETE", serverUrl() + "/__stub/journal");
    }

    /** The last recorded request with this method and path, or null. */
    public static JsonObject lastRequest(String method, String path) {
        List<JsonObject> list = journal();
        Collections.reverse(list);
        for (JsonObject e : list) {
            if (method.equals(e.get("method").getAsString()) && path.equals(e.get("path").getAsString())) {
                return e;
            }
        }
        return null;
    }

    /** A header of a recorded request (names are recorded in lower case), or null. */
    public static String header(JsonObject request, String name) {
        JsonElement v = request.getAsJsonObject("headers").get(name.toLowerCase(Locale.ROOT));
        if (v == null || v.isJsonNull()) {
            return null;
        }
        return v.isJsonArray() ? v.getAsJsonArray().get(0).getAsString() : v.getAsString();
    }

    // ---- running screens ----

    /** Starts an activity as the launcher does, then lets the app go on. */
    public <T extends Activity> T launch(Class<T> cls) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Screen screen = open(cls, intent, null, -1);
        settle(300);
        return cls.cast(screen.activity);
    }

    /** Starts the activity this intent names (as the app would with startActivity), then lets the app go on. */
    public Activity open(Intent intent) {
        Class<? extends Activity> cls = resolve(intent);
        if (cls == null) {
            throw new IllegalArgumentException("no activity of the app for " + intent);
        }
        Screen screen = open(cls, intent, topScreen(), -1);
        settle(500);
        return screen.activity;
    }

    /** The activity in front, or null. */
    public Activity top() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.get(i);
            if (!s.destroyed && !s.activity.isFinishing()) {
                return s.activity;
            }
        }
        return null;
    }

    /** Every activity started so far, in order (finished ones too). */
    public List<Activity> started() {
        List<Activity> list = new ArrayList<Activity>();
        for (Screen s : screens) {
            list.add(s.activity);
        }
        return list;
    }

    /** Lets the app run for about ms: the main looper, background calls, started activities. */
    public void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the app run until the condition holds (true) or WAIT_MS pass (false). */
    public boolean waitUntil(Condition condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            step();
            if (condition.holds()) {
                // let what the event set off be drawn
                step();
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    /** Waits until an activity of this class is in front; null when none comes. */
    public <T extends Activity> T await(final Class<T> cls) {
        boolean came = waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return cls.isInstance(top());
            }
        });
        return came ? cls.cast(top()) : null;
    }

    /** Waits until a view in front shows this text. */
    public boolean awaitText(final String text) {
        return waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return shows(text);
            }
        });
    }

    /** Waits until the stand-in has answered METHOD path and the reply has had time to arrive. */
    public boolean awaitRequest(final String method, final String path) {
        boolean came = waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return lastRequest(method, path) != null;
            }
        });
        settle(500);
        return came;
    }

    public interface Condition {
        boolean holds();
    }

    private void step() {
        Looper main = Looper.getMainLooper();
        shadowOf(main).idleFor(Duration.ofMillis(STEP_MS));
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(main).idle();
        followStarted();
        closeFinished();
        snapshotDialog();
    }

    private void followStarted() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
            int requestCode = -1;
            if (forResult != null && forResult.intent.filterEquals(next)) {
                shadowOf(app).getNextStartedActivityForResult();
                requestCode = forResult.requestCode;
            }
            Class<? extends Activity> cls = resolve(next);
            if (cls == null) {
                System.out.println("host: not followed (outside the app): " + next);
                continue;
            }
            open(cls, next, topScreen(), requestCode);
        }
    }

    private Screen open(Class<? extends Activity> cls, Intent intent, Screen caller, int requestCode) {
        Screen previous = topScreen();
        if (previous != null && previous.resumed) {
            previous.controller.pause();
            previous.resumed = false;
        }
        Screen screen = new Screen(Robolectric.buildActivity(cls, intent), intent, caller, requestCode);
        screens.add(screen);
        System.out.println("host: start " + cls.getName() + (requestCode >= 0 ? " for result " + requestCode : ""));
        screen.controller.setup();
        screen.resumed = true;
        shadowOf(Looper.getMainLooper()).idle();
        snapshot(cls.getSimpleName());
        return screen;
    }

    private void closeFinished() {
        for (Screen s : new ArrayList<Screen>(screens)) {
            if (s.destroyed || !s.activity.isFinishing()) {
                continue;
            }
            if (s.resumed) {
                s.controller.pause();
                s.resumed = false;
            }
            s.controller.stop().destroy();
            s.destroyed = true;
            if (s.requestCode >= 0 && s.caller != null && !s.caller.destroyed) {
                // to the request code this screen was started with (Robolectric's receiveResult looks it up by
                // an extras-blind intent match, which mixes up two NormalActivity screens opened in a row)
                ShadowActivity shadow = shadowOf(s.activity);
                ReflectionHelpers.callInstanceMethod(Activity.class, s.caller.activity, "onActivityResult",
                        ClassParameter.from(int.class, s.requestCode), ClassParameter.from(int.class, shadow.getResultCode()),
                        ClassParameter.from(Intent.class, shadow.getResultIntent()));
            }
        }
        Screen front = topScreen();
        if (front != null && !front.resumed) {
            front.controller.resume();
            front.resumed = true;
            shadowOf(Looper.getMainLooper()).idle();
            snapshot(front.activity.getClass().getSimpleName());
        }
    }

    private Screen topScreen() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.get(i);
            if (!s.destroyed && !s.activity.isFinishing()) {
                return s;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolve(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                name = info.activityInfo.name;
            }
        }
        if (name == null) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(name, true, app.getClassLoader());
            return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // ---- what a person does ----

    public void click(View view) {
        if (view == null) {
            throw new AssertionError("nothing to press");
        }
        view.performClick();
        settle(200);
    }

    /** Presses the view with this id on the screen in front. */
    public void click(int id) {
        click(find(id));
    }

    /** Types into a field as a person does: focus, then the text. */
    public void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.setSelection(field.length());
        settle(100);
    }

    /** The view with this id on the screen in front, or in its showing dialog, or null. */
    public View find(int id) {
        Dialog dialog = showingDialog();
        if (dialog != null) {
            View v = dialog.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        Activity top = top();
        return top == null ? null : top.findViewById(id);
    }

    /** True when a shown view of the front screen or its dialog, or the last toast, holds the text. */
    public boolean shows(String text) {
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast.contains(text)) {
            return true;
        }
        Dialog dialog = showingDialog();
        if (dialog != null && findText(dialog.getWindow().getDecorView(), text) != null) {
            return true;
        }
        Activity top = top();
        return top != null && findText(top.getWindow().getDecorView(), text) != null;
    }

    /** A shown TextView under root holding the text, or null. */
    public static TextView findText(View root, String text) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root instanceof TextView && String.valueOf(((TextView) root).getText()).contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The app's dialog now showing, or null. */
    public Dialog showingDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Presses OK (positive) or cancel (negative) on the showing dialog; false when none shows. */
    public boolean answerDialog(boolean positive) {
        Dialog d = showingDialog();
        if (d == null) {
            return false;
        }
        View button = d.findViewById(positive ? R.id.positive : R.id.negative);
        if (button == null && d instanceof android.app.AlertDialog) {
            button = ((android.app.AlertDialog) d).getButton(positive
                    ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE);
        }
        if (button == null) {
            d.cancel();
        } else {
            button.performClick();
        }
        settle(200);
        return true;
    }

    /**
     * Answers the front screen's pending permission request as a person does in the system's
     * dialog: Allow grants them all, else all are denied. False when none is pending.
     */
    public boolean answerPermissions(boolean allow) {
        Activity top = top();
        if (top == null) {
            return false;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || seen.containsKey(request)) {
            return false;
        }
        seen.put(request, Boolean.TRUE);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        System.out.println("host: permissions " + (allow ? "allowed" : "denied") + ": "
                + java.util.Arrays.toString(request.requestedPermissions));
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle(200);
        return true;
    }

    /** Presses the bottom tab of the main screen whose tag (home, dis, mes, me…) is given. */
    public void pressTab(String tag) {
        Activity top = top();
        TabLayout tabs = (TabLayout) top.findViewById(R.id.tab_layout);
        if (tabs == null) {
            throw new AssertionError("no tab bar on " + top);
        }
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View custom = tabs.getTabAt(i).getCustomView();
            if (custom != null && tag.equals(custom.getTag(R.id.tab_layout))) {
                ViewParent tabView = custom.getParent();
                if (tabView instanceof View) {
                    ((View) tabView).performClick();
                } else {
                    tabs.getTabAt(i).select();
                }
                settle(300);
                return;
            }
        }
        throw new AssertionError("no tab " + tag);
    }

    /** Taps the row (of a RecyclerView or a list) that shows this text on the screen in front. */
    public void tapRow(String text) {
        if (!awaitText(text)) {
            throw new AssertionError("no row " + text + " on " + top());
        }
        View row = findText(top().getWindow().getDecorView(), text);
        while (!(row.getParent() instanceof RecyclerView) && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            settle(200);
        } else {
            click(row);
        }
    }

    /**
     * On the main screen as a person goes to an app: the group's row on the home tab, its page's
     * "Apps" pane, the app's entry there. Returns the screen that the entry opens.
     */
    public Activity openGroupApp(String group, String app) {
        pressTab("home");
        tapRow(group);
        final Activity page = await(OEMMainActivity.class);
        if (page == null || !awaitText("Apps")) {
            throw new AssertionError("no group page with its apps; in front: " + top());
        }
        View tab = findText(page.getWindow().getDecorView(), "Apps");
        while (!(((View) tab.getParent()).getParent() instanceof TabLayout)) {
            tab = (View) tab.getParent();
        }
        if (!tab.isSelected()) {
            click(tab);
        }
        tapRow(app);
        if (!waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return top() != page;
            }
        })) {
            throw new AssertionError("the entry " + app + " opened nothing");
        }
        return top();
    }

    /**
     * On a group page's Apps pane: swipes the pane up, as a person does, until the app's entry shows (the pane
     * lays out only the entries that fit on the screen), then taps it; a pane left scrolled is first put back to
     * its top. Returns the screen that the entry opens.
     */
    public Activity tapAppEntry(String app) {
        final Activity page = top();
        final View screen = page.getWindow().getDecorView();
        final RecyclerView[] pane = new RecyclerView[1];
        if (!waitUntil(new Condition() {
            @Override
            public boolean holds() {
                pane[0] = shownList(screen);
                return findText(screen, app) != null || pane[0] != null && pane[0].getChildCount() > 0;
            }
        })) {
            throw new AssertionError("no apps pane on " + page);
        }
        if (findText(screen, app) == null && pane[0] != null && pane[0].canScrollVertically(-1)) {
            pane[0].scrollToPosition(0); // back on a page left scrolled: to its top first
            settle(100);
        }
        while (findText(screen, app) == null && pane[0] != null && pane[0].canScrollVertically(1)) {
            pane[0].scrollBy(0, pane[0].getHeight());
            settle(100);
        }
        tapRow(app);
        if (!waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return top() != page;
            }
        })) {
            throw new AssertionError("the entry " + app + " opened nothing");
        }
        return top();
    }

    /** The first shown RecyclerView under root, or null. */
    private static RecyclerView shownList(View root) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root instanceof RecyclerView) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = shownList(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the start as a person goes through it ----

    /**
     * From the launcher to the screen after Welcome: agrees to the agreement pages that Welcome
     * opens, allows the permissions it asks for, and waits for the screen it moves on to.
     */
    public Activity passWelcome() {
        launch(Welcome.class);
        boolean left = waitUntil(new Condition() {
            @Override
            public boolean holds() {
                Activity top = top();
                if (top == null || top instanceof Welcome) {
                    if (top != null) {
                        answerPermissions(true);
                    }
                    return false;
                }
                // an agreement page: Agree once it shows
                View agree = top.findViewById(R.id.agree);
                if (agree != null) {
                    if (agree.isShown()) {
                        click(agree);
                    }
                    return false;
                }
                return true;
            }
        });
        if (!left) {
            throw new AssertionError("Welcome did not move on; in front: " + top());
        }
        return top();
    }

    /**
     * From the launcher to Login: through Welcome to the main screen the app opens for a visitor,
     * where the first-start reminder is closed and the "me" tab pressed, which asks to sign in.
     */
    public Login toLogin() {
        passWelcome();
        if (!(top() instanceof Login)) {
            waitUntil(new Condition() {
                @Override
                public boolean holds() {
                    Activity top = top();
                    if (top == null || top.findViewById(R.id.tab_layout) == null) {
                        return false;
                    }
                    // and the visitor's sign-in answered (its wait gone): Login forwards a session saved in between
                    View wait = mainClass().isInstance(top) ? (View) ReflectionHelpers.getField(top, "progressBar") : null;
                    return wait == null || !wait.isShown();
                }
            });
            settle(500);
            answerDialog(false);
            pressTab("me");
        }
        Login login = await(Login.class);
        if (login == null) {
            throw new AssertionError("Login did not come; in front: " + top());
        }
        return login;
    }

    /** On Login: password mode, account and password typed, the login button pressed. */
    public void signIn(String account, String password) {
        settle(300);
        // On a machine where su runs, Login first warns of a rooted device; OK goes on.
        answerDialog(true);
        View pwdMode = find(R.id.login_with_pwd);
        if (pwdMode != null && pwdMode.isShown()) {
            click(pwdMode);
        }
        // under load the sign-in form may not be laid in yet; with a stored session Login goes on to the main screen
        final Class<?> main = mainClass();
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return find(R.id.account_name_layout) != null || main.isInstance(top());
            }
        });
        if (find(R.id.account_name_layout) == null && main.isInstance(top())) {
            System.out.println("host: Login went on to the main screen with a stored session");
            return;
        }
        type((EditText) find(R.id.account_name_layout).findViewById(R.id.text), account);
        type((EditText) find(R.id.password_layout).findViewById(R.id.text), password);
        snapshot("Login-typed");
        click(R.id.login);
    }

    /** The activity MGApp opens as the main screen after a sign-in. */
    public Class<?> mainClass() {
        try {
            String name = MGApp.getInstance().getMainIntent(app, false).getComponent().getClassName();
            return Class.forName(name, true, app.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Through Welcome and Login with this account to the main screen; null when it does not come. */
    public Activity signInToMain(String account, String password) {
        final Login login = toLogin();
        signIn(account, password);
        final Class<?> main = mainClass();
        boolean came = waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return login.isFinishing() && main.isInstance(top());
            }
        });
        return came ? top() : null;
    }

    // ---- pictures ----

    /** Saves the front screen (and its showing dialog) as NN-name.png in the out folder. */
    public File snapshot(String name) {
        if (outDir == null) {
            return null;
        }
        Activity top = top();
        File file = null;
        if (top != null) {
            file = save(top.getWindow().getDecorView(), name);
        }
        Dialog d = showingDialog();
        if (d != null) {
            seen.put(d, Boolean.TRUE);
            save(d.getWindow().getDecorView(), name + "-dialog");
        }
        return file;
    }

    private void snapshotDialog() {
        Dialog d = showingDialog();
        if (outDir != null && d != null && !seen.containsKey(d)) {
            seen.put(d, Boolean.TRUE);
            Activity top = top();
            save(d.getWindow().getDecorView(), (top == null ? "app" : top.getClass().getSimpleName()) + "-dialog");
        }
    }

    private File save(View root, String name) {
        int w = root.getWidth();
        int h = root.getHeight();
        if (w <= 0 || h <= 0) {
            DisplayMetrics dm = root.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            w = Math.max(1, root.getMeasuredWidth());
            h = Math.max(1, root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File file = new File(outDir, String.format(Locale.ROOT, "%02d-%s.png", ++shots, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException("PNG not written: " + file, e);
        }
        System.out.println("host: saved " + file);
        return file;
    }

    // ---- files and HTTP ----

    private static String http(String method, String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), UTF8);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + url + " failed", e);
        }
    }

    private static void deleteContents(File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteContents(f);
            }
            Files.delete(f.toPath());
        }
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] files = from.listFiles();
            if (files != null) {
                for (File f : files) {
                    copyTree(f, new File(to, f.getName()));
                }
            }
        } else if (from.isFile()) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            throw new IOException("no reply folder " + from);
        }
    }

}
