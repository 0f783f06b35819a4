/*
 * Drives the camera screen through Robolectric, after each test has started the app on a prepared
 * device that reports back, front and autofocus camera features and has agreed the EULA. Tests
 * that must get pictures to the projector first go live from the main screen's projector panel.
 * Helpers register the cameras' ShadowCamera parameters, open WMCameraActivity from the result
 * request the camera button made, and call the surface callbacks by hand. The screen's private
 * camera is then read by reflection to check parameters and to deliver NV21 preview frames. What
 * reaches the projector is judged from ProjectorStandIn's frame list and last decoded image;
 * tearDown stops any live session before stopping the projector.
 */
package com.zennolor.avc.pj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import com.zennolor.avc.pj.app.WMCameraActivity;
import com.zennolor.avc.pj.app.WMLiveActivity;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import standin.ProjectorStandIn;
import standin.ShadowCameraStandIn;

/**
 * The camera screen (WMCameraActivity), started from the main screen's camera button; the jobs
 * that send go live on the projector stand-in first, through the main screen's projector panel.
 * The device's camera is the host's (ShadowCamera with standin.ShadowCameraStandIn): a back
 * camera with four preview sizes, a torch and autofocus, and a front camera with one size and no
 * torch; the host calls the SurfaceHolder callbacks and delivers the preview frames.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * The preview size the back camera settles on and the front camera's only size; frozen frames
     * are saved at this size too.
     */
    private static final int W = 640, H = 480;
    private final ProjectorStandIn projector = new ProjectorStandIn();
    private ActivityController<WMLiveActivity> main;
    private WMCameraActivity screen;

    @Before
    public void setUp() throws Exception {
        // Fresh singletons, so a live session or binding from an earlier test does not carry over.
        Host.resetSingletons();
        Host.prepareDevice();
        PackageManager pm = Host.app().getPackageManager();
        // These features are reported even when no camera is added, which is what
        // cameraThatFailsToOpenFinishes relies on.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        // Started before the launch, so the projector panel's search, awaited in goLive, can list
        // it.
        projector.start();
        main = Host.launch();
        Host.agreeEula(main);
    }

    @After
    public void tearDown() throws Exception {
        ServiceController sc = ServiceController.getInstance();
        // Only a live session is stopped; the 10 s wait is not asserted, so a slow stop does not
        // fail a test here.
        if (Host.isLive()) {
            sc.liveStop(Host.app().getPackageName());
            Host.waitUntil(() -> !Host.isLive(), 10000);
        }
        projector.stop();
    }

    // ---- the host's part: the device's cameras, the surface, the frames ----------------------

    /**
     * A camera of the device with its parameters (sizes "WxH,...", flash and focus modes);
     * ShadowCamera keeps one Parameters per camera id for every later open.
     */
    private static void addCamera(int id, int facing, String previewSizes, String flashModes,
            String focusModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        // The first listed size, flash mode and focus mode become the current ones, for example
        // 320x240, off and auto on the back camera; the screen then chooses its own.
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        p.set("preview-size-values", previewSizes);
        p.set("preview-size", previewSizes.split(",")[0]);
        p.set("picture-size-values", "640x480,1280x960,2560x1920");
        p.set("flash-mode-values", flashModes);
        p.set("flash-mode", flashModes.split(",")[0]);
        p.set("focus-mode-values", focusModes);
        p.set("focus-mode", focusModes.split(",")[0]);
        camera.setParameters(p);
        // Released so the id is free for the screen's own open.
        camera.release();
    }

    private static void addBothCameras() {
        // Of these four sizes the screen settles on 640x480, and the quality switch moves it up to
        // 960x720.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "320x240,640x480,960x720,1280x960",
                "off,torch", "auto,continuous-video");
        // One size and only "off" for flash, so switching to this camera disables the LED and
        // quality buttons.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "640x480", "off", "fixed");
    }

    /** The main screen's camera button, then the screen it starts, shown with its surface. */
    private WMCameraActivity openCameraScreen() {
        main.get().findViewById(R.id.camera_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        // The request code the main screen starts the camera screen with.
        assertEquals(14, started.requestCode);
        // Built from the very intent the button made, so any extras it carries reach the screen.
        screen = Robolectric.buildActivity(WMCameraActivity.class, started.intent).setup().get();
        SurfaceView view = screen.findViewById(R.id.surfaceViewforCamera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The fake holder calls nobody by itself; created, then changed to 1280x800, gives the
        // screen the surface size it fits the preview into.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 800);
        }
        // Runs the main looper briefly so work the callbacks posted is done before any check.
        Host.runFor(50);
        // Drops whatever the screen started while opening, so getNextStartedActivity later sees
        // only what a test causes.
        shadowOf(screen).clearNextStartedActivities();
        return screen;
    }

    /** The camera the screen holds. */
    private Camera camera() throws ReflectiveOperationException {
        // Read on each call, so it gives whichever camera is open now, which changes when the
        // front/back switch reopens it.
        Field f = WMCameraActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        return (Camera) f.get(screen);
    }

    private ShadowCamera device() throws ReflectiveOperationException {
        return shadowOf(camera());
    }

    /** An NV21 preview frame of the current preview size, one grey level. */
    private byte[] frame(int grey) throws ReflectiveOperationException {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // A full luma plane then interleaved chroma at a quarter of the pixels each: 640x480 needs
        // 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, 0, size.width * size.height, (byte) grey);
        // Chroma 128 is neutral, so the frame decodes as plain grey of the given level.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        return nv21;
    }

    /** The camera delivers its next preview frame (into the app's buffer, if it queued one). */
    private void deliverFrame(int grey) throws ReflectiveOperationException {
        byte[] data = frame(grey);
        List<byte[]> buffers = device().getAddedCallbackBuffers();
        // Only the most recently added buffer is used, and only if large enough; otherwise a fresh
        // array is delivered as though none were queued.
        byte[] last = buffers.isEmpty() ? null : buffers.get(buffers.size() - 1);
        if (last != null && last.length >= data.length) {
            System.arraycopy(data, 0, last, 0, data.length);
            data = last;
        }
        // Hands the data to the preview callback the screen set on the camera.
        device().invokePreviewCallback(data);
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, so it is a tap, not a drag or long press.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        view.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0);
        view.dispatchTouchEvent(up);
        Host.runFor(50);
    }

    private static int iconOf(ImageButton button) {
        // The drawable resource the button now shows, as Robolectric records it when a drawable is
        // made from a resource id.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    // ---- the app: live on the stand-in through the main screen's projector panel -------------

    private void goLive() {
        ListView list = main.get().findViewById(R.id.list);
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && list.getChildCount() > 0, 30000));
        // Tapping the first row's name asks for confirmation; OK starts the connection.
        list.getChildAt(0).findViewById(R.id.text_Name1).performClick();
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Search and connection together can take a while, hence the 30 s bound.
        assertTrue(Host.waitUntil(Host::isLive, 30000));
        // The main screen has the service send its waiting picture first.
        assertTrue(Host.waitUntil(
                () -> projector.frames().stream().anyMatch(ProjectorStandIn.Frame::last), 15000));
        // A short pause so later frame counts start after the waiting picture.
        Host.runFor(200);
    }

    private int centreColour() {
        java.awt.image.BufferedImage img = projector.lastImage();
        // Masking drops alpha so the value compares with a plain RGB colour.
        return img.getRGB(img.getWidth() / 2, img.getHeight() / 2) & 0xffffff;
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void openStartsThePreviewFittedWithButtonsByAbility() throws Exception {
        addBothCameras();
        openCameraScreen();
        assertTrue(device().isPreviewing());
        Camera.Size size = camera().getParameters().getPreviewSize();
        assertEquals(W, size.width);
        assertEquals(H, size.height);
        SurfaceView view = screen.findViewById(R.id.surfaceViewforCamera);
        // 640x480 fitted into the 1280x800 surface, aspect kept.
        assertEquals(1066, view.getLayoutParams().width);
        assertEquals(800, view.getLayoutParams().height);
        // With the back camera open, the switch, LED and quality buttons are all enabled; compare
        // the front camera in menuAndSwitchesRestartThePreview.
        assertTrue(screen.findViewById(R.id.camera_inout).isEnabled());
        assertTrue(screen.findViewById(R.id.camera_led).isEnabled());
        assertTrue(screen.findViewById(R.id.camera_quality).isEnabled());
        assertEquals("off", camera().getParameters().getFlashMode());
        // Focus moves from the first listed mode, auto, to continuous-video, while flash stays
        // off.
        assertEquals("continuous-video", camera().getParameters().getFocusMode());
    }

    @Test
    public void oneShotWhileLiveSendsThePicture() throws Exception {
        addBothCameras();
        goLive();
        openCameraScreen();
        int before = projector.frameCount();
        // The one-shot asks for autofocus first; the picture is taken and sent only once the focus
        // callback reports.
        screen.findViewById(R.id.buttonforCameraOneshot).performClick();
        assertTrue(device().hasRequestedAutoFocus());
        device().invokeAutoFocusCallback(true, camera());
        // Whatever the camera's picture size, the projector gets 1024x768.
        assertArrayEquals(new int[] {1024, 768}, Host.nextPicture(projector, before));
        // The centre shows ShadowCameraStandIn's picture colour, so what was sent is the taken
        // shot, not a preview frame.
        assertEquals(ShadowCameraStandIn.PICTURE_COLOR & 0xffffff, centreColour());
        assertTrue(device().isPreviewing());
    }

    @Test
    public void intervalSendsFramesAtLeast500msApart() throws Exception {
        addBothCameras();
        goLive();
        openCameraScreen();
        ImageButton interval = screen.findViewById(R.id.buttonforCameraCapture);
        View pauseMark = screen.findViewById(R.id.camera_interval_pause_mark);
        // Starting the interval shows the stop icon, selects the button and hides the pause mark.
        interval.performClick();
        assertEquals(R.drawable.ic_camera_interval_stop, iconOf(interval));
        assertTrue(interval.isSelected());
        assertEquals(View.GONE, pauseMark.getVisibility());

        int before = projector.frameCount();
        ShadowCamera device = device();
        // The time each of three delivered frames had its buffer handed back to the camera.
        long[] requeued = new long[3];
        for (int i = 0; i < 3; i++) {
            // Buffer count before delivery; a rise means the app added its buffer back.
            int queued = device.getAddedCallbackBuffers().size();
            deliverFrame(200);
            // The next frame can only come once the buffer is back with the camera. The clock
            // moves a millisecond at a time, so the time is taken as the buffer comes back.
            long end = System.currentTimeMillis() + 5000;
            // Bounded at 5 s of real time, so a buffer that never comes back fails the assertion
            // below instead of hanging.
            while (device.getAddedCallbackBuffers().size() == queued
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
                Thread.sleep(1);
            }
            assertTrue(device.getAddedCallbackBuffers().size() > queued);
            requeued[i] = System.currentTimeMillis();
        }
        // 490 rather than 500 leaves 10 ms for the millisecond steps and sleeps of the wait loop.
        assertTrue(requeued[1] - requeued[0] >= 490);
        assertTrue(requeued[2] - requeued[1] >= 490);
        // Three frames marked last after the start count means three whole pictures arrived, one
        // per delivered frame.
        assertTrue(ProjectorStandIn.waitFor(() -> projector.frames().stream().skip(before)
                .filter(ProjectorStandIn.Frame::last).count() == 3, 15000));

        // Stopping shows the start icon again, clears the selection and shows the pause mark.
        interval.performClick();
        assertEquals(R.drawable.ic_camera_interval_start, iconOf(interval));
        assertFalse(interval.isSelected());
        assertEquals(View.VISIBLE, pauseMark.getVisibility());
        int after = projector.frameCount();
        // A frame after the stop hides the pause mark but sends nothing.
        deliverFrame(200);
        assertTrue(Host.waitUntil(() -> pauseMark.getVisibility() == View.GONE, 5000));
        assertEquals(after, projector.frameCount());
    }

    @Test
    public void tapFreezesSavesAndResendsTheFrame() throws Exception {
        addBothCameras();
        goLive();
        openCameraScreen();
        View preview = screen.findViewById(R.id.surfaceViewforCamera);
        // The tap freezes the next delivered frame: the preview stops and that frame is saved as
        // marker_bitmap.dat at full preview size.
        tap(preview);
        deliverFrame(230);
        assertFalse(device().isPreviewing());
        File saved = new File(screen.getFilesDir(), "marker_bitmap.dat");
        Bitmap frozen = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull(frozen);
        assertEquals(W, frozen.getWidth());
        assertEquals(H, frozen.getHeight());

        int before = projector.frameCount();
        // With a frame frozen, the one-shot sends it without asking for autofocus.
        screen.findViewById(R.id.buttonforCameraOneshot).performClick();
        assertArrayEquals(new int[] {1024, 768}, Host.nextPicture(projector, before));
        assertFalse(device().hasRequestedAutoFocus());
        // The frozen light grey frame, not a new (green) shot.
        int centre = centreColour();
        // Grey 230 with neutral chroma decodes to near-equal channels around 230, so red within 8
        // of blue and blue over 200 accept it.
        assertTrue(Math.abs((centre >> 16) - (centre & 0xff)) < 8 && (centre & 0xff) > 200);

        // A second tap unfreezes and restarts the preview.
        tap(preview);
        assertTrue(device().isPreviewing());
    }

    @Test
    public void markerButtonOpensTheMarkerScreenOnTheFrame() throws Exception {
        addBothCameras();
        openCameraScreen();
        View marker = screen.findViewById(R.id.buttonforMarkerMobe);
        // While live: a frame is grabbed first, then the marker screen opens on it.
        marker.performClick();
        // The click alone starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        deliverFrame(100);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.zennolor.avc.pj.app.WMMarkerActivity", started.getComponent().getClassName());
        // The frame is passed by file name, found in the screen's files dir, not as image data.
        assertEquals("marker_bitmap.dat", started.getStringExtra("file_name"));
        assertTrue(new File(screen.getFilesDir(), "marker_bitmap.dat").exists());
        // With the frame still frozen: straight to the marker screen.
        marker.performClick();
        started = shadowOf(screen).getNextStartedActivity();
        assertEquals("marker_bitmap.dat", started.getStringExtra("file_name"));

        // No preview and no frame (the surface is gone, its camera released): the button does
        // nothing.
        SurfaceView view = screen.findViewById(R.id.surfaceViewforCamera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // This tap unfreezes the frame, so once the surface is gone neither a preview nor a frozen
        // frame remains.
        tap(view);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        marker.performClick();
        // Two seconds let any posted error toast or start appear before checking that neither
        // happened.
        Host.runFor(2000);
        assertFalse(ShadowToast.showedToast(Host.app().getString(R.string.errorCode0)));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void menuAndSwitchesRestartThePreview() throws Exception {
        addBothCameras();
        openCameraScreen();
        View panel = screen.findViewById(R.id.camera_menu_layout);
        View menu = screen.findViewById(R.id.camera_menu);
        // The menu button toggles the settings panel; it is left open for the switches below.
        menu.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        menu.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        menu.performClick();

        ImageButton led = screen.findViewById(R.id.camera_led);
        // Torch on and then off, each change leaving the preview running.
        led.performClick();
        assertEquals("torch", camera().getParameters().getFlashMode());
        assertTrue(device().isPreviewing());
        led.performClick();
        assertEquals("off", camera().getParameters().getFlashMode());
        assertTrue(device().isPreviewing());

        ImageButton quality = screen.findViewById(R.id.camera_quality);
        // Quality steps from 640x480 to the next listed size, 960x720, with the high-quality icon.
        quality.performClick();
        assertEquals(960, camera().getParameters().getPreviewSize().width);
        assertEquals(R.drawable.camera_quality_high, iconOf(quality));
        assertTrue(device().isPreviewing());

        Camera back = camera();
        // Switching releases the back camera, opens id 1 and restarts the preview at its only
        // size.
        screen.findViewById(R.id.camera_inout).performClick();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(device().isPreviewing());
        assertFalse(led.isEnabled());
        assertFalse(quality.isEnabled());
        assertEquals(W, camera().getParameters().getPreviewSize().width);
        assertFalse(screen.isFinishing());

        // A tap on the open panel closes it.
        tap(panel);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void cameraThatFailsToOpenFinishes() throws Exception {
        // The device reports a camera, but none can be opened.
        openCameraScreen();
        // No camera was added, so opening fails: the screen finishes, and camera_faild is shown
        // within up to 30 s.
        assertTrue(screen.isFinishing());
        assertTrue(Host.waitUntil(() -> ShadowToast.showedToast(
                Host.app().getString(R.string.camera_faild)), 30000));
    }
}
