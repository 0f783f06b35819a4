/*
 * Tests, under Robolectric, the QR code path and the Wi-Fi scan path of the main screen's
 * projector search. Shadows supply the host's part: a back camera whose preview frames carry a QR
 * code drawn with ZXing, the Wi-Fi scan results, and a network callback that the test answers by
 * hand. A typical test launches WMLiveActivity and waits for its search to end. It then opens
 * WMQrAnalyzeCameraActivity from the QR button, drives its surface callbacks, feeds a frame and
 * answers the dialogs. Finally it hands the screen's result back to the main screen and waits for
 * the session to go live. tearDown stops any live session through ServiceController, then stops
 * the projector.
 */
package com.zennolor.avc.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zennolor.avc.pj.app.WMLiveActivity;
import com.zennolor.avc.pj.app.WMQrAnalyzeCameraActivity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.ProjectorStandIn;

/**
 * Connecting by QR code (WMQrAnalyzeCameraActivity, from the main screen's QR button) and the
 * Wi-Fi path of the search: projector SSIDs in the scan results, and joining a projector's own
 * Wi-Fi network. The device's back camera, its preview frames, the Wi-Fi scan results and the
 * answer to a network request are the host's.
 */
@RunWith(RobolectricTestRunner.class)
public class QrConnectTest {
    /**
     * Preview size passed to surfaceChanged and used to lay out each NV21 frame; 640x480 gives a
     * luminance plane of 307200 bytes.
     */
    private static final int W = 640, H = 480;
    /** A "PD2" SSID: id 1234, address 169.254.10.1 (0A 01), category 03, name, flags 05. */
    private static final String PD2_SSID = "PD212340A0103ROOM-A01xxxx05xx";
    /**
     * Not started in setUp: each test starts it at the point where the projector should answer, so
     * a test can begin with an empty list.
     */
    private final ProjectorStandIn projector = new ProjectorStandIn();
    private ActivityController<WMLiveActivity> main;
    /**
     * The QR screen's start request, kept so that returnResult can answer it.
     */
    private ShadowActivity.IntentForResult started;
    private WMQrAnalyzeCameraActivity screen;

    @Before
    public void setUp() throws Exception {
        Host.resetSingletons();
        Host.prepareDevice();
        // Every test declares the camera feature, but only tests that call addBackCamera have a
        // camera; noCameraReturnsCanceled relies on this.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The name the tests expect for id 1234 in PD2_SSID and in the QR codes below.
        projector.number = "Proj1234";
    }

    @After
    public void tearDown() throws Exception {
        // Ends the session through the service rather than the UI, waiting up to 10 s, before the
        // projector stops.
        if (Host.isLive()) {
            ServiceController.getInstance().liveStop(Host.app().getPackageName());
            Host.waitUntil(() -> !Host.isLive(), 10000);
        }
        projector.stop();
    }

    // ---- the host's part ----------------------------------------------------------------------

