/*
 * Robolectric tests that drive the settings screens and the app's receivers end to end, and check
 * the results through shared preferences, the app's DAO, started services and activities, and a
 * TelecomManager shadow that counts ended calls. Each test first calls AppHost.launch(), then
 * builds a screen or calls a receiver directly. RecyclerView rows exist only after measure and
 * layout, so openSettings lays the list out before tests click rows by position. settle() lets
 * posted and background work finish, and ring() fakes an incoming call. Because rows are addressed
 * by index, reordering the settings list breaks these tests.
 */
package com.jaldano.avl.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.jaldano.avl.App;
import com.jaldano.avl.AppHost;
import com.jaldano.avl.R;
import com.jaldano.avl.data.SettingPreferences;
import com.jaldano.avl.data.dao.gen.BlockingNumber;
import com.jaldano.avl.receiver.CallReceiver;
import com.jaldano.avl.service.NotificationIconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.EndingTelecomManager.class)
public class SettingsTest {

    // the device's telecom service: remembers that the app ended the call
    @Implements(TelecomManager.class)
    public static class EndingTelecomManager extends ShadowTelecomManager {
        /**
         * The counter is static, so it keeps its value across tests; the call-blocking test resets
         * it to 0 before it counts.
         */
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /**
     * Runs 20 rounds, each advancing the main looper's clock by 20 ms (400 ms simulated in all)
     * and sleeping 10 ms of real time (about 200 ms in all), so both delayed main-thread messages
     * and work on other threads can finish before the assertions.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void theNotificationIconItemStartsAndStopsTheProtectingService() throws Exception {
        AppHost.launch();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Clears services started during setup, so the next started service read below is the one
        // the first click starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.settings_recyclerView);
        // A 480x2000 layout makes the RecyclerView bind its rows; without it getChildAt returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Row 0 toggles the notification icon: the first click sets title_bar_icon and starts
        // NotificationIconService, and the second clears it and stops the service.
        list.getChildAt(0).performClick();
        assertEquals(NotificationIconService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(SettingPreferences.getInstance().getBoolean("title_bar_icon", false));
        // Real time has to pass before the second click, as it does before the delete click below.
        Thread.sleep(600);
        list.getChildAt(0).performClick();
        assertEquals(NotificationIconService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(SettingPreferences.getInstance().getBoolean("title_bar_icon", false));
    }

    @Test
    public void aNumberIsAddedOnceAnEmptyOneIsRefusedAndADeletedOneGoes() throws Exception {
        AppHost.launch();
        BlockingNumbersActivity screen = Robolectric.buildActivity(BlockingNumbersActivity.class).setup().get();
        settle();
        // Adds the same number twice and then an empty one; only one entry is expected, so both
        // the duplicate and the empty number must be refused.
        for (String number : new String[]{"5551234", "5551234", ""}) {
            // Opens the add dialog, which is then found as the latest dialog, filled in and
            // confirmed.
            screen.onOpt(null);
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.block_number)).setText(number);
            ShadowDialog.getLatestDialog().findViewById(R.id.add_block_ok_btn).performClick();
            settle();
            Thread.sleep(600);
        }
        // Checks both the DAO and the list adapter, so that storage and the screen agree on one
        // entry.
        assertEquals(1, App.getDao().getBlockingNumbers().size());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.number_recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        SettingActivity settings = openSettings();
        settle();
        RecyclerView items = items(settings);
        items.measure(0, 0);
        items.layout(0, 0, 480, 2000);
        // Row 5's summary is the count 1 followed by the intercept_record text.
        assertEquals("1 " + settings.getString(R.string.intercept_record),
                ((android.widget.TextView) items.getChildAt(5).findViewById(R.id.item_summary)).getText().toString());

        // The blocking list is laid out only now, so that its row 0 and that row's delete button
        // exist.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        Thread.sleep(600); // the screen's guard against fast clicks
        list.getChildAt(0).findViewById(R.id.del).performClick();
        // Deleting asks for confirmation, and the yes button performs the removal.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        settle();
        assertEquals(0, App.getDao().getBlockingNumbers().size());
    }

    /**
     * Fakes an incoming call: the shadow TelephonyManager reports RINGING for the number, and
     * CallReceiver is called directly with the phone-state intent that carries the number;
     * settle() then runs any work it posted.
     */
    private static void ring(String number) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        new CallReceiver().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        settle();
    }

