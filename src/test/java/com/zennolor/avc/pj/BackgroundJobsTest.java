package com.zennolor.avc.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import com.zennolor.avc.pj.app.WMLiveActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.MediaProviderStandIn;
import standin.ProjectorStandIn;

/**
 * What the service does by itself while the app runs: the disconnect timer with its foreground
 * notification, new screenshots sent, shutdown, Wi-Fi changes and the black frame of appExit.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final ProjectorStandIn projector = new ProjectorStandIn();
    private ActivityController<WMLiveActivity> main;

    @Before
    public void setUp() throws Exception {
        Host.resetSingletons();
        Host.prepareDevice();
        projector.start();
    }

    @After
    public void tearDown() {
        if (Host.isLive()) {
            sc().liveStop(Host.app().getPackageName());
            Host.waitUntil(() -> !Host.isLive(), 10000);
        }
        projector.stop();
    }

    private static com.zennolor.avc.pj.ServiceController sc() {
        return com.zennolor.avc.pj.ServiceController.getInstance();
    }

    /** The app started; the projector panel's first search has listed the stand-in. */
    private ListView start() {
        main = Host.launch();
        Host.agreeEula(main);
        ListView list = main.get().findViewById(R.id.list);
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && Host.dialog() == null, 30000));
        return list;
    }

    /**
     * Started, then connected from the panel (the row's name, then OK in the confirmation); the
     * stand-in has the standby picture.
     */
    private void startLive() {
        ListView list = start();
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.text_Name1).performClick();
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(() -> Host.isLive() && Host.dialog() == null, 30000));
        assertTrue(Host.waitUntil(() -> lastPicture(0) != 0, 15000));
    }

    /** The user leaves the app: the main screen is paused and stopped as the system does. */
    private void leave() {
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings an earlier run left in the service's preferences. */
    private static void earlierSetting(String key, Object value) {
        android.content.SharedPreferences.Editor e =
                Host.app().getSharedPreferences("PWPINFO", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else {
            e.putString(key, (String) value);
        }
        e.commit();
    }

    /**
     * The system's part for a started service: the start request the app made is run on a new
     * BackGroundService.
     */
    private static ServiceController<BackGroundService> systemStartsBackGroundService() {
        Intent started = startedService(BackGroundService.class);
        return Robolectric.buildService(BackGroundService.class, started).create().startCommand(0, 1);
    }

    /** The last start request the app made for the given service (earlier ones are dropped). */
    private static Intent startedService(Class<?> service) {
        Intent found = null;
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        assertNotNull(found);
        return found;
    }

    private static AlarmManager alarms() {
        return (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void disconnectTimerStopsTheSessionWhenNoScreenIsVisible() throws Exception {
        earlierSetting("TimeOut", "30");
        startLive();

        // No screen visible: the timer is armed in BackGroundService, in the foreground.
        leave();
        ServiceController<BackGroundService> background = systemStartsBackGroundService();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60 * 1000, alarm.triggerAtTime);
        Notification notification = shadowOf(background.get()).getLastForegroundNotification();
        assertEquals(str(R.string.notification_timeout) + "\n30" + str(R.string.notification_timeout_end),
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(WMLiveActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertEquals(1, shadowOf(notifications()).size());
        // Declared with the foreground service type that startForeground needs (target SDK 34).
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, Host.app().getPackageManager()
                .getServiceInfo(new ComponentName(Host.app(), BackGroundService.class), 0)
                .getForegroundServiceType());

        // The screen comes back: the app stops BackGroundService, which cancels the timer.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackGroundService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        background.destroy();
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(Host.isLive());

        // Away again until the time-out: the alarm restarts BackGroundService, which stops live.
        leave();
        background = systemStartsBackGroundService();
        alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        shadowOf(alarms()).fireAlarm(alarm);
        Intent fired = startedService(BackGroundService.class);
        assertEquals("DisconnectAlarm", fired.getStringExtra("WMALARM"));
        background.withIntent(fired).startCommand(0, 2);
        assertTrue(shadowOf(background.get()).isStoppedBySelf());
        background.destroy();
        assertTrue(Host.waitUntil(() -> !Host.isLive(), 15000));
        assertTrue(ProjectorStandIn.waitFor(() -> projector.initLines().contains("QUIT"), 10000));
        assertTrue(projector.beacons().stream().anyMatch(ProjectorStandIn.Beacon::fin));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void withOneShotOnNewScreenshotsAreSentWhileNoScreenIsVisible() throws Exception {
        MediaProviderStandIn media = MediaProviderStandIn.register();
        File screenshots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        startLive();

        // While the main screen is visible a new screenshot is not sent.
        int before = quiet();
        media.addFile(picture(new File(screenshots, "Screenshot_1.png"), Color.RED));
        Host.runFor(2000);
        assertEquals(before, projector.frameCount());

        leave();
        int left = projector.frameCount();
        media.addFile(picture(new File(screenshots, "Screenshot_2.png"), Color.GREEN));
        assertTrue(Host.waitUntil(() -> lastPicture(left) == Color.GREEN, 15000));

        // With one shot on, appExit leaves the projector's picture alone.
        int shown = quiet();
        sc().appExit();
        Host.runFor(2000);
        assertEquals(shown, projector.frameCount());
    }

    @Test
    public void shutdownStopsTheSession() {
        startLive();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(Host.waitUntil(() -> !Host.isLive(), 15000));
        assertTrue(ProjectorStandIn.waitFor(() -> projector.initLines().contains("QUIT"), 10000));
        assertTrue(projector.beacons().stream().anyMatch(ProjectorStandIn.Beacon::fin));
    }

    @Test
    public void wifiConnectionStartsThePeriodicSearchAndAnotherNetworkDropsTheList() throws Exception {
        start();
        File pjList = Host.app().getFileStreamPath("PJLIST.dat");
        assertTrue(pjList.exists());
        projector.clearRecords();

        // The device joins a network and gets an address; it also sees the projector's own
        // access point (its SSID names the stand-in's address, 169.254.10.1).
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        ScanResult direct = new ScanResult();
        direct.SSID = "PD212340A0100STANDIN10000000X";
        List<ScanResult> scan = new ArrayList<>();
        scan.add(direct);
        shadowOf(wifi).setScanResults(scan);
        wifiConnected("\"OfficeNet\"");
        assertTrue(pjList.exists());

        assertTrue(Host.waitUntil(() -> !projector.searchRequests().isEmpty(), 30000));
        assertTrue(Host.waitUntil(() -> listed("Proj1234"), 15000));

        wifiConnected("\"OtherNet\"");
        assertFalse(pjList.exists());
    }

    @Test
    public void withOneShotOffAppExitSendsABlackFrameAndScreenshotsStay() throws Exception {
        earlierSetting("OneShot", false);
        MediaProviderStandIn media = MediaProviderStandIn.register();
        File screenshots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        startLive();

        int before = quiet();
        media.addFile(picture(new File(screenshots, "Screenshot_1.png"), Color.GREEN));
        Host.runFor(2000);
        assertEquals(before, projector.frameCount());

        // The user exits the app: Back closes the projector panel, then asks; OK.
        back();
        back();
        assertEquals(Host.app().getString(R.string.application_finish),
                shadowOf(Host.dialog()).getMessage().toString());
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(() -> lastPicture(before) == Color.BLACK, 15000));
        java.awt.image.BufferedImage black = projector.lastImage();
        assertEquals(1024, black.getWidth());
        assertEquals(768, black.getHeight());
        for (int y = 0; y < 768; y += 16) {
            for (int x = 0; x < 1024; x += 16) {
                assertTrue((black.getRGB(x, y) & 0xe0e0e0) == 0);
            }
        }
    }

    /** Back, as the device's key delivers it; then the panel's slide runs to its end. */
    private void back() {
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.runFor(500);
    }

    /** The device is connected to the network with the given SSID and an address. */
    private static void wifiConnected(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(Host.TEST_ADDRESS));
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Host.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean listed(String connectionId) {
        ArrayList<ProjectorStatus> list = sc().getProjcetorStatus();
        return list != null && list.stream().anyMatch(p -> connectionId.equals(p.getPjName())
                && Host.TEST_ADDRESS.equals(p.getPjIpAddr()));
    }

    private static File picture(File file, int colour) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Waits until the stand-in has the whole of the pictures sent so far; their frame count. */
    private int quiet() {
        int last = -1;
        for (int i = 0; i < 30; i++) {
            int count = projector.frameCount();
            if (count == last && (count == 0 || projector.frames().get(count - 1).last())) {
                return count;
            }
            last = count;
            Host.runFor(500);
        }
        throw new AssertionError("pictures keep coming");
    }

    /**
     * The colour (rounded to pure red, green or blue) of the last whole picture the stand-in
     * decoded after frame {@code from}, seen down the middle of its last block outside any black
     * margin; black if it is all black, 0 if no whole picture came.
     */
    private int lastPicture(int from) {
        List<ProjectorStandIn.Frame> frames = projector.frames();
        if (frames.size() <= from || !frames.get(frames.size() - 1).last()) {
            return 0;
        }
        java.awt.image.BufferedImage img = projector.lastImage();
        for (int y = 0; y < img.getHeight(); y++) {
            int rgb = img.getRGB(img.getWidth() / 2, y);
            int colour = Color.rgb(((rgb >> 16) & 0xff) > 128 ? 255 : 0,
                    ((rgb >> 8) & 0xff) > 128 ? 255 : 0, (rgb & 0xff) > 128 ? 255 : 0);
            if (colour != Color.BLACK) {
                return colour;
            }
        }
        return Color.BLACK;
    }

    private static String str(int id) {
        return Host.app().getString(id);
    }
}