    private static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera index 0 as facing back.
        ShadowCamera.addCameraInfo(0, info);
    }

    private static WifiManager wifi() {
        return (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
    }

    private static ScanResult network(String ssid, int level) {
        // The BSSID ends in the SSID length mod 10; for example, a 29-character SSID gets
        // 02:00:00:00:00:09. Every result is WPA2 on 2437 MHz.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + (ssid.length() % 10),
                "[WPA2-PSK-CCMP][ESS]", level, 2437);
    }

    /** The main screen, its first start agreed, once its projector panel's search has ended. */
    private void launch() {
        main = Host.launch();
        Host.agreeEula(main);
        // Done once no dialog shows and getSearchStatus returns true. Exceptions raised while the
        // service is not ready count as not done.
        assertTrue(Host.waitUntil(() -> {
            try {
                return Host.dialog() == null && ServiceController.getInstance().getSearchStatus();
            } catch (Exception e) {
                return false;
            }
        }, 30000));
    }

    private ListView panel() {
        return main.get().findViewById(R.id.list);
    }

    /** The main screen's QR button, then the screen it starts, shown with its surface. */
    private void openQrScreen() {
        TextView button = main.get().findViewById(R.id.qr_button);
        assertTrue(button.isEnabled());
        button.performClick();
        started = shadowOf(main.get()).getNextStartedActivityForResult();
        // 20 is the request code the main screen uses to start the QR screen.
        assertEquals(20, started.requestCode);
        screen = Robolectric.buildActivity(WMQrAnalyzeCameraActivity.class, started.intent)
                .setup().get();
        // Without a camera the screen finishes during setup, so its surface is not driven.
        if (screen.isFinishing()) {
            return;
        }
        SurfaceView view = screen.findViewById(R.id.surfaceViewforQrAnalyzeCamera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The fake holder does not call back on its own. Calling surfaceCreated, then
        // surfaceChanged with W x H, lets the screen start its preview as it would on a device.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
        }
    }

    private ShadowCamera device() throws ReflectiveOperationException {
        // The camera is read from the screen's private mCamera field by reflection to reach its
        // shadow.
        Field f = WMQrAnalyzeCameraActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        return shadowOf((Camera) f.get(screen));
    }

    /** The camera shows a QR code of that text: an NV21 frame, the code in its luminance plane. */
    private void showQrCode(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 is a W*H luminance plane followed by W*H/2 bytes of interleaved chroma, 460800
        // bytes for 640x480.
        byte[] nv21 = new byte[W * H * 3 / 2];
        // White luminance everywhere; chroma at 128 carries no colour.
        Arrays.fill(nv21, 0, W * H, (byte) 255);
        Arrays.fill(nv21, W * H, nv21.length, (byte) 128);
        // Centres the code: for a 300-wide matrix, left is (640-300)/2 = 170 and top is
        // (480-300)/2 = 90.
        int left = (W - code.getWidth()) / 2, top = (H - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Each set module becomes a black pixel in the luminance plane.
                    nv21[(top + y) * W + left + x] = 0;
                }
            }
        }
        // Hands the frame to the screen's preview callback as the camera would.
        device().invokePreviewCallback(nv21);
    }

    private static String titleOf(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** The QR screen's result, handed back to the main screen as the system does. */
    private void returnResult() {
        assertTrue(screen.isFinishing());
        // The finished screen's result code and intent are passed to the main screen's result
        // handling by hand, under the original start intent.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** True while a thread of the app waits on MainApplication.lock for the requested network. */
    private static boolean appWaitsForNetwork() {
        // Scans every thread's stack for one in WAITING state with changeWifiSettingQ among its
        // frames.
        return Thread.getAllStackTraces().entrySet().stream()
                .anyMatch(e -> e.getKey().getState() == Thread.State.WAITING
                        && Arrays.stream(e.getValue())
                                .anyMatch(f -> f.getMethodName().equals("changeWifiSettingQ")));
    }

    /** The request of the registered network callback (Robolectric keeps it with the callback). */
    private static NetworkRequest requestedNetwork() throws ReflectiveOperationException {
        // networkCallbacks is a static map in ShadowConnectivityManager. Only the first
        // registration is read, so exactly one callback is expected to be registered.
        Field f = ShadowConnectivityManager.class.getDeclaredField("networkCallbacks");
        f.setAccessible(true);
        Object registration = ((Map<?, ?>) f.get(null)).values().iterator().next();
        Field request = registration.getClass().getDeclaredField("request");
        request.setAccessible(true);
        return (NetworkRequest) request.get(registration);
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void readCodeOfListedProjectorAndConnect() throws Exception {
        addBackCamera();
        projector.start();
        launch();
        // The projector started before launch, so the search lists it.
        assertEquals(1, panel().getAdapter().getCount());
        openQrScreen();
        showQrCode("{\"ver\":1,\"id\":\"Proj1234\"}");
        AlertDialog confirm = Host.dialog();
        assertEquals(Host.app().getString(R.string.pj_connection_title), titleOf(confirm));
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming makes the screen return RESULT_OK with the projector name in QRInfo_PjName.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Proj1234", shadowOf(screen).getResultIntent().getStringExtra("QRInfo_PjName"));

        returnResult();
        assertTrue(Host.waitUntil(Host::isLive, 30000));
        assertEquals("Proj1234", ServiceController.getInstance().getConnectedProjector().getPjName());
        // A line starting with INIT reached the projector.
        assertTrue(projector.initLines().stream().anyMatch(l -> l.startsWith("INIT ")));
    }

    @Test
    public void unknownIdSearchesAgainAndFindsTheProjector() throws Exception {
        addBackCamera();
        launch();
        // The projector starts only after the QR screen is open, so the first search lists
        // nothing.
        assertEquals(0, panel().getAdapter().getCount());
        openQrScreen();
        projector.start();
        showQrCode("{\"ver\":1,\"id\":\"Proj1234\"}");
        AlertDialog again = Host.dialog();
        // An id that is not in the list leads to an offer to search again.
        assertEquals(Host.app().getString(R.string.reconnection_using_the_qr_code), titleOf(again));
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(() -> {
            AlertDialog d = Host.dialog();
            return d != null && Host.app().getString(R.string.pj_connection_title).equals(titleOf(d));
        }, 30000));
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent result = shadowOf(screen).getResultIntent();
        // QRInfo_Research tells the main screen to search again; the list then holds the projector
        // and the session goes live.
        assertTrue(result.getBooleanExtra("QRInfo_Research", false));

        returnResult();
        assertTrue(Host.waitUntil(() -> panel().getAdapter().getCount() == 1, 10000));
        assertTrue(Host.waitUntil(Host::isLive, 30000));
    }

    @Test
    public void otherCodeShowsInvalidAndScanningGoesOn() throws Exception {
        addBackCamera();
        launch();
        openQrScreen();
        showQrCode("https://example.invalid/not-a-projector");
        assertEquals(Host.app().getString(R.string.invalid_qr_code), titleOf(Host.dialog()));
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the invalid-code dialog keeps the screen open with its preview running, so
        // another code can be read.
        assertFalse(screen.isFinishing());
        assertTrue(device().isPreviewing());
        // The id must be the third quoted piece after "ver" and "id": a quoted version is not read.
        showQrCode("{\"ver\":\"1\",\"id\":\"Proj1234\"}");
        assertEquals(Host.app().getString(R.string.invalid_qr_code), titleOf(Host.dialog()));
    }

    @Test
    public void noCameraReturnsCanceled() throws Exception {
        launch();
        openQrScreen();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        returnResult();
        assertFalse(Host.isLive());
    }

    @Test
    public void projectorSsidsInTheScanResultsAreListed() throws Exception {
        List<ScanResult> results = new ArrayList<>();
        // Of these four scan results, only the first two give rows; the short PD2 SSID and the
        // ordinary network are not listed.
        results.add(network("PD256780A0203ROOM-B02xxxx05xx", -40));
        results.add(network("Proj4321B03-MEETING-ROOM-00001", -60));
        results.add(network("PD212340A0103SHORT", -30));
        results.add(network("HomeNetwork-2.4GHz-0123456789ABC", -20));
        shadowOf(wifi()).setScanResults(results);
        launch();
        ListView list = panel();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Proj5678",
                ((TextView) list.getChildAt(0).findViewById(R.id.text_Name1)).getText().toString());
        assertEquals("Proj4321",
                ((TextView) list.getChildAt(1).findViewById(R.id.text_Name1)).getText().toString());

        // The adapter items are ProjectorStatus objects whose fields the app takes from each SSID;
        // both entries get connect mode 1.
        ProjectorStatus pd2 = (ProjectorStatus) list.getAdapter().getItem(0);
        assertEquals("Proj5678", pd2.getPjName());
        assertEquals("169.254.10.2", pd2.getPjIpAddr());
        assertEquals("03", pd2.getCategory());
        assertEquals("ROOM-B02", pd2.getName());
        assertTrue(pd2.getSignageSetting());
        assertFalse(pd2.getBrowserRemocon());
        assertTrue(pd2.getConferenceMode());
        assertEquals(1, pd2.getConnectMode());

        ProjectorStatus simple = (ProjectorStatus) list.getAdapter().getItem(1);
        assertEquals("Proj4321", simple.getPjName());
        assertEquals("192.168.256.4", simple.getPjIpAddr());
        assertEquals("B", simple.getCategory());
        assertTrue(simple.getSignageSetting());
        assertTrue(simple.getBrowserRemocon());
        assertFalse(simple.getConferenceMode());
        assertEquals(1, simple.getConnectMode());
    }

    @Test
    public void joiningTheProjectorsWifiGoesLive() throws Exception {
        // A single PD2 SSID in the scan, and no projector answering at launch.
        shadowOf(wifi()).setScanResults(new ArrayList<>(List.of(network(PD2_SSID, -45))));
        launch();
        ListView list = panel();
        assertEquals(1, list.getAdapter().getCount());
        // The projector is reached only on its own network, which the device has not joined yet.
        projector.start();
        list.getChildAt(0).findViewById(R.id.text_Name1).performClick();
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        // The app blocks in changeWifiSettingQ until the request is answered, so the checks below
        // run while it waits.
        assertTrue(Host.waitUntil(QrConnectTest::appWaitsForNetwork, 20000));
        // WIFI_CONNECT_START was broadcast when joining began.
        assertTrue(shadowOf(Host.app()).getBroadcastIntents().stream()
                .anyMatch(i -> MainApplication.WIFI_CONNECT_START.equals(i.getAction())));
        NetworkRequest request = requestedNetwork();
        assertTrue(request.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        // The specifier carries the SSID in quotes and the passphrase that
        // ProjectorStandIn.wifiPassphrase computes from the SSID.
        assertEquals("\"" + PD2_SSID + "\"", specifier.wifiConfiguration.SSID);
        assertEquals("\"" + ProjectorStandIn.wifiPassphrase(PD2_SSID, 63) + "\"",
                specifier.wifiConfiguration.preSharedKey);
        // No session is live while the network request is unanswered.
        assertFalse(Host.isLive());

        // The system joins the network and answers the request; the device is then on it.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID(PD2_SSID);
        shadowOf(joined).setBSSID("02:00:00:00:00:01");
        // The COMPLETED supplicant state marks the association as finished.
        shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(joined);
        // Calling onAvailable on each registered callback with this network plays the system's
        // answer to the request.
        Network network = ShadowNetwork.newInstance(7);
        ConnectivityManager cm =
                (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }

        assertTrue(Host.waitUntil(Host::isLive, 30000));
        // The app binds the process to the joined network.
        assertEquals(network, cm.getBoundNetworkForProcess());
        ProjectorStatus connected = ServiceController.getInstance().getConnectedProjector();
        assertEquals("Proj1234", connected.getPjName());
        // The session's address is Host.TEST_ADDRESS, where the projector answers.
        assertEquals(Host.TEST_ADDRESS, connected.getPjIpAddr());
        assertNotNull(projector.initLines().stream().filter(l -> l.startsWith("INIT ")).findAny()
                .orElse(null));
    }
}
