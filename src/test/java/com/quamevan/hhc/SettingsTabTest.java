/*
 * Tests the Settings tab and the screens it opens: update check and download, developer mode, list
 * settings, feedback, report, rating, logs, and log uploads. They run against local HTTP hosts, an
 * HTTPS API server and an SMTP server. Class setup starts the hosts and mail server once and
 * points plain HTTP and the SMTP port at them through system properties. Each test gets a fresh
 * API server, waits for the app's startup version check, then points apiBase at that server;
 * teardown stops it and clears everything the hosts recorded. Because network work runs on other
 * threads, waitFor idles the main looper and polls on the wall clock.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import apphosts.AppHosts;
import apphosts.SmtpStandIn;
import hhcapi.ApiStandIn;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quamevan.hhc.ble.BleService;
import com.quamevan.hhc.feedback.FeedbackApi;
import com.quamevan.hhc.feedback.FeedbackDetailActivity;
import com.quamevan.hhc.feedback.FeedbackListActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Settings tab and what it opens, against the stand-ins for the app's hosts and mail server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * Certificate path from trustCerts, passed to the API server each test starts.
     */
    private static Path certs;
    /**
     * Shared by all tests; its requests, posted, versions and files collections are cleared after
     * each test.
     */
    private static AppHosts hosts;
    private static SmtpStandIn smtp;
    /**
     * A new API server per test, so the feedback and ratings one test creates do not reach the
     * next.
     */
    private ApiStandIn api;

    @BeforeClass
    public static void startStandIns() throws Exception {
        certs = ApiStandIn.trustCerts();
        // Port 0 means any free port; the chosen ports are read back through port().
        hosts = AppHosts.start(0);
        smtp = SmtpStandIn.start(0);
        // Settings, not code, point the app here: plain HTTP goes through the stand-in as a proxy, and MailUtils
        // reads the SMTP port from the system properties (stubs/hosts names smtp.exmail.qq.com).
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(hosts.port()));
        System.setProperty("mail.smtp.port", String.valueOf(smtp.port()));
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        // Cleared so later test classes in the same JVM do not route through servers that are
        // about to stop.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("mail.smtp.port");
        hosts.stop();
        smtp.stop();
    }

    @Before
    public void startApi() throws Exception {
        // Started before the version-check wait, on a free port and with the trusted certificates.
        api = ApiStandIn.start(0, certs);
        // HhcApp's init ends with a version check: wait for it, so that each test starts from its answer.
        waitFor(() -> requested("GET app.example /v6-ver.json")
                && VersionManager.getState() != VersionManager.CheckState.CHECKING);
        // Set after the startup check has finished, so that check keeps the base it had and only
        // this test's calls reach the new server.
        HhcApp.getAppCfg().put("apiBase", "https://" + ApiStandIn.HOST + ":" + api.port());
        // Each test is a new process on a device: FileProvider's per-process cache of its roots starts empty.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it is made accessible and then cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopApi() throws Exception {
        api.stop();
        hosts.versions.clear();
        hosts.files.clear();
        hosts.posted.clear();
        // Cleared under the same lock requested() takes, because the hosts server adds to it from
        // its own threads.
        synchronized (hosts.requests) {
            hosts.requests.clear();
        }
        // Called last, after the servers and recorded data are cleared.
        NewProcess.reset();
    }

    @Test
    public void settingsTabShowsEveryRow() {
        SettingFragment settings = openSettings();
        RecyclerView list = settings.getListView();
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Collects the key of every item the adapter holds; containsAll allows extra rows beyond
        // the listed ones.
        for (int i = 0; i < adapter.getItemCount(); i++) rows.add(adapter.getItem(i).getKey());
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("pref_trial", "pref_app_id", "pref_logout",
                "pref_hart_role", "pref_comm_retry", "pref_ble_sort", "pref_rssi_filter", "pref_version_badge",
                "company_info_name", "company_info_email", "pref_feed_back", "pref_rating", "pref_copyright_app",
                "pref_license_third_party")));
        // The RSSI filter row must be the app's own seek-bar preference type.
        assertTrue(settings.findPreference("pref_rssi_filter") instanceof MySeekBarPreference);
        // the licence text names the libraries the build uses
        settings.findPreference("pref_license_third_party").performClick();
        // The licence dialog's message text must name OkHttp.
        assertTrue(message(latestDialog()).contains("OkHttp"));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAfterACutCheckedAndInstalled() throws Exception {
        // 300,000 bytes from a fixed seed, the same every run.
        byte[] apk = randomApk();
        String path = hosts.publish("", nextVersionCode(), "7.0.0", apk, "Faster scans", "扫描更快");
        // The next download is cut after 300,000 / 3 = 100,000 bytes, so the first attempt cannot
        // finish.
        hosts.cutNextAfter(apk.length / 3);
        HhcApp app = (HhcApp) RuntimeEnvironment.getApplication();
        // The package manager is set to report the .part path as the next version code with the
        // installed app's signature.
        hostParsesTheApk(app, new File(app.getFilesDir(), "update/hhc-update.apk.part"));
        StateLog seen = new StateLog();
        // Registered before Settings opens, so every state posted from the first tap on is
        // recorded.
        EventBus.getDefault().register(seen);
        SettingFragment settings = openSettings();
        Preference version = settings.findPreference("pref_version_badge");

        version.performClick();  // check: a newer version, downloaded until the connection is cut
        // Either state can come first: the download may already have resumed and finished before
        // this wait ends.
        waitFor(() -> VersionManager.getState() == VersionManager.CheckState.DOWNLOAD_FAILED || VersionManager.isReady());
        // HAVE_NEWER must have been posted on the way, even if later states followed it.
        assertTrue(seen.seen.contains(VersionManager.CheckState.HAVE_NEWER));
        // the download resumes where the cut left it: at Home's next new-version event or at the next tap
        if (!VersionManager.isReady()) version.performClick();
        waitFor(VersionManager::isReady);
        EventBus.getDefault().unregister(seen);
        // The resumed request must ask for the rest of the file, here "Range: bytes=100000-" on
        // the published path.
        assertTrue(requested("GET updates.example " + path + " Range: bytes=" + apk.length / 3 + "-"));
        assertTrue(version.getSummary().toString().contains("7.0.0"));
        // row() scrolls the version row into view so its badge view is bound.
        assertEquals(View.VISIBLE, row(settings, "pref_version_badge").findViewById(R.id.badge_view).getVisibility());

        // With installs allowed, the next tap offers to install instead of checking again.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        version.performClick();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(settings.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the FileProvider URI of the finished APK, not at the .part
        // file.
        assertEquals(Uri.parse("content://com.quamevan.hhc.provider/update/hhc-update.apk"), install.getData());
        // The finished file must equal the published bytes, which shows the two parts were joined
        // in order.
        assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(app.getFilesDir(), "update/hhc-update.apk").toPath())));
    }

    @Test
    public void wrongSha256IsRefused() throws Exception {
        byte[] apk = randomApk();
        String path = hosts.publish("", nextVersionCode(), "7.0.0", apk, "", "");
        byte[] changed = apk.clone();
        // One bit of byte 100 is flipped, so the served bytes no longer match what publish
        // recorded for the release.
        changed[100] ^= 1;  // the host now serves other bytes than the release names
        hosts.files.put(path, changed);
        HhcApp app = (HhcApp) RuntimeEnvironment.getApplication();
        hostParsesTheApk(app, new File(app.getFilesDir(), "update/hhc-update.apk.part"));
        SettingFragment settings = openSettings();
        settings.findPreference("pref_version_badge").performClick();
        File part = new File(app.getFilesDir(), "update/hhc-update.apk.part");
        // A refused download must end in DOWNLOAD_FAILED and delete the partial file.
        waitFor(() -> VersionManager.getState() == VersionManager.CheckState.DOWNLOAD_FAILED && !part.exists());
        assertTrue(requested("GET updates.example " + path));
        // No final APK may be left behind after the refusal.
        assertFalse(new File(app.getFilesDir(), "update/hhc-update.apk").exists());
    }

    @Test
    public void tenTapsOnAppIdAndTodaysPasswordTurnDeveloperModeOn() {
        SettingFragment settings = openSettings();
        Preference appId = settings.findPreference("pref_app_id");
        // Ten taps on the app id row open the password dialog.
        for (int i = 0; i < 10; i++) appId.performClick();
        AlertDialog dialog = latestDialog();
        EditText password = findEditText(dialog.getWindow().getDecorView());
        // The password is today's UTC epoch day, so one less is refused. For example, on day
        // 20000, "19999" fails and "20000" passes.
        password.setText(String.valueOf(LocalDate.now(ZoneOffset.UTC).toEpochDay() - 1));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(MySettings.isDeveloperMode());
        // The dialog stays open after a wrong password, so the same field can be retyped.
        assertTrue(dialog.isShowing());
        password.setText(String.valueOf(LocalDate.now(ZoneOffset.UTC).toEpochDay()));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(MySettings.isDeveloperMode());
        // Turning developer mode on also shows the developer category in the list.
        assertTrue(settings.findPreference("category_developer").isVisible());
    }

    @Test
    public void bleSortCommRetryAndRssiFilterAreSaved() {
        SettingFragment settings = openSettings();
        settings.findPreference("pref_ble_sort").performClick();
        // Item 1 of the BLE sort list is saved as "name", and its entry text becomes the row's
        // summary.
        chooseItem(latestDialog(), 1);
        settings.findPreference("pref_comm_retry").performClick();
        // Item 0 of the retry list means zero retries.
        chooseItem(latestDialog(), 0);
        ((MySeekBarPreference) settings.findPreference("pref_rssi_filter")).setValue(70);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("name", prefs.getString("pref_ble_sort", ""));
        assertEquals(0, MySettings.getCommRetryCount());
        assertEquals(settings.getResources().getStringArray(R.array.bleSortEntries)[1],
                settings.findPreference("pref_ble_sort").getSummary().toString());
        // A new HomeActivity opens Settings again; the saved RSSI value must survive that setup.
        openSettings();  // Home again: the user's RSSI filter stays
        assertEquals(70, prefs.getInt("pref_rssi_filter", 0));
    }

    @Test
    public void feedbackListsThreadsWithUnreadOpensOneAndReplies() {
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            final int k = i;
            // Each callback stores the new thread's id from the server's reply data; the ids are
            // filled on another thread, so they are polled.
            FeedbackApi.create("13800000000", "Thread " + i, FeedbackApi.deviceMeta(),
                    (code, msg, data) -> ids[k] = data.optLong("id"));
        }
        waitFor(() -> ids[0] > 0 && ids[1] > 0);
        // A message from "admin" makes thread 0 unread for the app.
        api.addMessage(api.feedback.get(ids[0]), "admin", "Fixed in the next release");  // the support desk answers one
        SettingFragment settings = openSettings();
        Preference feedback = settings.findPreference("pref_feed_back");
        // The summary shows the unread count formatted into help_feedback_unread, here 1.
        waitFor(() -> feedback.getSummary().toString().equals(settings.getString(R.string.help_feedback_unread, 1)));
        assertEquals(View.VISIBLE, row(settings, "pref_feed_back").findViewById(R.id.badge_view).getVisibility());

        feedback.performClick();
        // The started intent is run by hand because Robolectric only records it.
        Activity list = start(shadowOf(settings.requireActivity()).getNextStartedActivity());
        assertEquals(FeedbackListActivity.class, list.getClass());
        ViewGroup cards = list.findViewById(R.id.feedback_list_container);
        waitFor(() -> cards.getChildCount() == 2);
        View unread = null;
        for (int i = 0; i < 2; i++) {
            View card = cards.getChildAt(i);
            // Only the thread with the admin answer shows its unread row, so the card found must
            // be thread 0's.
            if (card.findViewById(R.id.feedback_unread_row).getVisibility() == View.VISIBLE) unread = card;
        }
        assertNotNull(unread);
        unread.performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ids[0], open.getLongExtra("feedback_id", 0));

        Activity detail = start(open);
        assertEquals(FeedbackDetailActivity.class, detail.getClass());
        ViewGroup messages = detail.findViewById(R.id.feedback_message_container);
        // Thread 0 holds its first message and the admin answer, so two message views are
        // expected.
        waitFor(() -> messages.getChildCount() == 2);
        this.<EditText>view(detail, R.id.feedback_reply_input).setText("Thanks, it works");
        view(detail, R.id.feedback_reply_send).performClick();
        // Sending the reply adds a third view, and the API server stores it at index 2 of the
        // thread.
        waitFor(() -> messages.getChildCount() == 3);
        List<?> thread = (List<?>) api.feedback.get(ids[0]).get("messages");
        assertEquals("Thanks, it works", ((Map<?, ?>) thread.get(2)).get("content"));
    }

    @Test
    public void reportRefusesEmptyContentThenPostsAndMailsTheLogs() throws Exception {
        File op = new File(HhcApp.getOpLogDir(), "op_today.log");
        // An op log is written first so the report has a log to zip and mail.
        Files.write(op.toPath(), "connect 0702\n".getBytes());
        Activity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        this.<EditText>view(report, R.id.report_text_contact).setText("13800000000");
        // Only a contact is filled in, so sending is refused with report_no_content.
        view(report, R.id.action_report_send2).performClick();
        assertEquals(report.getString(R.string.report_no_content), message(latestDialog()));

        // The refusal dialog is dismissed so the next latestDialog cannot return it.
        latestDialog().dismiss();
        this.<EditText>view(report, R.id.report_text_content).setText("PV reads 0 on the 0702");
        view(report, R.id.action_report_send2).performClick();
        waitFor(report::isFinishing);
        // The report is posted once to the API as feedback and mailed once with a log.zip
        // attachment.
        assertEquals(1, api.feedback.size());
        waitFor(() -> smtp.mails.size() == 1);
        String mail = smtp.mails.get(0).data;
        assertTrue(mail.contains("PV reads 0 on the 0702"));
        assertTrue(mail.contains("filename=log.zip"));
    }

    @Test
    public void ratingSubmits() {
        Activity rating = Robolectric.buildActivity(RatingActivity.class).setup().get();
        this.<RatingBar>view(rating, R.id.rating_bar).setRating(4);
        this.<EditText>view(rating, R.id.rating_comment).setText("Handy");
        view(rating, R.id.rating_submit).performClick();
        waitFor(rating::isFinishing);
        // The stored rating is compared as parsed text, so either a number or a string value
        // passes.
        assertEquals(4, Integer.parseInt(String.valueOf(api.ratings.get(0).get("rating"))));
        assertEquals("Handy", api.ratings.get(0).get("comment"));
    }

    @Test
    public void logListListsOpLogsAndAppLogShowsAndSharesOne() throws Exception {
        Files.write(new File(HhcApp.getOpLogDir(), "op_a.log").toPath(), "connect 0702\nread PV\n".getBytes());
        Files.write(new File(HhcApp.getOpLogDir(), "op_b.log").toPath(), "scan\n".getBytes());
        // Settings' Logs row opens the list, through the intent the row declares
        SettingFragment settings = openSettings();
        PreferenceGroupAdapter rows = (PreferenceGroupAdapter) settings.getListView().getAdapter();
        Preference logsRow = null;
        for (int i = 0; i < rows.getItemCount(); i++) {
            // The Logs row is found by its title, and clicking it starts the activity named by the
            // intent the row declares.
            if (settings.getString(R.string.title_log_list_activity).equals(String.valueOf(rows.getItem(i).getTitle()))) {
                logsRow = rows.getItem(i);
            }
        }
        assertNotNull(logsRow);
        logsRow.performClick();
        Activity logs = start(shadowOf(settings.requireActivity()).getNextStartedActivity());
        assertEquals(LogListActivity.class, logs.getClass());
        ListView list = ((LogListActivity) logs).getListView();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i));
        // Other log files may be listed too; only these two must be present.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("op_a.log", "op_b.log")));

        int a = names.indexOf("op_a.log");
        // The row's view is made through the adapter and passed with its position as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(a, null, list), a, a);
        Activity log = start(shadowOf(logs).getNextStartedActivity());
        assertEquals(AppLogActivity.class, log.getClass());
        android.webkit.WebView page = (android.webkit.WebView) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);
        // AppLogActivity's WebView gets the file's lines with each newline turned into <br>.
        assertEquals("connect 0702<br>read PV<br>", shadowOf(page).getLastLoadData().data);

        shadowOf(log).clickMenuItem(R.id.action_send_log);
        Intent chooser = shadowOf(log).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped intent streams the log through a content URI.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
    }

    @Test
    public void visitOpAndCrashLogsReachTheLogHosts() {
        // the visit log HhcApp's init posts
        waitFor(() -> posted("logs.example /api/add_app_record").contains(com.quamevan.hhc.login.DeviceId.get()));
        // The format and arguments become "SET PV = 1.5"; flush() sends the batch without waiting.
        com.quamevan.hhc.utils.NetLogUtils.submitLog("AA:BB", "SET %s = %s", "PV", "1.5");
        com.quamevan.hhc.utils.NetLogUtils.flush();
        waitFor(() -> posted("logs.example /api/add_app_oplog_batch").contains("SET PV = 1.5"));
        com.quamevan.hhc.utils.CrashHandler.record(Thread.currentThread(), new IllegalStateException("bad frame"));
        // A crash recorded earlier is sent by uploadPending, and its message appears in the posted
        // body.
        com.quamevan.hhc.utils.CrashHandler.uploadPending();
        waitFor(() -> posted("crash-upload.example /api/add_app_oplog").contains("bad frame"));
    }

    /* ============ helpers ============ */

    /** The list row that shows the preference with this key. */
    private static View row(SettingFragment settings, String key) {
        RecyclerView list = settings.getListView();
        // The list is scrolled to the row and the looper idled so a view holder is bound for that
        // position.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String posted(String hostPath) {
        List<String> bodies = hosts.posted.get(hostPath);
        // Returns an empty string when nothing was posted to that host and path.
        if (bodies == null) return "";
        synchronized (bodies) {
            // The body list is read under its own lock, since the hosts server adds to it from its
            // own threads.
            return bodies.toString();
        }
    }


    /** Home, then its setting tab, as the bottom navigation opens it. */
    private SettingFragment openSettings() {
        // The host's part: binding the app's own BLE service gives its binder, as Android does.
        HhcApp app = (HhcApp) RuntimeEnvironment.getApplication();
        // Each call binds BleService to a fresh service's binder, as every new HomeActivity needs.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(new Intent(app, BleService.class)));
        // A new HomeActivity is built on each call, so calling this twice acts like returning to
        // Home.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_setting);
        idle();
        // The tab's fragment is the primary navigation fragment of the nav host.
        Fragment host = home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_main);
        return (SettingFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The device's package parser (the host's part): it reads the downloaded APK as the next version, signed alike. */
    private static void hostParsesTheApk(HhcApp app, File apk) {
        // The same Signature goes on the parsed archive and on the installed package, so comparing
        // them finds a match.
        Signature sig = new Signature("30820100");
        PackageInfo parsed = new PackageInfo();
        parsed.packageName = app.getPackageName();
        // Reports one version above the installed app, so the downloaded file reads as the newer
        // version.
        parsed.setLongVersionCode(nextVersionCode());
        parsed.signatures = new Signature[] {sig};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), parsed);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {sig};
    }

    /** One more than the installed app's version code. */
    private static long nextVersionCode() {
        HhcApp app = (HhcApp) RuntimeEnvironment.getApplication();
        try {
            // The installed package's version code plus one, for example 7 gives 8.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode() + 1;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] randomApk() {
        byte[] apk = new byte[300_000];
        // The fixed seed 7 gives the same bytes on every run.
        new Random(7).nextBytes(apk);
        return apk;
    }

    /** Every version state VersionManager posts. */
    public static final class StateLog {
        /**
         * A copy-on-write list, because EventBus may deliver states on a thread other than the
         * test's.
         */
        final List<VersionManager.CheckState> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

        /**
         * EventBus delivers each posted VersionManager.CheckState here, in posting order.
         */
        @org.greenrobot.eventbus.Subscribe
        public void on(VersionManager.CheckState state) {
            seen.add(state);
        }
    }

    private static boolean requested(String request) {
        synchronized (hosts.requests) {
            // Entries read like "GET updates.example <path> Range: bytes=100000-", matching the
            // strings the tests build.
            return hosts.requests.contains(request);
        }
    }

    private static Activity start(Intent intent) {
        try {
            // The activity class is resolved from the intent's component name, and setup brings it
            // to resumed.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void chooseItem(AlertDialog dialog, int position) {
        ListView items = dialog.getListView();
        // The item view is made through the adapter so the click acts like a tap on a real row.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        idle();
    }

    private static EditText findEditText(View v) {
        // Returns the first EditText found depth first, or null when there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity a, int id) {
        // Unchecked cast to the caller's type; a wrong type throws ClassCastException at the
        // caller.
        return (T) a.findViewById(id);
    }

    private static AlertDialog latestDialog() {
        // Idles first so a dialog posted on the looper is already shown; it fails with "no dialog"
        // if none exists.
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return (AlertDialog) d;
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog d, int which) {
        // The looper is idled after the click so the button's handlers have run before the caller
        // checks.
        d.getButton(which).performClick();
        idle();
    }

    private static void idle() {
        // Runs the tasks that are due without moving the looper's clock, unlike RemoteAssistTest's
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles before every check, allows 20 s of wall time, sleeps 20 ms between checks and throws
     * "timed out" after the deadline.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
