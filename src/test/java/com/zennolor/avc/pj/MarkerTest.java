package com.zennolor.avc.pj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.zennolor.avc.pj.app.WMLiveActivity;
import com.zennolor.avc.pj.app.WMMarkerActivity;
import com.zennolor.avc.pj.app.WMSettingActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.Predicate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import standin.MediaProviderStandIn;
import standin.ProjectorStandIn;

/**
 * The marker screen (WMMarkerActivity, MarkerView), started from the running app (the main
 * screen's marker button, or the file_name extra that the main and camera screens pass), live on
 * the projector stand-in in the test namespace. The view is 320x240 for the 1024x768 picture in
 * the default portrait display, so a view point (x, y) is the picture point (3.2x, 3.2y).
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerTest {
    private static final int RED = 0xFF0000, GREEN = 0x008000, BLUE = 0x0000FF,
            WHITE = 0xFFFFFF, BLACK = 0x000000, CHALKBOARD = 0x1E4D2B;

    private final ProjectorStandIn projector = new ProjectorStandIn();
    private ActivityController<WMLiveActivity> main;
    private ActivityController<WMMarkerActivity> marker;

    @Before
    public void setUp() throws Exception {
        Host.resetSingletons();
        Host.prepareDevice();
        projector.start();
        main = Host.launch();
        Host.agreeEula(main);
    }

    @After
    public void tearDown() throws Exception {
        if (marker != null && !marker.get().isDestroyed()) {
            marker.pause().stop().destroy();
        }
        if (live()) {
            ServiceController.getInstance().liveStop(Host.app().getPackageName());
            Host.waitUntil(() -> !live(), 10000);
        }
        projector.stop();
    }

    // ---- the user's and the host's part ----

    /** The user taps the stand-in in the main screen's projector panel and confirms. */
    private void goLive() {
        ListView list = main.get().findViewById(R.id.list);
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, 30000));
        list.getChildAt(0).findViewById(R.id.text_Name1).performClick();
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(MarkerTest::live, 20000));
    }

    private static boolean live() {
        try {
            return ServiceController.getInstance().getIsLive();
        } catch (Exception e) {
            return false;
        }
    }

    /** The main screen's marker button (no file open there): the intent it starts. */
    private Intent markerButton() {
        main.get().findViewById(R.id.marker_button).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(WMMarkerActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** What the main and camera screens do with a picture: marker_bitmap.dat and the extra. */
    private static Intent pictureIntent(byte[] fileContent) throws Exception {
        try (FileOutputStream out = Host.app().openFileOutput("marker_bitmap.dat", Context.MODE_PRIVATE)) {
            out.write(fileContent);
        }
        return new Intent().setClassName("com.zennolor.avc.pj", WMMarkerActivity.class.getName())
                .putExtra("file_name", "marker_bitmap.dat");
    }

    /** A JPEG in one colour. */
    private static byte[] jpeg(int width, int height, int rgb) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF000000 | rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** The system starts the screen, lays it out and gives it the window focus. */
    private WMMarkerActivity open(Intent intent) {
        marker = Robolectric.buildActivity(WMMarkerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        marker.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return marker.get();
    }

    private View view(int id) {
        return marker.get().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longClick(int id) {
        view(id).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger stroke on the drawing through the given view points: down, one move, up. */
    private void stroke(float... xy) {
        View v = view(R.id.MarkerView);
        long t = SystemClock.uptimeMillis();
        int last = xy.length - 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, xy[2], xy[3], 0);
        for (int i = 4; i <= last; i += 2) {
            move.addBatch(t + 10 + i, xy[i], xy[i + 1], 1, 1, 0);
        }
        v.dispatchTouchEvent(move);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A horizontal stroke across the middle of the picture (picture row 384). */
    private void strokeAcrossMiddle() {
        stroke(40, 120, 160, 120, 280, 120);
    }

    /** Waits until what the projector shows satisfies the check; returns it. */
    private BufferedImage screenWhere(Predicate<BufferedImage> check) {
        BufferedImage[] shown = new BufferedImage[1];
        boolean ok = Host.waitUntil(() -> {
            shown[0] = projector.screen();
            return shown[0] != null && check.test(shown[0]);
        }, 15000);
        assertTrue("projector shows " + (shown[0] == null ? "nothing"
                : shown[0].getWidth() + "x" + shown[0].getHeight() + ", centre "
                + Integer.toHexString(shown[0].getRGB(512, 384) & 0xFFFFFF)), ok);
        return shown[0];
    }

    /** The pixel at (x, y) is within a JPEG's error of rgb. */
    private static Predicate<BufferedImage> at(int x, int y, int rgb) {
        return img -> x < img.getWidth() && y < img.getHeight() && near(img.getRGB(x, y), rgb, 24);
    }

    private static boolean near(int argb, int rgb, int tolerance) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((argb >> shift) & 0xFF) - ((rgb >> shift) & 0xFF)) > tolerance) {
                return false;
            }
        }
        return true;
    }

    /** The number of frames once none has come for 700 ms. */
    private int quietFrameCount() {
        int[] count = {-1};
        long[] since = {0};
        assertTrue(Host.waitUntil(() -> {
            int n = projector.frameCount();
            if (n != count[0]) {
                count[0] = n;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 700;
        }, 15000));
        return count[0];
    }

    private SharedPreferences markerPrefs() {
        return Host.app().getSharedPreferences("Marker", Context.MODE_PRIVATE);
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- the jobs ----

    /** A picture is letterboxed, shown and sent, its file deleted; "" gives a chalkboard. */
    @Test
    public void opensOnPictureOrChalkboard() throws Exception {
        goLive();
        open(pictureIntent(jpeg(640, 360, BLUE)));
        // 640x360 in 1024x768: 1024x576 at top 96, black bands above and below.
        BufferedImage shown = screenWhere(at(512, 384, BLUE).and(at(512, 40, BLACK)).and(at(512, 730, BLACK)));
        assertEquals(1024, shown.getWidth());
        assertEquals(768, shown.getHeight());
        assertFalse(new File(Host.app().getFilesDir(), "marker_bitmap.dat").exists());
        marker.pause().stop().destroy();

        Intent intent = markerButton();
        assertEquals("", intent.getStringExtra("file_name"));
        open(intent);
        screenWhere(at(512, 384, CHALKBOARD).and(at(512, 40, CHALKBOARD)));
    }

    /** A stroke draws with the selected pen (pen 1: red, 12 px) and is sent on finger up. */
    @Test
    public void strokeIsDrawnAndSent() {
        goLive();
        open(markerButton());
        screenWhere(at(512, 384, CHALKBOARD));
        strokeAcrossMiddle();
        screenWhere(at(512, 384, RED).and(at(200, 384, RED)).and(at(512, 400, CHALKBOARD))
                .and(at(512, 300, CHALKBOARD)));
    }

    /** Pens, width cycle, eraser cycle, pen palette, translucency; kept in "Marker". */
    @Test
    public void pensEraserPalettesAndTranslucencyPersist() {
        goLive();
        open(markerButton());
        click(R.id.marker_pen_second);
        assertTrue(view(R.id.marker_pen_second).isSelected());
        assertFalse(view(R.id.marker_pen_first).isSelected());
        click(R.id.marker_pen_second); // second tap: 12 -> 18 px
        assertEquals(18, markerPrefs().getInt("PenSecondThink", 0));
        strokeAcrossMiddle();
        screenWhere(at(512, 384, GREEN).and(at(512, 392, GREEN)).and(at(512, 400, CHALKBOARD)));

        click(R.id.marker_eraser);
        assertTrue(view(R.id.marker_eraser).isSelected());
        int[] widths = new int[5];
        for (int i = 0; i < 5; i++) {
            click(R.id.marker_eraser);
            widths[i] = markerPrefs().getInt("EraserThink", 0);
        }
        assertArrayEquals(new int[] {18, 24, 4, 8, 12}, widths);
        stroke(160, 60, 160, 120, 160, 180); // a vertical eraser stroke through picture x 512
        screenWhere(at(512, 384, CHALKBOARD).and(at(300, 384, GREEN)));

        longClick(R.id.marker_pen_third);
        assertEquals(View.VISIBLE, view(R.id.layout_marker_right_color).getVisibility());
        assertTrue(view(R.id.marker_pen_third).isSelected());
        click(R.id.marker_color_button8); // yellow
        assertEquals(View.GONE, view(R.id.layout_marker_right_color).getVisibility());
        click(R.id.marker_tansparent);
        assertTrue(markerPrefs().getBoolean("Translucent", false));
        click(R.id.marker_eraser); // ends on the eraser, which a new opening does not restore
        marker.pause().stop().destroy();

        // The next opening starts on pen 1; pen 3 comes back yellow, translucent: half yellow.
        open(markerButton());
        assertTrue(view(R.id.marker_pen_first).isSelected());
        assertFalse(view(R.id.marker_eraser).isSelected());
        click(R.id.marker_pen_third);
        stroke(40, 30, 160, 30, 280, 30); // picture row 96
        int half = 0x8EA615; // 50 % of FFFF00 over 1E4D2B
        screenWhere(img -> near(img.getRGB(512, 96), half, 40) && at(512, 384, CHALKBOARD).test(img));
    }

    /** Background toggle (picture / board colour) and the background palette; each sent. */
    @Test
    public void backgroundToggleAndPalette() throws Exception {
        goLive();
        open(pictureIntent(jpeg(640, 360, BLUE)));
        screenWhere(at(512, 384, BLUE));
        click(R.id.marker_back_color);
        screenWhere(at(512, 384, CHALKBOARD).and(at(512, 40, CHALKBOARD)));

        longClick(R.id.marker_back_color);
        assertEquals(View.VISIBLE, view(R.id.layout_marker_left_color).getVisibility());
        click(R.id.marker_back_color_button1); // white
        assertEquals(View.GONE, view(R.id.layout_marker_left_color).getVisibility());
        screenWhere(at(512, 384, WHITE).and(at(512, 40, WHITE)));
        assertEquals(0xFFFFFFFF, markerPrefs().getInt("BackColor", 0));

        click(R.id.marker_back_color);
        screenWhere(at(512, 384, BLUE).and(at(512, 40, BLACK)));
    }

    /** The display toggle hides and shows the drawing; all-erase clears it; each sent. */
    @Test
    public void displayToggleAndAllErase() {
        goLive();
        open(markerButton());
        strokeAcrossMiddle();
        screenWhere(at(512, 384, RED));
        click(R.id.marker_display);
        screenWhere(at(512, 384, CHALKBOARD));
        click(R.id.marker_display);
        screenWhere(at(512, 384, RED));
        click(R.id.marker_all_erase);
        screenWhere(at(512, 384, CHALKBOARD));
    }

    /** Save: JPEG in <external>/Marker through the media store, toast; a failure toasts. */
    @Test
    public void saveWritesThroughTheMediaStore() throws Exception {
        MediaProviderStandIn.register();
        goLive();
        open(markerButton());
        strokeAcrossMiddle();
        click(R.id.marker_save);
        assertTrue(Host.waitUntil(() -> Host.app().getString(R.string.marker_saved).equals(latestToast()), 5000));
        File dir = new File(Environment.getExternalStorageDirectory(), "Marker");
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("mk_\\d{8}_\\d{6}\\.jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(1024, picture.getWidth());
        assertEquals(768, picture.getHeight());
        assertTrue(near(picture.getPixel(512, 384), RED, 24));
        try (Cursor c = Host.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_size"}, "_data = ?", new String[] {saved[0].getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(saved[0].length(), c.getLong(0));
        }

        // The storage has a file where the folder should be: the picture cannot be written.
        assertTrue(saved[0].delete() && dir.delete());
        try (FileOutputStream blocker = new FileOutputStream(dir)) {
            blocker.write(0);
        }
        click(R.id.marker_save);
        assertTrue(Host.waitUntil(() -> Host.app().getString(R.string.marker_save_failed).equals(latestToast()), 5000));
    }

    /** Pointer mode: strokes become pointer datagrams (down, move, up) and draw nothing. */
    @Test
    public void pointerModeSendsPointerDatagrams() {
        goLive();
        open(markerButton());
        screenWhere(at(512, 384, CHALKBOARD));
        longClick(R.id.marker_display);
        assertTrue(view(R.id.marker_display).isSelected());
        int frames = quietFrameCount();
        stroke(160, 120, 200, 120, 240, 150); // picture (512,384) -> (768,480)
        assertTrue(Host.waitUntil(() -> projector.pointerDatagrams().size() >= 3, 5000));
        List<byte[]> d = projector.pointerDatagrams();
        assertArrayEquals(new byte[] {5, (byte) 0xA0, 0, 0, 2, 0, 1, (byte) 0x80}, d.get(0));
        assertEquals(0x20, d.get(1)[1] & 0xFF);
        assertArrayEquals(new byte[] {5, 0x40, 0, 0, 3, 0, 1, (byte) 0xE0}, d.get(d.size() - 1));
        assertEquals(frames, quietFrameCount());

        click(R.id.marker_pen_second); // any click only ends pointer mode
        assertFalse(view(R.id.marker_display).isSelected());
        assertFalse(view(R.id.marker_pen_second).isSelected());
        strokeAcrossMiddle();
        screenWhere(at(512, 384, RED));
    }

    /** Rotation: the controller is rebuilt for landscape, the drawing stays. */
    @Test
    public void rotationRebuildsControllerAndKeepsDrawing() {
        goLive();
        open(markerButton());
        WMMarkerActivity activity = marker.get();
        strokeAcrossMiddle();
        screenWhere(at(512, 384, RED));
        View portraitBar = view(R.id.layout_marker_left_controller);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) portraitBar).getOrientation());

        RuntimeEnvironment.setQualifiers("+land");
        marker.configurationChange(new Configuration(Host.app().getResources().getConfiguration()));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, marker.get());
        LinearLayout bar = (LinearLayout) view(R.id.layout_marker_left_controller);
        assertNotSame(portraitBar, bar);
        assertEquals(LinearLayout.VERTICAL, bar.getOrientation());
        // The rebuilt background toggle still shows the board that is on.
        ImageView background = (ImageView) view(R.id.marker_back_color);
        assertEquals(R.drawable.marker_back_color_on,
                shadowOf(background.getDrawable()).getCreatedFromResId());

        // The rebuilt buttons work and the new stroke (picture column 512) joins the first.
        click(R.id.marker_pen_second);
        View v = view(R.id.MarkerView);
        float sx = v.getWidth() / 1024f, sy = v.getHeight() / 768f;
        stroke(512 * sx, 100 * sy, 512 * sx, 200 * sy, 512 * sx, 300 * sy);
        screenWhere(at(512, 250, GREEN).and(at(300, 384, RED)));
    }

    /** Close finishes the screen. */
    @Test
    public void closeFinishes() {
        goLive();
        open(markerButton());
        click(R.id.marker_mode_off);
        assertTrue(marker.get().isFinishing());
    }

    // ---- rules and error paths ----

    /** The size setting WXGA (settings screen, before going live): a 1280x800 picture. */
    @Test
    public void wxgaSettingGives1280x800() throws Exception {
        projector.rasterWidth = 1280;
        projector.rasterHeight = 800;
        main.get().findViewById(R.id.setting_button).performClick();
        ActivityController<WMSettingActivity> settings = Robolectric.buildActivity(
                WMSettingActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ((ListPreference) settings.get().findPreference("wide_key")).setValue("WXGA");
        settings.pause().stop().destroy();
        goLive();
        open(pictureIntent(jpeg(640, 360, BLUE)));
        // 640x360 in 1280x800: 1280x720 at top 40.
        BufferedImage shown = screenWhere(at(640, 400, BLUE).and(at(640, 20, BLACK)).and(at(640, 780, BLACK)));
        assertEquals(1280, shown.getWidth());
        assertEquals(800, shown.getHeight());
    }

    /** A file that is no picture: toast errorCode0_3, a black picture is sent, file deleted. */
    @Test
    public void unreadablePictureToasts() throws Exception {
        goLive();
        open(pictureIntent("not a picture".getBytes()));
        assertTrue(Host.waitUntil(() -> Host.app().getString(R.string.errorCode0_3).equals(latestToast()), 5000));
        screenWhere(at(512, 384, BLACK));
        assertFalse(new File(Host.app().getFilesDir(), "marker_bitmap.dat").exists());
    }

    /** Not live: no pointer mode; on a chalkboard the background toggle keeps the board. */
    @Test
    public void noPointerModeWhenNotLiveAndBoardStaysWithoutPicture() {
        open(markerButton());
        longClick(R.id.marker_display);
        assertFalse(view(R.id.marker_display).isSelected());
        goLive();
        click(R.id.marker_back_color);
        screenWhere(at(512, 384, CHALKBOARD));
    }
}
