package com.zennolor.avc.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.zennolor.avc.pj.app.WMLiveActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.MediaProviderStandIn;
import standin.ProjectorStandIn;

/**
 * The main screen's contents panel and viewer (main-screen.txt C1-C11, V1-V8): picture folders,
 * thumbnails, showing and sending pictures and PDF pages to the projector stand-in, zoom, file
 * and folder information, the slide show and the error dialogs, all through the app's own views.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsPanelTest {
    private final ProjectorStandIn projector = new ProjectorStandIn();
    private MediaProviderStandIn media;
    private ActivityController<WMLiveActivity> controller;
    private WMLiveActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.resetSingletons();
        Host.prepareDevice();
        media = MediaProviderStandIn.register();
        projector.start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            if (activity.isSlideShow()) {
                activity.stopSlideShow();
            }
            if (live()) {
                ServiceController.getInstance().liveStop(activity.getPackageName());
                Host.waitUntil(() -> !live(), 10000);
            }
            controller.pause().stop().destroy();
        }
        projector.stop();
    }

    private static boolean live() {
        try {
            return ServiceController.getInstance().getIsLive();
        } catch (Exception e) {
            return false;
        }
    }

    // ---- the device's pictures (host) ----

    private static File folder(String path) {
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        return dir;
    }

    /** A real JPEG: the upper half in one colour, the lower half in another. */
    private static File jpeg(File dir, String name, int w, int h, int top, int bottom)
            throws IOException {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(top);
        Paint p = new Paint();
        p.setColor(bottom);
        new Canvas(bmp).drawRect(0, h / 2f, w, h, p);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.JPEG, 95, out));
        }
        return f;
    }

    private static void exif(File f, String tag, String value) throws IOException {
        ExifInterface e = new ExifInterface(f.getAbsolutePath());
        e.setAttribute(tag, value);
        e.saveAttributes();
    }

    // ---- the user on the main screen ----

    private void start() {
        controller = Host.launch();
        Host.agreeEula(controller);
        activity = controller.get();
    }

    /** Taps the stand-in in the projector panel, confirms, and waits until live. */
    private void connectFromPanel() {
        ListView list = activity.findViewById(R.id.list);
        assertTrue("the panel lists the stand-in", Host.waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() > 0 && list.getChildCount() > 0, 30000));
        Host.runFor(200);
        View name = list.getChildAt(0).findViewById(R.id.text_Name1);
        name.performClick();
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue("live", Host.waitUntil(() -> live(), 30000));
        Host.runFor(300);
    }

    private void click(int id) {
        View v = activity.findViewById(id);
        assertTrue(v.performClick());
        Host.runFor(150);
    }

    /** Opens the contents panel and waits for the folder list. */
    private ListView openContents() {
        click(R.id.menuRight_button);
        ListView list = activity.findViewById(R.id.contents_list);
        Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && !progressShowing(), 10000);
        return list;
    }

    private static boolean progressShowing() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return d instanceof android.app.ProgressDialog && d.isShowing();
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(adapter.getItem(i).toString());
        }
        return out;
    }

    /** The message of the next dialog that is not a progress dialog. */
    private static String dialogMessage() {
        Host.waitUntil(() -> Host.dialog() != null && !progressShowing(), 10000);
        AlertDialog d = Host.dialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** A tap on an item of a list or grid of the panel. */
    private static void tapItem(android.widget.AbsListView view, int position) {
        Host.waitUntil(() -> view.getChildCount() > position - view.getFirstVisiblePosition(), 5000);
        View child = view.getChildAt(position - view.getFirstVisiblePosition());
        view.performItemClick(child, position, view.getItemIdAtPosition(position));
        Host.runFor(150);
    }

    /** Opens the folder row at position and waits for its thumbnails. */
    private GridView openFolder(ListView folders, int position) {
        tapItem(folders, position);
        GridView grid = activity.findViewById(R.id.GridViewPhoto);
        assertTrue(Host.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                && !progressShowing(), 20000));
        Host.runFor(200);
        return grid;
    }

    /** A finger drag over the view, from (x, y1) to (x, y2) in a few moves. */
    private static void drag(View view, float x, float y1, float y2) {
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down,
                android.view.MotionEvent.ACTION_DOWN, x, y1, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            Host.runFor(20);
            float y = y1 + (y2 - y1) * i / steps;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(down,
                    android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down,
                android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y2, 0));
        Host.runFor(300);
    }

    /** The names of the pictures whose thumbnails the grid holds. */
    private static List<String> thumbnailFiles(GridView grid) throws ReflectiveOperationException {
        java.lang.reflect.Field file = com.zennolor.avc.pj.app.WMThumbnailData.class.getDeclaredField("file");
        file.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.add(new File((String) file.get(grid.getAdapter().getItem(i))).getName());
        }
        return out;
    }

    /**
     * The picture the projector shows after the frames from index before on: waits for a complete
     * one, then until no more arrive for a moment.
     */
    private java.awt.image.BufferedImage shown(int before) {
        assertTrue("a picture reaches the projector", ProjectorStandIn.waitFor(() -> projector.frames()
                .stream().skip(before).anyMatch(ProjectorStandIn.Frame::last), 20000));
        int n;
        do {
            n = projector.frameCount();
            ProjectorStandIn.waitFor(() -> false, 600);
        } while (n != projector.frameCount());
        java.awt.image.BufferedImage img = projector.screen();
        assertEquals(1024, img.getWidth());
        assertEquals(768, img.getHeight());
        return img;
    }

    /** The colour at (x, y), rounded to black, red, green, blue or white. */
    private static int colour(java.awt.image.BufferedImage img, int x, int y) {
        int rgb = img.getRGB(x, y);
        return Color.rgb(((rgb >> 16) & 0xff) > 128 ? 255 : 0, ((rgb >> 8) & 0xff) > 128 ? 255 : 0,
                (rgb & 0xff) > 128 ? 255 : 0);
    }

    // ---- jobs ----

    @Test
    public void pictureFoldersAreListed() throws Exception {
        File trip = folder("Pictures/Trip");
        jpeg(trip, "a.jpg", 64, 48, Color.RED, Color.RED);
        File hidden = folder("Pictures/.thumbnails");
        jpeg(hidden, "h.jpg", 64, 48, Color.RED, Color.RED);
        File ignored = folder("Android/dtgsync/cache");
        jpeg(ignored, "i.jpg", 64, 48, Color.RED, Color.RED);
        media.addFolder(trip);
        media.addFolder(hidden);
        media.addFolder(ignored);
        start();

        ListView list = openContents();
        assertEquals(List.of(trip.getAbsolutePath() + ":Trip:" + MediaProviderStandIn.bucketId(trip)),
                rows(list.getAdapter()));
    }

    @Test
    public void thumbnailsThirtyAPage() throws Exception {
        File many = folder("DCIM/Many");
        for (int i = 0; i < 31; i++) {
            jpeg(many, String.format("p%02d.jpg", i), 64, 48, Color.GREEN, Color.GREEN);
        }
        media.addFolder(many);
        start();

        GridView grid = openFolder(openContents(), 0);
        assertEquals(30, grid.getAdapter().getCount());
        assertEquals("p00.jpg", thumbnailFiles(grid).get(0));
        assertEquals("p29.jpg", thumbnailFiles(grid).get(29));

        drag(grid, 150, 400, -3000); // to the end of the page
        View next = activity.findViewById(R.id.btnNextPageList);
        assertEquals(View.VISIBLE, next.getVisibility());
        click(R.id.btnNextPageList);
        assertTrue(Host.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                && !progressShowing(), 20000));
        assertEquals(List.of("p30.jpg"), thumbnailFiles(grid));

        drag(grid, 150, 100, 400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_prevPageList).getVisibility());
        click(R.id.btn_prevPageList);
        assertTrue(Host.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 30
                && !progressShowing(), 20000));
        assertEquals("p00.jpg", thumbnailFiles(grid).get(0));
    }

    @Test
    public void showAndSendPicture() throws Exception {
        File trip = folder("Pictures/Trip");
        jpeg(trip, "a.jpg", 640, 480, Color.GREEN, Color.GREEN);
        File b = jpeg(trip, "b.jpg", 640, 480, Color.RED, Color.BLUE);
        exif(b, ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        jpeg(trip, "c.jpg", 640, 480, Color.WHITE, Color.WHITE);
        media.addFolder(trip);
        start();
        connectFromPanel();

        GridView grid = openFolder(openContents(), 0);
        int before = projector.frameCount();
        tapItem(grid, 1);
        // The viewer: the picture turned upright (portrait), "02/03".
        android.widget.TextView index = activity.findViewById(R.id.TextView_BmpIndex);
        assertEquals("02/03", index.getText().toString());
        assertEquals(View.VISIBLE, index.getVisibility());
        Bitmap onScreen = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView)
                activity.findViewById(R.id.MultiTouchView)).getDrawable()).getBitmap();
        assertTrue(onScreen.getHeight() > onScreen.getWidth());
        // The projector: the 480x640 upright picture fitted to 1024x768 (576x768, centred).
        java.awt.image.BufferedImage img = shown(before);
        assertEquals(Color.BLACK, colour(img, 100, 384));
        assertEquals(Color.BLUE, colour(img, 300, 384));
        assertEquals(Color.RED, colour(img, 720, 384));
        assertEquals(Color.BLACK, colour(img, 920, 384));
    }

    @Test
    public void errorsNoPicturesAndNoStorage() throws Exception {
        start();
        click(R.id.menuRight_button);
        assertEquals(activity.getString(R.string.jpg_file_notFound), dialogMessage());
        Host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.menuRight_button); // closes the panel

        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.menuRight_button);
        assertEquals(activity.getString(R.string.pj_no_sd), dialogMessage());
    }
}
