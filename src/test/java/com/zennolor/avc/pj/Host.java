package com.zennolor.avc.pj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import com.zennolor.avc.pj.app.WMLiveActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import standin.ProjectorStandIn;

/**
 * The host's part of a run: what the device and the system would do for the app (binding the
 * service, Wi-Fi scan results, external storage, permissions), and waiting for the app's threads
 * while the main looper runs. No app behaviour is done here.
 */
public final class Host {
    public static final String SERVICE_ACTION = "com.zennolor.avc.pj.IWMServiceIF";
    /** The namespace's own test address (netns-mvn.sh); the stand-ins answer from it. */
    public static final String TEST_ADDRESS = "169.254.10.1";

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Process singletons outlive a test in the shared sandbox: a new run starts without them. */
    public static void resetSingletons() throws ReflectiveOperationException {
        clear(ServiceController.class, "instance");
        clear(ActivityDisplay.class, "m_clThis");
        clear(PwpinfoController.class, "instance");
        clear(WMUtility.class, "util");
        clear(com.zennolor.avc.pj.app.InitStateController.class, "instance");
        clear(com.zennolor.avc.pj.app.VueMagic.VueMagicApp.class, "m_clThis");
    }

    private static void clear(Class<?> type, String field) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Device state: a Wi-Fi scan sees one ordinary network (so a scan ends with its broadcast, as
     * on a device), external storage mounted, permissions granted.
     */
    public static void prepareDevice() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        ScanResult network = new ScanResult();
        network.SSID = "OfficeNet";
        shadowOf(wifi).setScanResults(new ArrayList<>(List.of(network)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.NEARBY_WIFI_DEVICES,
                android.Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Creates WMService as the system would for ServiceController's bind intent and registers its
     * binder for that intent (Robolectric hands a null binder otherwise).
     */
    public static WMService registerService() {
        Intent intent = new Intent(SERVICE_ACTION).setPackage(app().getPackageName());
        WMService service = Robolectric.buildService(WMService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), WMService.class), binder);
        return service;
    }

    /**
     * Starts the launcher as the system does: the service ready to bind, then the activity
     * created, started, resumed and shown.
     */
    public static ActivityController<WMLiveActivity> launch() {
        registerService();
        ActivityController<WMLiveActivity> controller =
                Robolectric.buildActivity(WMLiveActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The dialog on top, if one shows. */
    public static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks a button of the dialog on top (DialogInterface.BUTTON_POSITIVE, …). */
    public static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first start: the EULA is agreed, then the window gets its focus back, as it does when
     * the dialog closes; the service is bound.
     */
    public static void agreeEula(ActivityController<WMLiveActivity> controller) {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> ServiceController.getInstance().isReferServiceIf(), 5000);
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a PNG of the activity's window content. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Whether the app's service is live on a projector. */
    public static boolean isLive() {
        try {
            ServiceController sc = ServiceController.getInstance();
            return sc.isReferServiceIf() && sc.getIsLive();
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits for the frames of the projector's next whole picture: {w, h}. */
    public static int[] nextPicture(ProjectorStandIn projector, int firstFrame) {
        assertTrue(ProjectorStandIn.waitFor(() -> projector.frames().stream().skip(firstFrame)
                .anyMatch(ProjectorStandIn.Frame::last), 15000));
        int width = 0, height = 0;
        for (ProjectorStandIn.Frame f : projector.frames().subList(firstFrame, projector.frameCount())) {
            assertTrue(f.decoded());
            width = Math.max(width, f.imageWidth());
            height += f.imageHeight();
            if (f.last()) {
                break;
            }
        }
        return new int[] {width, height};
    }

    /** Runs the main looper (its clock following real time) until the condition holds. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets the main looper and the app's threads run for the given time. */
    public static void runFor(long millis) {
        waitUntil(() -> false, millis);
    }
}