    @Test
    public void aRingingCallFromABlockedNumberIsEndedAndOthersRing() throws Exception {
        AppHost.launch();
        // Grants the phone permissions, including ANSWER_PHONE_CALLS, which TelecomManager.endCall
        // requires on newer Android.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
        BlockingNumber blocked = new BlockingNumber();
        blocked.setNumber("5551234");
        App.getDao().addBlockingNumber(blocked);
        EndingTelecomManager.ended = 0;

        // Blocking is still off at this point, so even a listed number is not ended.
        ring("5551234");
        assertEquals(0, EndingTelecomManager.ended);

        // Once blocking_numbers is on, only a listed number is ended: 5550000 leaves the count at
        // 0, and 5551234 raises it to 1.
        SettingPreferences.getInstance().putBoolean("blocking_numbers", true);
        ring("5550000");
        assertEquals(0, EndingTelecomManager.ended);
        ring("5551234");
        assertEquals(1, EndingTelecomManager.ended);

        // the older receiver, rung without the number
        new com.jaldano.avl.receiver.PhoneStatReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // With no EXTRA_INCOMING_NUMBER, the older receiver ends no call, so the count stays at 1.
        assertEquals(1, EndingTelecomManager.ended);
    }

    /**
     * Builds the settings screen and lays its list out so rows can be clicked by position; items()
     * only looks the list up and depends on that layout having been done.
     */
    private static SettingActivity openSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.settings_recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return settings;
    }

    private static RecyclerView items(SettingActivity settings) {
        return (RecyclerView) settings.findViewById(R.id.settings_recyclerView);
    }

    @Test
    public void realTimeProtectionOffLetsAnInstalledAppGoUnscanned() throws Exception {
        AppHost.launch();
        Context app = RuntimeEnvironment.getApplication();
        // Cleared so that getNextStartedService returns the scan that the install broadcast
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // With real-time protection at its default, installing a package starts a service whose
        // package_name extra names that package.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.app")));
        settle();
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.example.app", scan.getStringExtra("package_name"));

        // Row 1 switches real_time_protection off; the getBoolean default of true means a missing
        // key would also fail this assertion.
        items(openSettings()).getChildAt(1).performClick();
        assertFalse(SettingPreferences.getInstance().getBoolean("real_time_protection", true));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.app")));
        settle();
        // The earlier scan was already taken from the queue, so null here means this broadcast
        // started no service.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aChosenLogCleanUpCycleClearsTheLogsAtTheStartOnceItHasPassed() throws Exception {
        AppHost.launch();
        App.getDao().insertScanLog(new com.jaldano.avl.data.dao.gen.InfoEntity());
        SettingActivity settings = openSettings();
        // Row 3 opens the clean-up cycle dialog, and radio1 followed by D_yes stores 1 under
        // clear_log.
        items(settings).getChildAt(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.radio1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.D_yes).performClick();
        assertEquals(1, SettingPreferences.getInstance().getInt("clear_log", 0));

        // A relaunch before the cycle has passed leaves the log in place.
        AppHost.launch();
        assertEquals(1, App.getDao().getScanLogs().size());
        // eight days later: the last clean-up was eight days ago
        SettingPreferences.getInstance().putLong("last_clean_time",
                SettingPreferences.getInstance().getLong("last_clean_time", 0L) - Duration.ofDays(8).toMillis());
        // The clean-up runs at launch, and with the stored time moved back the chosen cycle has
        // passed, so the log is removed.
        AppHost.launch();
        assertEquals(0, App.getDao().getScanLogs().size());
    }

    @Test
    public void theCompanionOnSharedStorageIsOfferedOnlyWhenSignedLikeThisApp() throws Exception {
        AppHost.launch();
        // Mounts shared storage and writes a file under avl whose name matches the companion
        // package but whose bytes are not a package.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.cyroza.engine.SdkHost.write(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "avl"),
                "AvlPro_1.0.0.1207.apk", "not a package of ours");
        com.jaldano.avl.SettingActivity old = Robolectric.buildActivity(com.jaldano.avl.SettingActivity.class).setup().get();
        // The click opens an https link rather than the file on storage, because that file is not
        // signed like this app.
        old.onPreferenceClick(old.getPreference("avlpro_show"));
        assertTrue(shadowOf(old).getNextStartedActivity().getDataString().startsWith("https://"));
    }

    @Test
    public void theCooperationItemOpensItsPage() throws Exception {
        AppHost.launch();
        SettingActivity settings = openSettings();
        // Row 6 is the cooperation item.
        items(settings).getChildAt(6).performClick();
        assertEquals(CooperationActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theHelpScreenShowsItsThreeTabs() throws Exception {
        AppHost.launch();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        TabLayout tabs = (TabLayout) help.findViewById(R.id.help_tabLayout);
        // The tab at index 2, the third one, carries the privacy label.
        assertEquals(3, tabs.getTabCount());
        assertEquals(help.getString(R.string.privacy_tab), tabs.getTabAt(2).getText().toString());
    }
}
