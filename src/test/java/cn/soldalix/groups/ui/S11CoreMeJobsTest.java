package cn.soldalix.groups.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.host.Host;
import cn.soldalix.groups.host.HostApp;
import cn.soldalix.groups.host.HostRunner;
import cn.soldalix.groups.logic.CommonFuncManager;
import cn.soldalix.groups.logic.services.DownloadService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

// The me tab's update check: none said so; a newer version shown, then downloaded to the installer's file (replies:
// start, and the version reply written with the stand-in's own address).
@RunWith(HostRunner.class)
@Config(application = HostApp.class, qualifiers = "w360dp-h740dp")
public class S11CoreMeJobsTest {

    @Test
    public void updateCheckedFromMeIsDownloaded() throws Exception {
        Host.useReplies(Host.replies("start"));
        Host host = new Host(null);
        Activity main = host.signInToMain("13800000001", "secret1");
        assertNotNull("no main screen; in front: " + host.top(), main);
        host.pressTab("me");
        // no newer version: said so
        Host.clearJournal();
        host.click(main.findViewById(R.id.check_update_layout));
        assertTrue(host.awaitRequest("GET", "/base/version/check.json"));
        assertTrue(host.waitUntil(() -> host.shows(main.getString(R.string.settings_no_version_update))));

        // a newer one (its address is the stand-in's): shown, then downloaded in the background to the installer's file
        String url = Host.serverUrl() + "/download/groups-9.9.apk";
        File reply = new File(System.getProperty("host.stub.replies"), "GET/base/version/check.json");
        reply.getParentFile().mkdirs();
        Files.write(reply.toPath(), ("{\"code\":1,\"msg\":\"\",\"version\":{\"currentVersion\":\"9.9\",\"buildCount\":99,"
                + "\"status\":1,\"fileSize\":19,\"versionDesc\":\"Faster lists\",\"downloadUri\":\"" + url + "\"}}").getBytes("UTF-8"));
        host.click(main.findViewById(R.id.check_update_layout));
        assertNotNull("the update; in front: " + host.top(), host.await(VersionUpdate.class));
        assertTrue(host.awaitText("Faster lists"));
        assertTrue(host.shows(main.getString(R.string.version_update_title_fmt, "9.9")));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.click(R.id.positive);
        Intent download;
        do {
            download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (download != null && !DownloadService.class.getName().equals(download.getComponent().getClassName()));
        assertNotNull("the download service started", download);
        assertEquals(url, download.getStringExtra("extra_url"));
        File apk = CommonFuncManager.getApkFile("9.9", 99);
        apk.delete();
        Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
        assertTrue(host.awaitRequest("GET", "/download/groups-9.9.apk"));
        assertTrue("the package saved at " + apk, host.waitUntil(() -> apk.length() > 0));
    }
}
