/*
 * Robolectric tests that drive WMLiveActivity's contents panel and picture viewer only through its
 * views, touch events and keys, then check what reaches a ProjectorStandIn and what the dialogs,
 * toasts and labels say. setUp resets the Host singletons, registers a MediaProviderStandIn, sets
 * the device's task list and starts the projector. Each test then writes real JPEG or PDF files
 * under external storage, adds the folders to the media provider, launches the activity with
 * start() and, when it needs the projector, goes live with connectFromPanel(). Before each action
 * a test saves projector.frameCount(), so that shown(before) judges only the frames that this
 * action sent. tearDown ends any live session before it destroys the activity, and then stops the
 * projector.
 */
package com.zennolor.avc.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.zennolor.avc.pj.app.WMLiveActivity;
import com.zennolor.avc.pj.app.WMThumbnailData;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.MediaProviderStandIn;
import standin.ProjectorStandIn;

/**
 * The main screen's contents panel and viewer (main-screen.txt C1-C11, V1-V8): picture folders,
 * thumbnails, pictures and PDF pages shown and sent to the projector stand-in, previous/next,
 * zoom, file and folder information, the slide show and the error dialogs, all through the app's
 * own views.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsPanelTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own projector: it is
     * started in setUp and stopped in tearDown.
     */
    private final ProjectorStandIn projector = new ProjectorStandIn();
    private MediaProviderStandIn media;
    /**
     * Stays null if setUp or a test fails before start(), and tearDown then skips the activity's
     * shutdown.
     */
    private ActivityController<WMLiveActivity> controller;
    private WMLiveActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before any other step, so the device, the media provider and the activity never see
        // singleton state left by an earlier test.
        Host.resetSingletons();
        Host.prepareDevice();
        media = MediaProviderStandIn.register();
        // The device's task list: this app's task, the main screen on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(Host.app(), WMLiveActivity.class);
        // setTasks replaces the whole task list, so the app sees exactly one task.
        shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(List.of(task));
        // Started before start() launches the activity, because connectFromPanel needs the
        // projector to be listed in the panel.
        projector.start();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // A live session is stopped through the service while the activity still exists, and
            // the wait allows up to 10 s for it to end before the activity is paused, stopped and
            // destroyed.
            if (live()) {
                ServiceController.getInstance().liveStop(activity.getPackageName());
                Host.waitUntil(() -> !live(), 10000);
            }
            controller.pause().stop().destroy();
        }
        projector.stop();
    }

    /**
     * Any exception from ServiceController counts as not live, so tearDown and the wait in
     * connectFromPanel never fail here.
     */
    private static boolean live() {
        try {
            return ServiceController.getInstance().getIsLive();
        } catch (Exception e) {
            return false;
        }
    }

    // ---- the device's files (host) ----

    private static File folder(String path) {
        // The assert accepts a directory that already exists, so the PDF tests can both call
        // folder("Documents") without failing.
        File dir = new File(Environment.getExternalStorageDirectory(), path);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        return dir;
    }

    /** A real JPEG in one colour, with a rectangle (l, t, r, b) in another (or none). */
    private static File jpeg(File dir, String name, int w, int h, int colour, int inner,
            int l, int t, int r, int b) throws IOException {
        // Each call makes a new w x h ARGB bitmap, fills it with colour and draws the inner
        // rectangle; with l = t = r = b = 0 the rectangle is empty and nothing is drawn.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(colour);
        Paint p = new Paint();
        p.setColor(inner);
        new Canvas(bmp).drawRect(l, t, r, b, p);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // At quality 95 the flat colours come back close to their values, so colour()'s
            // threshold of 128 still maps each one to the same pure colour.
            assertTrue(bmp.compress(Bitmap.CompressFormat.JPEG, 95, out));
        }
        return f;
    }

    private static File jpeg(File dir, String name, int w, int h, int colour) throws IOException {
        // Passes the same colour as inner together with an empty rectangle, so the picture has a
        // single colour.
        return jpeg(dir, name, w, h, colour, colour, 0, 0, 0, 0);
    }

    private static void exif(File f, String tag, String value) throws IOException {
        // Each call reads the file, sets one tag and rewrites the file, so the two calls in
        // fileInformation both take effect.
        ExifInterface e = new ExifInterface(f.getAbsolutePath());
        e.setAttribute(tag, value);
        e.saveAttributes();
    }

    /** A folder of pictures in the media store: one solid 640x480 JPEG per colour. */
    private File pictures(String path, int... colours) throws IOException {
        File dir = folder(path);
        for (int i = 0; i < colours.length; i++) {
            // File names follow the index: three colours give a.jpg, b.jpg and c.jpg, so the
            // listing order matches the colour order.
            jpeg(dir, (char) ('a' + i) + ".jpg", 640, 480, colours[i]);
        }
        // All the files are written before the folder is handed to the media provider.
        media.addFolder(dir);
        return dir;
    }

    /** A PDF of 400x300 pt pages, each filled with its colour, with a white band at the bottom. */
    private static File pdf(File dir, String name, String userPassword, java.awt.Color... pages)
            throws IOException {
        File f = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            for (java.awt.Color c : pages) {
                // 400x300 pt has the same 4:3 shape as the 1024x768 projector screen, so a fitted
                // page fills the screen at a scale of 2.56.
                PDPage page = new PDPage(new PDRectangle(400, 300));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.setNonStrokingColor(c);
                    cs.addRect(0, 75, 400, 225); // PDF y runs upwards: the lower 75 pt stay white
                    cs.fill();
                }
            }
            if (userPassword != null) {
                // With a user password the saved file is encrypted and cannot be opened without
                // it; the owner password is fixed and the default AccessPermission is used.
                doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
            }
            doc.save(f);
        }
        return f;
    }

    /** The system's document picker's side: serves picked files by name (content://.../name). */
    public static class PickedDocuments extends ContentProvider {
        /**
         * Tests set dir before they register the provider with Robolectric.setupContentProvider;
         * dir is static, so it is shared by every instance of the provider.
         */
        static final String AUTHORITY = "com.android.externalstorage.documents.test";
        static File dir;

        static Uri uri(File f) {
            // query and openFile use only the last path segment, so a uri stands for the file of
            // that name in dir, whatever the rest of its path.
            return Uri.parse("content://" + AUTHORITY + "/document/" + f.getName());
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores projection, selection and order, and always returns one row holding the
            // file's name and its length in bytes.
            File f = new File(dir, uri.getLastPathSegment());
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {f.getName(), f.length()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Reports application/pdf for every uri, including the text file used in
         * pdfEncryptedOrNotPdfShowsErrors.
         */
        @Override public String getType(Uri uri) { return "application/pdf"; }
        /**
         * Insert, delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The user picks the file in the document picker the app opened. */
    private void pick(File document) {
        ShadowActivity shadow = shadowOf(activity);
        // Waits up to 10 s for the app to start an activity for a result, then checks that it
        // asked for an OPEN_DOCUMENT of type application/pdf.
        assertTrue("the picker opens",
                Host.waitUntil(() -> shadow.peekNextStartedActivityForResult() != null, 10000));
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("application/pdf", picker.intent.getType());
        // Hands the activity a RESULT_OK whose data is the provider uri of the picked file, then
        // lets the app run for 300 ms to handle it.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(PickedDocuments.uri(document)));
        Host.runFor(300);
    }

    // ---- the user on the main screen ----

    private void start() {
        controller = Host.launch();
        // The EULA is agreed before the activity is stored, so every test works on a main screen
        // that is past the EULA.
        Host.agreeEula(controller);
        activity = controller.get();
    }

    /** Taps the stand-in in the projector panel, confirms, and waits until live. */
    private void connectFromPanel() {
        ListView list = activity.findViewById(R.id.list);
        // Waits for child views as well as adapter rows, because getChildAt(0) below is null until
        // the list has been laid out.
        assertTrue("the panel lists the stand-in", Host.waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() > 0 && list.getChildCount() > 0, 30000));
        Host.runFor(200);
        list.getChildAt(0).findViewById(R.id.text_Name1).performClick();
        // The tap opens a confirmation dialog, and its positive button starts the connection;
        // live() is then polled for up to 30 s.
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue("live", Host.waitUntil(ContentsPanelTest::live, 30000));
        // What the main screen sends on going live reaches the projector before the next step.
        shown(0);
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so the assert also checks that
        // the button is wired up.
        assertTrue(activity.findViewById(id).performClick());
        Host.runFor(150);
    }

    /** A finger tap (down, up) on a view, which also gives it the focus as touch mode does. */
    private static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events carry the same down time t and are at (5, 5) in the view's own coordinates;
        // the up comes 50 ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        Host.runFor(150);
    }

    private static boolean progressShowing() {
        // Looks only at the latest dialog, so a progress dialog covered by a newer dialog does not
        // count.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ProgressDialog && d.isShowing();
    }

    /** Opens the contents panel and waits for the folder list. */
    private ListView openContents() {
        // The same button also closes the panel, as errorsNoPicturesAndNoStorage shows, so this
        // must only be called while the panel is closed.
        click(R.id.menuRight_button);
        return folderList();
    }

    private ListView folderList() {
        ListView list = activity.findViewById(R.id.contents_list);
        // Fails the test if the list is still empty, or a progress dialog is still showing, after
        // 15 s.
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && !progressShowing(), 15000));
        return list;
    }

    private static List<String> rows(ListAdapter adapter) {
        List<String> out = new ArrayList<>();
        // A null adapter gives an empty list; each row is the item's toString(), for example
        // "path:Trip:bucketId" for a picture folder.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(adapter.getItem(i).toString());
        }
        return out;
    }

    /** A tap on an item of a list or grid of the panel. */
    private static void tapItem(AbsListView view, int position) {
        // Children are indexed from the first visible position, so the item must be on screen; the
        // wait lets the list lay it out first.
        assertTrue(Host.waitUntil(() -> view.getChildCount() > position - view.getFirstVisiblePosition(), 5000));
        View child = view.getChildAt(position - view.getFirstVisiblePosition());
        view.performItemClick(child, position, view.getItemIdAtPosition(position));
        Host.runFor(150);
    }

    /** Taps the row at position and waits for the thumbnails (of pictures or PDF pages). */
    private GridView openThumbnails(ListView list, int position) {
        tapItem(list, position);
        GridView grid = activity.findViewById(R.id.GridViewPhoto);
        // Waits only for a first thumbnail; callers that need every page wait for the full count
        // themselves.
        assertTrue(Host.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                && !progressShowing(), 20000));
        Host.runFor(200);
        return grid;
    }

    /** Opens the first picture folder and the picture at position in the viewer. */
    private void openPicture(int position) {
        GridView grid = openThumbnails(openContents(), 0);
        tapItem(grid, position);
    }

    private static MotionEvent event(long down, long time, int action, float x, float y) {
        // A one-pointer event whose event time is down + time, so a gesture's events stay in order
        // on a single clock.
        return MotionEvent.obtain(down, down + time, action, x, y, 0);
    }

    /** Two fingers: pointer 0 at (x0, y), pointer 1 at (x1, y). */
    private static MotionEvent event2(long down, long time, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = {x0, x1};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two finger pointers with ids 0 and 1 at the same y; the x and y precision are 1 and the
        // other fields are 0.
        return MotionEvent.obtain(down, down + time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A finger drag over the view, from (x, y1) to (x, y2) in a few moves. */
    private static void drag(View view, float x, float y1, float y2) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, 0, MotionEvent.ACTION_DOWN, x, y1));
        // Ten moves 20 ms apart, each one tenth further: drag(grid, 150, 400, -3000) moves by 340
        // px at a time and ends at y = -3000.
        for (int i = 1; i <= 10; i++) {
            Host.runFor(20);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y2, 0));
        Host.runFor(300);
    }

    private View viewer() {
        return activity.findViewById(R.id.MultiTouchView);
    }

    /** A quick horizontal swipe over the picture, from x1 to x2. */
    private void swipe(float x1, float x2) {
        View v = viewer();
        long down = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(event(down, 0, MotionEvent.ACTION_DOWN, x1, y));
        // The whole swipe takes 100 ms at mid-height; swipe(250, 50), right to left, goes to the
        // next picture and swipe(50, 250) to the previous one, as the tests check.
        v.dispatchTouchEvent(event(down, 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y));
        v.dispatchTouchEvent(event(down, 100, MotionEvent.ACTION_UP, x2, y));
        Host.runFor(150);
    }

    /** A long press on the picture: the floating controller appears. */
    private void showController() {
        View v = viewer();
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(down, 0, MotionEvent.ACTION_DOWN, 40, 40));
        // Holding for 800 ms is longer than Android's default long-press timeout, so the press
        // counts as a long press and not as a tap.
        Host.runFor(800);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 40, 40, 0));
        Host.runFor(150);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_controller).getVisibility());
    }

    /** Two quick taps on the picture, dx px right of its centre. */
    private void doubleTap(int dx) {
        View v = viewer();
        float x = v.getWidth() / 2f + dx;
        float y = v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(down, 0, MotionEvent.ACTION_DOWN, x, y));
        v.dispatchTouchEvent(event(down, 50, MotionEvent.ACTION_UP, x, y));
        // The second down comes 150 ms after the first and 100 ms after the first up, within
        // Android's default double-tap timeout.
        v.dispatchTouchEvent(event(down + 150, 0, MotionEvent.ACTION_DOWN, x, y));
        v.dispatchTouchEvent(event(down + 150, 50, MotionEvent.ACTION_UP, x, y));
        Host.runFor(150);
    }

    /**
     * Two fingers on the picture, 100 px apart around its centre, spread to 150 px: pointer 0
     * moves 25 px left, pointer 1 25 px right.
     */
    private void pinchOut() {
        View v = viewer();
        float cx = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(event(down, 0, MotionEvent.ACTION_DOWN, cx - 50, y));
        // The pointer index 1 is shifted by 8 (ACTION_POINTER_INDEX_SHIFT) into the action, so
        // this event means that pointer 1 went down.
        v.dispatchTouchEvent(event2(down, 20, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), cx - 50, cx + 50, y));
        // The distance between the fingers grows from 100 px to 150 px, a factor of 1.5, and their
        // midpoint stays at cx.
        v.dispatchTouchEvent(event2(down, 60, MotionEvent.ACTION_MOVE, cx - 75, cx + 75, y));
        v.dispatchTouchEvent(event2(down, 100, MotionEvent.ACTION_POINTER_UP | (1 << 8), cx - 75, cx + 75, y));
        v.dispatchTouchEvent(event(down, 120, MotionEvent.ACTION_UP, cx - 75, y));
        Host.runFor(150);
    }

    /** The viewer's index label ("n/m"), or "" while it is hidden. */
    private String indexLabel() {
        TextView index = activity.findViewById(R.id.TextView_BmpIndex);
        // Any visibility other than VISIBLE, INVISIBLE or GONE alike, gives "", so a hidden label
        // never matches an "n/m" check.
        return index.getVisibility() == View.VISIBLE ? index.getText().toString() : "";
    }

    // ---- what the projector shows, what dialogs say ----

    /**
     * The projector's screen once the pictures sent after frame index before have arrived: waits
     * for a complete one, then until no more arrive for a moment.
     */
    private BufferedImage shown(int before) {
        // before must be the frame count saved before the action; waiting for a frame marked last
        // at or after that index keeps older frames from satisfying the check.
        assertTrue("a picture reaches the projector", Host.waitUntil(() -> projector.frames()
                .stream().skip(before).anyMatch(ProjectorStandIn.Frame::last), 20000));
        int n;
        // Samples the count again after each 600 ms until it stops changing, so a picture that
        // arrives in several frames is complete before the screen is read.
        do {
            n = projector.frameCount();
            Host.runFor(600);
        } while (n != projector.frameCount());
        // Every frame since before must have been decoded by the projector, not only the last one.
        assertTrue(projector.frames().stream().skip(before).allMatch(ProjectorStandIn.Frame::decoded));
        BufferedImage img = projector.screen();
        assertEquals(1024, img.getWidth());
        assertEquals(768, img.getHeight());
        return img;
    }

    /** The colour at (x, y), rounded to black, white or a pure primary colour. */
    private static int colour(BufferedImage img, int x, int y) {
        int rgb = img.getRGB(x, y);
        // Each channel above 128 becomes 255 and any other becomes 0; JPEG red such as (252, 3, 1)
        // gives Color.RED, and the alpha of Color.rgb is 255, so the result equals Color
        // constants.
        return Color.rgb(((rgb >> 16) & 0xff) > 128 ? 255 : 0, ((rgb >> 8) & 0xff) > 128 ? 255 : 0,
                (rgb & 0xff) > 128 ? 255 : 0);
    }

    private int centreColour(int before) {
        // (512, 384) is the middle of the 1024x768 screen.
        return colour(shown(before), 512, 384);
    }

    /** The first and the last column of the middle row that are blue. */
    private static int[] blueSpan(BufferedImage img) {
        // Both stay -1 when the row has no blue; blue columns with gaps between them still give
        // one span.
        int first = -1;
        int last = -1;
        for (int x = 0; x < img.getWidth(); x++) {
            if (colour(img, x, 384) == Color.BLUE) {
                last = x;
                if (first < 0) {
                    first = x;
                }
            }
        }
        return new int[] {first, last};
    }

    /** The message of the dialog on top once it is not a progress dialog. */
    private static String dialogMessage() {
        // The result of the wait is ignored: if no dialog appears within 10 s, null is returned
        // and the caller's assertEquals fails.
        Host.waitUntil(() -> Host.dialog() != null && !progressShowing(), 10000);
        AlertDialog d = Host.dialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** True when a dialog with this message has been shown. */
    private static boolean shownDialog(String message) {
        // Looks at every dialog shown so far, so a message still counts after its dialog has been
        // dismissed or covered.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /** The rows of the information dialog on top (title, then "label\n  value" rows). */
    private static List<String> infoRows() {
        AlertDialog d = Host.dialog();
        ListView list = d.findViewById(R.id.infolist);
        List<String> out = new ArrayList<>();
        // String.valueOf turns a missing title into "null", so the comparison fails instead of
        // throwing.
        out.add(String.valueOf(shadowOf(d).getTitle()));
        out.addAll(rows(list.getAdapter()));
        return out;
    }

    private String row(int label, Object value) {
        // For example row(R.string.Info_Width, 640) gives the label text, a line break, two spaces
        // and 640.
        return activity.getString(label) + "\n  " + value;
    }

    // ---- jobs ----

    @Test
    public void pictureFoldersAreListed() throws Exception {
        File trip = pictures("Pictures/Trip", Color.RED);
        // Neither the .thumbnails folder nor the folder under Android/dtgsync/cache may be listed,
        // even though both hold a picture in the media provider.
        pictures("Pictures/.thumbnails", Color.RED);
        pictures("Android/dtgsync/cache", Color.RED);
        start();

        ListView list = openContents();
        // A row is the folder's path, its name and its bucket id, joined by colons.
        assertEquals(List.of(trip.getAbsolutePath() + ":Trip:" + MediaProviderStandIn.bucketId(trip)),
                rows(list.getAdapter()));
    }

    /** The names of the pictures whose thumbnails the grid holds. */
    private static List<String> thumbnailFiles(GridView grid) throws ReflectiveOperationException {
        // Reads the private file field of each grid item by reflection; this requires every
        // adapter item to be a WMThumbnailData.
        Field file = WMThumbnailData.class.getDeclaredField("file");
        file.setAccessible(true);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.add(new File((String) file.get(grid.getAdapter().getItem(i))).getName());
        }
        return out;
    }

    @Test
    public void thumbnailsThirtyAPage() throws Exception {
        File many = folder("DCIM/Many");
        // %02d gives names p00.jpg to p30.jpg, so sorting by name and by index give the same
        // order.
        for (int i = 0; i < 31; i++) {
            jpeg(many, String.format("p%02d.jpg", i), 64, 48, Color.GREEN);
        }
        media.addFolder(many);
        start();

        GridView grid = openThumbnails(openContents(), 0);
        // 31 pictures give a first page of 30 and a second page holding only p30.jpg.
        assertEquals(30, grid.getAdapter().getCount());
        assertEquals("p00.jpg", thumbnailFiles(grid).get(0));
        assertEquals("p29.jpg", thumbnailFiles(grid).get(29));

        // Moving up by 3400 px goes past the bottom of a 30-thumbnail page, where the next-page
        // button shows.
        drag(grid, 150, 400, -3000); // to the end of the page
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNextPageList).getVisibility());
        click(R.id.btnNextPageList);
        assertTrue(Host.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                && !progressShowing(), 20000));
        assertEquals(List.of("p30.jpg"), thumbnailFiles(grid));

        // A short downward drag back at the top of the single-item page brings up the
        // previous-page button.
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
        jpeg(trip, "a.jpg", 640, 480, Color.GREEN);
        // Stored 640x480, red above blue, turned 90 degrees clockwise when shown.
        File b = jpeg(trip, "b.jpg", 640, 480, Color.RED, Color.BLUE, 0, 240, 640, 480);
        exif(b, ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        jpeg(trip, "c.jpg", 640, 480, Color.WHITE);
        media.addFolder(trip);
        start();
        connectFromPanel();

        GridView grid = openThumbnails(openContents(), 0);
        // Counted after the grid opens and before the tap, so only the frames for b.jpg are
        // judged.
        int before = projector.frameCount();
        tapItem(grid, 1);
        // The viewer: the picture upright (portrait), "02/03".
        assertEquals("02/03", indexLabel());
        Bitmap onScreen = ((BitmapDrawable) ((ImageView) viewer()).getDrawable()).getBitmap();
        // A portrait bitmap shows that the 640x480 stored picture was turned by its EXIF
        // orientation.
        assertTrue(onScreen.getHeight() > onScreen.getWidth());
        // The projector: the upright 480x640 picture fitted to 1024x768 (576x768, centred).
        BufferedImage img = shown(before);
        // 480x640 fitted to a height of 768 is scaled by 1.2, giving 576 columns from 224 to 799.
        // The bottom, blue, half turns to the left (224 to 511) and the red half to the right (512
        // to 799), with black at 100 and 920.
        assertEquals(Color.BLACK, colour(img, 100, 384));
        assertEquals(Color.BLUE, colour(img, 300, 384));
        assertEquals(Color.RED, colour(img, 720, 384));
        assertEquals(Color.BLACK, colour(img, 920, 384));
    }

    @Test
    public void previousAndNextSendEachPicture() throws Exception {
        pictures("Pictures/Trip", Color.GREEN, Color.RED, Color.BLUE);
        start();
        connectFromPanel();
        int before = projector.frameCount();
        openPicture(0);
        assertEquals("01/03", indexLabel());
        assertEquals(Color.GREEN, centreColour(before));

        showController();
        before = projector.frameCount();
        // button_right moves to the next picture; at 03/03 it is disabled, and at 01/03
        // button_left is.
        click(R.id.button_right);
        assertEquals("02/03", indexLabel());
        assertEquals(Color.RED, centreColour(before));

        before = projector.frameCount();
        swipe(250, 50);
        assertEquals("03/03", indexLabel());
        assertEquals(Color.BLUE, centreColour(before));
        assertFalse(activity.findViewById(R.id.button_right).isEnabled());

        before = projector.frameCount();
        swipe(50, 250);
        assertEquals("02/03", indexLabel());
        assertEquals(Color.RED, centreColour(before));

        before = projector.frameCount();
        click(R.id.button_left);
        assertEquals("01/03", indexLabel());
        assertEquals(Color.GREEN, centreColour(before));
        assertFalse(activity.findViewById(R.id.button_left).isEnabled());
    }

    /**
     * The blue columns of the screen when the picture of zoomPicture is zoomed by z around column
     * cx of the picture: the region 640/z wide centred at cx, fitted to 1024 columns.
     */
    private static int[] expectedBlue(double z, double cx) {
        // Example with z = 1.4 and cx = 320: left = 91.43 and scale = 2.24, so blue spans 153 to
        // 870. At z = 1.0 the scale is 1.6 and blue spans 256 to 768; the bounds are clamped to
        // the 0 to 1023 screen.
        double left = cx - 320 / z;
        double scale = 1024 / (640 / z);
        return new int[] {(int) Math.max(0, (160 - left) * scale),
                (int) Math.min(1023, (480 - left) * scale)};
    }

    private void assertBlue(int[] expected, int before) {
        int[] span = blueSpan(shown(before));
        // Allows 6 px either way at each end, for rounding in the app's scaling and for JPEG
        // edges.
        assertEquals(expected[0], span[0], 6);
        assertEquals(expected[1], span[1], 6);
    }

    @Test
    public void zoomSendsTheVisibleRegion() throws Exception {
        // Red, with the middle half (160..480 x 120..360) blue.
        File dir = folder("Pictures/Zoom");
        jpeg(dir, "z.jpg", 640, 480, Color.RED, Color.BLUE, 160, 120, 480, 360);
        media.addFolder(dir);
        start();
        connectFromPanel();
        int before = projector.frameCount();
        openPicture(0);
        assertBlue(expectedBlue(1.0, 320), before);

        showController();
        click(R.id.button_zoomup);
        click(R.id.button_zoomup);
        // The count is taken once the whole x1.4 picture of the second zoom-up has arrived.
        int zoomedUp = expectedBlue(1.4, 320)[0];
        // Succeeds only when the newest frame is the last one of a picture and its screen's blue
        // starts within 6 px of 153, the x1.4 left edge.
        assertTrue(Host.waitUntil(() -> {
            List<ProjectorStandIn.Frame> frames = projector.frames();
            return frames.get(frames.size() - 1).last()
                    && Math.abs(blueSpan(projector.screen())[0] - zoomedUp) <= 6;
        }, 20000));
        before = projector.frameCount();
        click(R.id.button_zoomdown);
        // Steps of 0.2: 1.0, then 1.2, then 1.4, then back down to 1.2.
        assertBlue(expectedBlue(1.2, 320), before);

        // Spread 100 -> 150 px: zoom x1.5; the first finger's 25 px move pans the region.
        before = projector.frameCount();
        pinchOut();
        // 1.2 x 1.5 = 1.8; the region's centre moves from 320 to 345.
        assertBlue(expectedBlue(1.8, 345), before);

        before = projector.frameCount();
        doubleTap(0); // zoomed -> 1.0
        assertBlue(expectedBlue(1.0, 320), before);
        before = projector.frameCount();
        doubleTap(10); // 1.0 -> 2.0, moved towards the tap by twice its offset
        assertBlue(expectedBlue(2.0, 340), before);

        View zoomUp = activity.findViewById(R.id.button_zoomup);
        int clicks = 0;
        while (zoomUp.isEnabled() && clicks < 30) {
            click(R.id.button_zoomup);
            clicks++;
        }
        assertEquals(15, clicks); // 2.0 to 5.0 in steps of 0.2
        assertTrue(activity.findViewById(R.id.button_zoomdown).isEnabled());
    }

    @Test
    public void fileInformation() throws Exception {
        File dir = folder("Pictures/Info");
        File b = jpeg(dir, "b.jpg", 640, 480, Color.RED);
        exif(b, ExifInterface.TAG_DATETIME, "2021:03:04 15:06:07");
        exif(b, ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        File c = jpeg(dir, "c.jpg", 320, 200, Color.BLUE);
        // c.jpg has no EXIF date, so its time comes from the file's modification time, which is
        // set in the device's zone to match the local time shown.
        assertTrue(c.setLastModified(LocalDateTime.of(2020, 1, 2, 3, 4, 5)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        media.addFolder(dir);
        start();
        openPicture(0);

        // A tap on the index label opens the information dialog of the current picture.
        click(R.id.TextView_BmpIndex);
        String path = dir.getAbsolutePath() + "/";
        assertEquals(List.of(activity.getString(R.string.Info_Title),
                row(R.string.Info_Name, "b.jpg"), row(R.string.Info_Path, path),
                row(R.string.Info_Size, kb(b)), row(R.string.Info_Time, "Mar 4,2021 3:06:07 PM"),
                row(R.string.Info_Width, 640), row(R.string.Info_Height, 480),
                row(R.string.Info_Dir, 90)), infoRows());
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);

        swipe(250, 50);
        click(R.id.TextView_BmpIndex);
        // c.jpg has no orientation tag, so its list has no Info_Dir row and ends with the height.
        assertEquals(List.of(activity.getString(R.string.Info_Title),
                row(R.string.Info_Name, "c.jpg"), row(R.string.Info_Path, path),
                row(R.string.Info_Size, kb(c)), row(R.string.Info_Time, "Jan 2,2020 3:04:05 AM"),
                row(R.string.Info_Width, 320), row(R.string.Info_Height, 200)), infoRows());
    }

    private static String kb(File f) {
        // The size in KB to two decimals, rounding half up: 1536 bytes gives "1.50KB" and 10240
        // bytes "10.00KB".
        return BigDecimal.valueOf(f.length()).divide(BigDecimal.valueOf(1024), 2, RoundingMode.HALF_UP) + "KB";
    }

    @Test
    public void folderInformation() throws Exception {
        File trip = pictures("Pictures/Trip", Color.RED, Color.GREEN, Color.BLUE);
        start();
        openThumbnails(openContents(), 0);

        click(R.id.folder_info_button);
        // The title is the folder's name, the path has no trailing slash, and the count is the 3
        // pictures.
        assertEquals(List.of("Trip", row(R.string.Info_Path, trip.getAbsolutePath()),
                row(R.string.Info_Number, 3)), infoRows());
    }

    @Test
    public void pdfPagesShownAndSent() throws Exception {
        PickedDocuments.dir = folder("Documents");
        File doc = pdf(PickedDocuments.dir, "slides.pdf", null,
                java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE);
        // Registering the provider before start() means the app can read the picked uri as soon as
        // it gets it.
        Robolectric.setupContentProvider(PickedDocuments.class, PickedDocuments.AUTHORITY);
        start();
        connectFromPanel();

        click(R.id.menuRight_button);
        touch(activity.findViewById(R.id.pdf_select_button));
        pick(doc);
        File copy = new File(activity.getFilesDir(), "PDFFiles/slides.pdf");
        // The picked file is copied into the app's files under PDFFiles, and the folder list shows
        // that one folder with the PDF's name.
        assertEquals(List.of(copy.getParent() + ":PDFFiles:slides.pdf"), rows(folderList().getAdapter()));
        assertTrue(copy.exists());

        tapItem(folderList(), 0);
        ListView files = folderList();
        assertEquals(List.of(copy.getPath() + ":slides.pdf"), rows(files.getAdapter()));
        GridView pages = openThumbnails(files, 0);
        // openThumbnails returns after the first page thumbnail, so this waits until all three
        // pages are listed.
        assertTrue(Host.waitUntil(() -> pages.getAdapter().getCount() == 3 && !progressShowing(), 15000));

        int before = projector.frameCount();
        tapItem(pages, 0);
        BufferedImage img = shown(before);
        // The whole page, fitted: its colour above, its white band at the bottom.
        assertEquals(Color.RED, colour(img, 512, 300));
        // The 75 pt white band scaled by 2.56 covers rows 576 to 767, so row 720 is white and row
        // 300 shows the page's colour.
        assertEquals(Color.WHITE, colour(img, 512, 720));
        // The label is waited for rather than read at once, because the page change and the label
        // can be updated at different times.
        assertTrue(Host.waitUntil(() -> "01/03".equals(indexLabel()), 5000));

        showController();
        before = projector.frameCount();
        click(R.id.button_right);
        assertEquals(Color.GREEN, colour(shown(before), 512, 300));
        assertTrue(Host.waitUntil(() -> "02/03".equals(indexLabel()), 5000));
        before = projector.frameCount();
        click(R.id.button_left);
        assertEquals(Color.RED, colour(shown(before), 512, 300));
        assertTrue(Host.waitUntil(() -> "01/03".equals(indexLabel()), 5000));
    }

    @Test
    public void pdfEncryptedOrNotPdfShowsErrors() throws Exception {
        PickedDocuments.dir = folder("Documents");
        File locked = pdf(PickedDocuments.dir, "locked.pdf", "secret", java.awt.Color.RED);
        File notPdf = new File(PickedDocuments.dir, "notes.pdf");
        // A text file with a .pdf name, which the provider still reports as application/pdf.
        Files.writeString(notPdf.toPath(), "just some notes", StandardCharsets.US_ASCII);
        Robolectric.setupContentProvider(PickedDocuments.class, PickedDocuments.AUTHORITY);
        start();

        click(R.id.menuRight_button);
        touch(activity.findViewById(R.id.pdf_select_button));
        pick(locked);
        // The first tap opens the PDFFiles folder and the second opens locked.pdf inside it, which
        // must raise errorCode6.
        tapItem(folderList(), 0);
        tapItem(folderList(), 0);
        assertTrue(Host.waitUntil(() -> shownDialog(activity.getString(R.string.errorCode6)), 10000));

        click(R.id.folder_select_button); // back to the folders: the picker again
        pick(notPdf);
        tapItem(folderList(), 0);
        ListView files = folderList();
        // PDFFiles now holds copies of both picks; the order of the rows is not relied on, so the
        // row for notes.pdf is chosen by its suffix.
        assertEquals(2, files.getAdapter().getCount());
        tapItem(files, rows(files.getAdapter()).get(0).endsWith(":notes.pdf") ? 0 : 1);
        assertTrue(Host.waitUntil(() -> shownDialog(activity.getString(R.string.CannotOpenFile)), 10000));
    }

    private boolean toasted(int text) {
        // Waits up to 3 s for a toast showing exactly this string.
        return Host.waitUntil(() -> ShadowToast.showedToast(activity.getString(text)), 3000);
    }

    @Test
    public void slideShow() throws Exception {
        pictures("Pictures/Trip", Color.GREEN, Color.RED);
        start();
        connectFromPanel();
        int opened = projector.frameCount();
        // The second picture is open, yet the show starts again from the first one under the
        // default settings.
        openPicture(1);
        shown(opened);

        // From the top, every 5 s, in a loop (the service's default settings).
        int before = projector.frameCount();
        click(R.id.slideshow_button);
        assertTrue(activity.isSlideShow());
        assertTrue(toasted(R.string.Start_SlideShow));
        // The settings button is disabled while a show runs and enabled again once it stops.
        assertFalse(activity.findViewById(R.id.setting_button).isEnabled());
        assertEquals(Color.GREEN, centreColour(before));
        assertEquals("01/02", indexLabel());
        before = projector.frameCount();
        // An 8 s window covers the 5 s interval plus the time needed to send the picture.
        assertTrue(Host.waitUntil(() -> "02/02".equals(indexLabel()), 8000));
        assertEquals(Color.RED, centreColour(before));
        before = projector.frameCount();
        assertTrue(Host.waitUntil(() -> "01/02".equals(indexLabel()), 8000));
        assertEquals(Color.GREEN, centreColour(before));

        // A touch on the picture stops it.
        long t = SystemClock.uptimeMillis();
        viewer().dispatchTouchEvent(event(t, 0, MotionEvent.ACTION_DOWN, 50, 50));
        viewer().dispatchTouchEvent(event(t, 50, MotionEvent.ACTION_UP, 50, 50));
        Host.runFor(150);
        assertFalse(activity.isSlideShow());
        assertTrue(toasted(R.string.Finish_SlideShow));
        assertTrue(activity.findViewById(R.id.setting_button).isEnabled());

        // Back stops it; so does any other button.
        click(R.id.slideshow_button);
        assertTrue(activity.isSlideShow());
        // Both the down and the up of Back are sent; the show is off once both have been
        // dispatched.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isSlideShow());
        click(R.id.slideshow_button);
        assertTrue(activity.isSlideShow());
        // menuRight_button also stops the show, while opening the panel.
        click(R.id.menuRight_button);
        assertFalse(activity.isSlideShow());
    }

    @Test
    public void slideShowFromTheCurrentPictureStopsAtTheEnd() throws Exception {
        pictures("Pictures/Trip", Color.GREEN, Color.RED);
        start();
        // What the settings screen sets in the service.
        ServiceController.getInstance().setMenuSsStartSc("NOW");
        ServiceController.getInstance().setMenuSsLoopSc("NOT_LOOP");
        openPicture(1);

        click(R.id.slideshow_button);
        assertTrue(activity.isSlideShow());
        assertEquals("02/02", indexLabel());
        // With NOT_LOOP the show must stop by itself within 8 s, and the label must stay at 02/02.
        assertTrue(Host.waitUntil(() -> !activity.isSlideShow(), 8000));
        assertEquals("02/02", indexLabel());
        assertTrue(toasted(R.string.Finish_SlideShow));
    }

    @Test
    public void errorsNoPicturesAndNoStorage() throws Exception {
        start();
        click(R.id.menuRight_button);
        // With no picture folders, opening the panel shows jpg_file_notFound instead of the folder
        // list.
        assertEquals(activity.getString(R.string.jpg_file_notFound), dialogMessage());
        Host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.menuRight_button); // closes the panel

        // With external storage marked removed, the same button shows pj_no_sd instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.menuRight_button);
        assertEquals(activity.getString(R.string.pj_no_sd), dialogMessage());
    }
}
