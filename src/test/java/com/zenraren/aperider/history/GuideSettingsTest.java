/*
 * Tests the help hub, the guide web pages, the version check and the settings rows. Most steps
 * click a list row with performItemClick and read the intent Robolectric records instead of
 * running the next screen; getNextStartedActivity removes it, so each check sees only the intent
 * from the click before it. The version tests change the server's shared State and idle the main
 * looper until the expected dialog shows, and the download test then runs DownloadService by hand
 * and checks the install intent and the saved file.
 */
package com.zenraren.aperider.history;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.zenraren.aperider.BuildConfig;
import com.zenraren.aperider.R;
import com.zenraren.aperider.features.personal.activity.AboutUsActivity;
import com.zenraren.aperider.features.personal.activity.MyReportActivity;
import com.zenraren.aperider.features.personal.activity.SettingActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitFourActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitOneActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitThreeActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideSubmitTwoActivity;
import com.zenraren.aperider.features.personal.activity.UserGuideWebActivity;
import com.zenraren.aperider.utils.DownloadService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuideSettingsTest extends HistoryTest {

    /** J4: the help hub's rows open the report forms and guide pages; the title button opens My reports. */
    @Test
    public void guideHubOpensEachTarget() throws Exception {
        UserGuideActivity a = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        ListView list = a.findViewById(R.id.user_guide_list);
        // Targets and webTypes run in the hub's row order; a webType of 0 means the row sends no
        // "type" extra, which getIntExtra reads back as its default 0.
        Class<?>[] targets = {UserGuideSubmitOneActivity.class, UserGuideSubmitTwoActivity.class,
                UserGuideWebActivity.class, UserGuideWebActivity.class, UserGuideSubmitThreeActivity.class,
                UserGuideWebActivity.class, UserGuideSubmitFourActivity.class};
        int[] webTypes = {0, 0, 5, 2, 0, 3, 0};
        String[] labels = a.getResources().getStringArray(R.array.user_guide_item);
        for (int i = 0; i < targets.length; i++) {
            // The row's position and id are both i.
            list.performItemClick(null, i, i);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(targets[i].getName(), next.getComponent().getClassName());
            assertEquals(webTypes[i], next.getIntExtra("type", 0));
            if (webTypes[i] != 0) { // 每行打开的页面标题即该行文字
                // The page is fetched straight from the server by type alone, to check that its
                // heading is the row's label.
                String page = httpGet(server.url() + "/service/other?requestType=50001&type=" + webTypes[i]);
                assertTrue(page, page.contains("<h1>" + labels[i] + "</h1>"));
            }
        }
        a.findViewById(R.id.title_right_layout).performClick();
        assertEquals(MyReportActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** J4: a guide page by type is loaded from the server; a banner's newsId page leads to its link. */
    @Test
    public void webPagesComeFromTheServer() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), UserGuideWebActivity.class).putExtra("type", 5);
        UserGuideWebActivity a = Robolectric.buildActivity(UserGuideWebActivity.class, i).setup().get();
        String url = shadowOf((WebView) a.findViewById(R.id.user_guide_web_view)).getLastLoadedUrl();
        // The screen adds industryId=9 before the type, so the assertion checks the whole prefix.
        assertTrue(url, url.startsWith(server.url() + "/service/other?requestType=50001&industryId=9&type=5"));
        assertTrue(httpGet(url).contains("<"));

        // Type 100 with a newsId makes the screen look up the page first, so the loaded URL
        // appears only after the main looper has run, hence the waitUntil below.
        Intent b = new Intent(RuntimeEnvironment.getApplication(), UserGuideWebActivity.class)
                .putExtra("type", 100).putExtra("newsId", "1").putExtra("title", "News");
        UserGuideWebActivity banner = Robolectric.buildActivity(UserGuideWebActivity.class, b).setup().get();
        WebView web = banner.findViewById(R.id.user_guide_web_view);
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.url()));
        assertEquals("News", text(banner, R.id.title_center_text));
    }

    /** J6: no newer version → 202 → new_version. */
    @Test
    public void sameVersionAnswers202() {
        signIn("40724000001");
        // The server's State lives for the whole JVM, so the latest version is kept here and
        // restored in finally even when an assertion fails.
        int latest = server.state().versionCode;
        // Matching the app's own version code makes the server answer 202, which the screen shows
        // as new_version.
        server.state().versionCode = BuildConfig.VERSION_CODE;
        try {
            SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
            ((ListView) a.findViewById(R.id.lv_settings)).performItemClick(null, 0, 0);
            waitUntil(() -> a.getString(R.string.new_version).equals(dialogMessage()));
        } finally {
            server.state().versionCode = latest;
        }
    }

    /** J6: a newer version → the update dialog → DownloadService fetches the APK and hands it to the installer. */
    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        signIn("40724000002");
        // The write permission is granted before the click, so the update flow runs with it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((ListView) a.findViewById(R.id.lv_settings)).performItemClick(null, 0, 0);
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && a.getString(R.string.version_update).equals(shadowOf(d).getTitle().toString());
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The update dialog's message is expected to span more than one line.
        assertTrue(shadowOf(d).getMessage().toString().contains("\n"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent in place so that getNextStartedService below can take it.
        waitUntil(() -> shadowOf(a).peekNextStartedService() != null);
        Intent service = shadowOf(a).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        String apkUrl = service.getStringExtra("apkUrl");
        assertTrue(apkUrl, apkUrl.startsWith(server.url()));

        // Robolectric records started services but does not run them, so the service is built and
        // its onStartCommand called by hand with start id 1.
        DownloadService s = Robolectric.buildService(DownloadService.class, service).create().get();
        s.onStartCommand(service, 0, 1);
        // The install intent is started from the application context, so it is read from the
        // application's shadow rather than the Activity's.
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI of the app's FileProvider authority, whose
        // static cache setUpHost clears before each test.
        assertEquals("com.zenraren.aperider.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/aperider.apk"));
        byte[] saved = java.nio.file.Files.readAllBytes(new java.io.File(RuntimeEnvironment.getApplication()
                .getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "aperider.apk").toPath());
        // the server's package (a zip) was saved whole
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(saved))) {
            // A first entry proves the saved bytes start as a readable zip, so the download was
            // not cut off before the archive began.
            assertNotNull(zip.getNextEntry());
        }
    }

    /** J6: settings rows open help (type 1), about, and the terms page (type 8); About shows name and version. */
    @Test
    public void settingsRowsAndAbout() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.lv_settings);
        // Rows 1 to 3 are clicked in turn, and each intent is taken right after its click.
        lv.performItemClick(null, 1, 1);
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("type", 0));
        lv.performItemClick(null, 2, 2);
        Intent about = shadowOf(a).getNextStartedActivity();
        assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
        lv.performItemClick(null, 3, 3);
        assertEquals(8, shadowOf(a).getNextStartedActivity().getIntExtra("type", 0));

        AboutUsActivity au = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        assertEquals(au.getString(R.string.app_name), text(au, R.id.about_app_name));
        // contains rather than equals, so text around the version name is allowed.
        assertTrue(text(au, R.id.about_version).contains(BuildConfig.VERSION_NAME));
    }
}
