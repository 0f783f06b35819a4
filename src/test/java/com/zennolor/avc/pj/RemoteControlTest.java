/*
 * Drives the main WMLiveActivity through Robolectric as a user would, against a ProjectorStandIn
 * that records the commands, INIT lines, beacons and pointer datagrams it receives, and checks the
 * remote dialogs, pointer mode, the buttons that start other screens and the Back key. Each test
 * first launches the screen and agrees the EULA through launch or start, and most then connect
 * through the listed row before using a remote. The helpers tap only shown, enabled views and idle
 * the main looper afterwards, and they poll with Host.waitUntil because the app's work finishes
 * later than the tap. tearDown drains the serial AsyncTask executor, stops any live session and
 * then the projector, so one test's session does not carry into the next.
 */
package com.zennolor.avc.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.zennolor.avc.pj.app.WMLiveActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import standin.MediaProviderStandIn;
import standin.ProjectorStandIn;

/**
 * The main screen's remote controls, live on the projector stand-in in the test namespace: the
 * multi-live remote (dialog 2), the easy remote (dialog 13), the conference-mode remote
 * (dialog 16), pointer mode, the buttons that open the other screens and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * One projector object per test instance. setUp gives it a number and name and starts it, and
     * tearDown stops it. Tests set fields such as liveMode, signage and conference before start()
     * so the app sees them from its first contact.
     */
    private final ProjectorStandIn projector = new ProjectorStandIn();
    /**
     * controller and activity stay null until launch() runs, so every helper that reads activity
     * needs launch or start to have been called first.
     */
    private ActivityController<WMLiveActivity> controller;
    private WMLiveActivity activity;

    @Before
    public void setUp() throws Exception {
        // The order is reset, prepare, camera feature, then projector start. Each test launches
        // the screen only later, so none of the app runs before the projector is up.
        Host.resetSingletons();
        Host.prepareDevice();
        // The phone has a camera (the QR and camera buttons need one).
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The number is what the app later reports as the connected projector's name, as the
        // buttons test asserts. The QR result uses the same string to find this projector.
        projector.number = "PJ000077";
        projector.name = "MEETING-ROOM";
        projector.start();
    }

    @After
    public void tearDown() {
        // The app's tasks queued on the serial executor end before the next test's run.
        CountDownLatch drained = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in the order queued, so this countdown runs
        // only after every task queued before it. Waiting for it therefore drains the app's
        // pending work.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        Host.waitUntil(() -> drained.getCount() == 0, 30000);
        ServiceController sc = ServiceController.getInstance();
        // A live session is stopped while the projector still answers, and only then is the
        // projector stopped. With no live session, only the projector is stopped.
        if (live()) {
            sc.liveStop(Host.app().getPackageName());
            Host.waitUntil(() -> !live(), 10000);
        }
        projector.stop();
    }

    private static boolean live() {
        try {
            // A RemoteException from the service counts as not live, so the waits that poll this
            // keep polling rather than failing.
            return ServiceController.getInstance().getIsLive();
        } catch (android.os.RemoteException e) {
            return false;
        }
    }

    // ---- the user's steps ---------------------------------------------------------------------

    /** First start: EULA agreed; the projector panel opens. */
    private void launch() {
        controller = Host.launch();
        activity = controller.get();
        // The EULA is agreed before anything else is checked. The left panel being shown is the
        // sign that the projector panel opened.
        Host.agreeEula(controller);
        assertTrue(activity.findViewById(R.id.menuLeft).isShown());
        waitPanels();
    }

    /** First start, and the projector panel lists the stand-in. */
    private void start() {
        launch();
        ListView list = activity.findViewById(R.id.list);
        // Both the adapter count and the child count must be positive, because a count alone does
        // not mean rows are laid out, and getChildAt(0) would then return null.
        assertTrue("the panel lists the stand-in", Host.waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() > 0 && list.getChildCount() > 0, 30000));
    }

    /** Taps the listed projector, confirms, and waits until the main screen is live. */
    private void connect() {
        ListView list = activity.findViewById(R.id.list);
        assertTrue(Host.waitUntil(() -> list.getChildCount() > 0, 5000));
        // The name text of the first row is tapped, and the confirm dialog's positive button
        // starts the connection.
        tap(list.getChildAt(0).findViewById(R.id.text_Name1));
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitLive();
    }

    /** The connected row's disconnect button on the projector panel; waits until not live. */
    private void disconnect() {
        ListView list = activity.findViewById(R.id.list);
        // The wait covers the time until the row shows its disconnect button after a connection.
        assertTrue(Host.waitUntil(() -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.disconnectButton).isShown(), 5000));
        tap(list.getChildAt(0).findViewById(R.id.disconnectButton));
        assertTrue("stopped", Host.waitUntil(() -> !live(), 20000));
    }

    private void waitLive() {
        // showedToast looks at the toasts shown so far in the test, so this only tells the first
        // connection apart. waitLiveSession counts INIT lines for later ones.
        String connected = activity.getString(R.string.succeeded_to_connect);
        assertTrue("live", Host.waitUntil(() -> ShadowToast.showedToast(connected), 30000));
    }

    /** Live on the stand-in through its n-th INIT. */
    private void waitLiveSession(int n) {
        // The count is over the whole test, not per session. The buttons test waits for 1 after
        // the IP search and for 2 after the QR code.
        assertTrue("live session " + n, Host.waitUntil(() -> live() && projector.initLines()
                .stream().filter(l -> l.startsWith("INIT ")).count() == n, 30000));
    }

    private ShadowActivity.IntentForResult nextForResult(String screen, int requestCode) {
        // Each call takes the next started-for-result intent, so calls must come in the order the
        // screens were started. A missing one fails on assertNotNull with the screen's name.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(screen, started);
        assertEquals("com.zennolor.avc.pj.app." + screen, started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** The phone has a folder with one picture, in its media store. */
    private static void pictureOnThePhone() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Meeting");
        // An existing folder is reused; mkdirs runs only when it is missing, and the assert fails
        // if the folder cannot be made.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // A 640x480 all-blue bitmap is written as JPEG at quality 90. The marker check later reads
        // the centre pixel back with thresholds, allowing for JPEG loss.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "slide.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registering the folder with MediaProviderStandIn lets the app's contents panel list it
        // as a picture folder.
        MediaProviderStandIn.register().addFolder(dir);
    }

    /** The user opens the contents panel, the picture folder and the picture. */
    private void openPicture() {
        tap(activity.findViewById(R.id.menuRight_button));
        // The right panel must finish sliding before its list is read or tapped.
        waitPanels();
        ListView folders = activity.findViewById(R.id.contents_list);
        assertTrue("folders", Host.waitUntil(() -> folders.getAdapter() != null
                && folders.getAdapter().getCount() > 0 && folders.getChildCount() > 0, 20000));
        // The first folder, then the first picture. With only the one picture written, the
        // viewer's index reads 01/01 once it is shown.
        tapItem(folders, 0);
        GridView pictures = activity.findViewById(R.id.GridViewPhoto);
        assertTrue("pictures", Host.waitUntil(() -> pictures.getAdapter() != null
                && pictures.getAdapter().getCount() > 0 && pictures.getChildCount() > 0, 20000));
        tapItem(pictures, 0);
        TextView index = activity.findViewById(R.id.TextView_BmpIndex);
        assertTrue("picture shown", Host.waitUntil(() -> index.isShown()
                && "01/01".contentEquals(index.getText()), 20000));
    }

    private static void longPress(View view) {
        assertTrue(view + " shown", view.isShown());
        assertTrue(view + " enabled", view.isEnabled());
        // performLongClick returns true only if a listener consumed the press, so this fails when
        // the view has no long-click handling.
        assertTrue(view.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger on the view at (x, y) in its own coordinates. */
    private static void touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down time and event time are both now, and the last argument is the meta state, with no
        // key held.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch. Idling the looper runs any work the touch handler
        // posted before the next touch.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One 8-byte pointer datagram: version 5, the event code, 0, 0, x and y big-endian. */
    private static void assertPointer(byte[] d, int event, int x, int y) {
        assertEquals(8, d.length);
        assertEquals(5, d[0]);
        // Bytes are signed in Java, so & 0xff turns the byte for 0xA0 (-96) back into 160 before
        // the compare.
        assertEquals(event, d[1] & 0xff);
        assertEquals(0, d[2] | d[3]);
        // x is read as an unsigned 16-bit big-endian value: bytes 0x02, 0x00 give (2 << 8) | 0 =
        // 512. The last argument allows a difference of 1 for rounding.
        assertEquals(x, ((d[4] & 0xff) << 8) | (d[5] & 0xff), 1);
        assertEquals(y, ((d[6] & 0xff) << 8) | (d[7] & 0xff), 1);
    }

    /** Back, as the device's key delivers it. */
    private void back() {
        // This is a full key press, down then up. waitPanels then lets any panel slide that Back
        // started finish before the next step.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitPanels();
    }

    /** Until the panels' slides have ended (the screen takes no panel change during one). */
    private void waitPanels() {
        View left = activity.findViewById(R.id.menuLeft);
        View right = activity.findViewById(R.id.menuRight);
        // Both panels are checked because Back or a button may slide either one. A null animation
        // means that panel's slide has ended.
        assertTrue(Host.waitUntil(() -> left.getAnimation() == null
                && right.getAnimation() == null, 5000));
    }

    /** A user's tap: only on a view that is shown and enabled. */
    private static void tap(View view) {
        assertNotNull(view);
        assertTrue(view + " shown", view.isShown());
        assertTrue(view + " enabled", view.isEnabled());
        // performClick runs the click listener at once; idling the main looper then runs anything
        // the listener posted.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A remote start: the IP search screen answers with the listed projector and no connect
     * kind; the easy remote (dialog 13) opens.
     */
    private AlertDialog easyRemote() {
        // The IP search screen itself never runs. Its start is checked, and a result is injected
        // with the listed projector as PJStatus and no ConnectKind extra, which here opens the
        // easy remote instead of connecting.
        tap(activity.findViewById(R.id.ipsearch_button));
        ShadowActivity.IntentForResult search = nextForResult("WMIPSearchActivity", 10);
        ListView list = activity.findViewById(R.id.list);
        Intent result = new Intent().putExtra("PJStatus",
                (android.os.Parcelable) list.getAdapter().getItem(0));
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, result);
        // The easy remote is told apart from other dialogs by its power button.
        assertTrue("easy remote", Host.waitUntil(() -> Host.dialog() != null
                && Host.dialog().findViewById(R.id.powerButton) != null, 30000));
        return Host.dialog();
    }

    private AlertDialog remote() {
        tap(activity.findViewById(R.id.multi_button));
        // The dialog must already be showing once the tap and the looper idle have run, or the
        // assertion below fails.
        AlertDialog dialog = Host.dialog();
        assertNotNull("remote dialog", dialog);
        return dialog;
    }

    /** The main screen's last command task (the multi remote's keys) has ended. */
    private boolean commandTaskEnded() {
        try {
            // m_clMisCmd is private, so it is read by reflection. Null means no key has been sent
            // yet, and FINISHED means the last one is done, so a test can wait for one key before
            // it taps the next.
            Field f = WMLiveActivity.class.getDeclaredField("m_clMisCmd");
            f.setAccessible(true);
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) f.get(activity);
            return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
        } catch (ReflectiveOperationException e) {
            // If the field is renamed or removed, the test fails here as an assertion error.
            throw new AssertionError(e);
        }
    }

    /** A user's tap on a list row. */
    private static void tapItem(AbsListView list, int position) {
        // getChildAt counts only the rows on screen, so an off-screen position is scrolled into
        // view and waited for first.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position); // scrolled to it
            assertTrue(Host.waitUntil(() -> position >= list.getFirstVisiblePosition()
                    && position <= list.getLastVisiblePosition(), 5000));
        }
        // The child index is counted from the first visible row: with rows 3 to 7 shown, position
        // 5 is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position, row);
        // performItemClick calls the list's item-click listener as a user's tap would, passing the
        // row's id from the adapter.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitCommands(String... expected) {
        // The whole list is compared in order, so an extra command, a missing one or a wrong order
        // all fail. The message shows what arrived.
        assertTrue("commands " + List.of(expected) + " got " + projector.commands(),
                Host.waitUntil(() -> projector.commands().equals(List.of(expected)), 30000));
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    public void multiLayoutChangesTheProjectorsMode() {
        start();
        connect();
        back(); // closes the projector panel
        AlertDialog dialog = remote();
        Spinner spinner = dialog.findViewById(R.id.modeSelectSpinner);
        SpinnerAdapter adapter = spinner.getAdapter();
        int[] titles = {R.string.mode_fullScreen, R.string.mode_multi4, R.string.mode_index4,
                R.string.mode_index16};
        // There are four modes, and each is checked both as the closed spinner row and as the
        // drop-down row. Each row must have a bitmap image and the title at the same index in
        // titles.
        assertEquals(4, adapter.getCount());
        for (int i = 0; i < 4; i++) {
            for (View row : new View[] {adapter.getView(i, null, spinner),
                    adapter.getDropDownView(i, null, spinner)}) {
                ImageView image = row.findViewById(R.id.spinner_image);
                assertTrue(image.getDrawable() instanceof BitmapDrawable);
                assertEquals(activity.getString(titles[i]),
                        ((TextView) row.findViewById(R.id.spinner_title)).getText());
            }
        }
        // Live in single mode (1): full screen is selected, only the layout can be applied.
        assertEquals(0, spinner.getSelectedItemPosition());
        View up = dialog.findViewById(R.id.upperButton);
        assertFalse(up.isEnabled());
        View position2 = dialog.findViewById(R.id.index2Button);
        assertFalse(position2.isEnabled());

        spinner.setSelection(2); // index 4: its positions can be chosen
        // The position buttons become enabled after the selection is handled, so the test waits
        // instead of checking at once.
        assertTrue(Host.waitUntil(position2::isEnabled, 5000));
        tap(position2);
        assertTrue(position2.isSelected());
        tap(dialog.findViewById(R.id.applyButton1));

        // OML alone is not enough. The wait also needs the service to report mode 3, the command
        // task to have finished and the cursor keys to be enabled again, which together mark the
        // switch as complete.
        assertTrue(Host.waitUntil(() -> projector.commands().contains("OML")
                && ServiceController.getInstance().getPjMode() == 3 && commandTaskEnded()
                && up.isEnabled(), 60000));
        assertEquals(3, projector.liveMode);
        // Live again in index-4 mode at position 2.
        assertTrue(projector.initLines().stream().map(l -> l.split(" "))
                .anyMatch(t -> t.length == 7 && t[2].equals("MRT") && t[5].equals("2")));
        assertTrue(dialog.findViewById(R.id.applyButton1).isEnabled());
        // The projector accepted index 2 ("102 OK 2"): the remote, opened again, shows it.
        dialog.cancel(); // back
        shadowOf(Looper.getMainLooper()).idle();
        // A new remote is opened after the cancel, so the selected index comes from the stored
        // state, not from the old dialog.
        assertTrue(remote().findViewById(R.id.index2Button).isSelected());
    }

    @Test
    public void cursorKeysSendTheirCommands() {
        // liveMode is set before start so the projector reports index 4 from the first connection,
        // which is what enables the cursor keys.
        projector.liveMode = 3; // index 4: the cursor keys work
        start();
        connect();
        back();
        AlertDialog dialog = remote();
        int[] keys = {R.id.upperButton, R.id.downButton, R.id.leftButton, R.id.rightButton,
                R.id.enterButton};
        String[] sent = {"OCU", "OCD", "OCL", "OCR", "OEN"};
        for (int i = 0; i < keys.length; i++) {
            tap(dialog.findViewById(keys[i]));
            // n is a final copy of i + 1 for the lambda. Each key waits for its own command and
            // for its task to end, so the keys go out one at a time.
            int n = i + 1;
            assertTrue(Host.waitUntil(() -> projector.commands().size() == n && commandTaskEnded(),
                    20000));
        }
        assertEquals(List.of(sent), projector.commands());
    }

    @Test
    public void easyRemoteSendsItsCommands() {
        start();
        AlertDialog dialog = easyRemote();
        for (int id : new int[] {R.id.powerButton, R.id.easy_menuButton, R.id.easy_backButton,
                R.id.easy_upperButton, R.id.easy_downButton, R.id.easy_leftButton,
                R.id.easy_rightButton, R.id.easy_enterButton}) {
            tap(dialog.findViewById(id));
        }
        ListView inputs = dialog.findViewById(R.id.inputModeListView);
        // The heading row sends no command, so the four rows add three IIS commands after the
        // eight button commands.
        assertEquals(4, inputs.getAdapter().getCount()); // heading, network, computer, video
        for (int position = 0; position < 4; position++) {
            tapItem(inputs, position);
        }
        waitCommands("POW", "OMN", "ORT", "OCU", "OCD", "OCL", "OCR", "OEN", "IIS:NWP", "IIS:RGB",
                "IIS:TVD");
    }

    /** A signage projector's input list: heading, signage, lighting (no command), app, HDMI. */
    @Test
    public void easyRemoteSignageInputs() {
        projector.signage = true;
        start();
        ListView inputs = easyRemote().findViewById(R.id.inputModeListView);
        // With signage set, the list has five rows. Only three commands come out, because the
        // heading and lighting rows send none.
        assertEquals(5, inputs.getAdapter().getCount());
        for (int position = 0; position < 5; position++) {
            tapItem(inputs, position);
        }
        waitCommands("IIS:SI1", "IIS:PA1", "IIS:TVD");
    }

    @Test
    public void conferenceRemoteEnlargesAndSendsTheUserName() {
        projector.conference = true;
        start();
        connect();
        back();
        AlertDialog dialog = remote();
        View enlarge = dialog.findViewById(R.id.confereceModeEnterShowButton);
        // The projector's answer to enlarge is set before each tap: 2 leads to the cannot-use
        // toast and 3 to the connect-projector toast. Both taps count as requests.
        projector.enlargeReduceResult = 2;
        tap(enlarge);
        assertTrue(Host.waitUntil(() -> ShadowToast.showedToast(
                activity.getString(R.string.error_conferencemode_cannot_use)), 15000));
        projector.enlargeReduceResult = 3;
        tap(enlarge);
        assertTrue(Host.waitUntil(() -> ShadowToast.showedToast(
                activity.getString(R.string.error_conferencemode_connect_pj)), 15000));
        assertEquals(2, projector.enlargeReduceRequests().size());

        ToggleButton show = dialog.findViewById(R.id.userNameConfreneceModeShowButton);
        EditText name = dialog.findViewById(R.id.userNameConferenceModeEditText);
        // The name toggle starts checked. Turning it off lets the name be edited, and turning it
        // on again saves the name and the flag in the MultiMode preferences.
        assertTrue(show.isChecked());
        tap(show); // off: the name can be edited
        name.setText("ALICE");
        tap(show); // on: the name is saved and shown
        SharedPreferences prefs = activity.getSharedPreferences("MultiMode", 0);
        assertEquals("ALICE", prefs.getString("userNameString", null));
        assertTrue(prefs.getBoolean("showUserName", false));
        // Only beacons after this count are checked, so earlier beacons without the new name
        // cannot satisfy the wait.
        int before = projector.beacons().size();
        assertTrue(Host.waitUntil(() -> projector.beacons().stream().skip(before)
                .anyMatch(b -> b.userName().equals("ALICE") && b.showName()), 10000));
    }

    @Test
    public void pointerModeSendsTouchesInProjectorPixels() throws Exception {
        pictureOnThePhone();
        start();
        back();
        openPicture();
        ImageButton marker = activity.findViewById(R.id.marker_button);
        // Before a connection, a long press leaves the marker icon in place, which shows that
        // pointer mode did not start.
        longPress(marker); // not live: no pointer mode
        assertEquals(R.drawable.marker_btn, shadowOf(marker.getDrawable()).getCreatedFromResId());
        // The projector panel is reopened from the left button so that connect can tap the listed
        // row.
        tap(activity.findViewById(R.id.menuLeft_button));
        waitPanels();
        connect(); // single mode: image size 2
        back();

        longPress(marker);
        // The marker icon switching to the pointer drawable is the sign that pointer mode is on.
        assertEquals(R.drawable.pointer, shadowOf(marker.getDrawable()).getCreatedFromResId());
        View viewer = activity.findViewById(R.id.ViewerLayout);
        float w = viewer.getWidth();
        float h = viewer.getHeight();
        // Touches land at the viewer's centre and its three-quarter point. The centre maps to
        // 512,384, so the whole viewer spans 1024 by 768 projector pixels, and three-quarters
        // gives 768,576.
        touch(viewer, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(viewer, MotionEvent.ACTION_MOVE, w * 3 / 4, h * 3 / 4);
        touch(viewer, MotionEvent.ACTION_UP, w * 3 / 4, h * 3 / 4);
        assertTrue(Host.waitUntil(() -> projector.pointerDatagrams().size() == 3, 10000));
        List<byte[]> sent = projector.pointerDatagrams();
        // The three datagrams follow the down, move and up touches in order, each with its own
        // event code.
        assertPointer(sent.get(0), 0xA0, 512, 384);
        assertPointer(sent.get(1), 0x20, 768, 576);
        assertPointer(sent.get(2), 0x40, 768, 576);

        longPress(marker); // a second long press ends it
        assertEquals(R.drawable.marker_btn, shadowOf(marker.getDrawable()).getCreatedFromResId());
        longPress(marker);
        tap(activity.findViewById(R.id.multi_button)); // so does any click, which does nothing else
        assertEquals(R.drawable.marker_btn, shadowOf(marker.getDrawable()).getCreatedFromResId());
        // No dialog is open, which shows the click only ended pointer mode and did not open the
        // remote.
        assertNull(Host.dialog());
        longPress(marker);
        // And so does the end of live: the projector shuts down.
        projector.sendToInitClients("185 Shutdown");
        projector.stop();
        // The wait needs both the end of live and the marker icon restored, because the icon
        // changes only after live has ended.
        assertTrue(Host.waitUntil(() -> !live() && shadowOf(marker.getDrawable())
                .getCreatedFromResId() == R.drawable.marker_btn, 20000));
    }

    @Test
    public void buttonsOpenTheOtherScreensAndTheirResultsConnect() throws Exception {
        pictureOnThePhone();
        start();
        ListView list = activity.findViewById(R.id.list);
        // The row's item is kept as the ProjectorStatus to hand back as the IP search result.
        ProjectorStatus listed = (ProjectorStatus) list.getAdapter().getItem(0);

        // IP search (request 10): the projector chosen there is connected.
        tap(activity.findViewById(R.id.ipsearch_button));
        ShadowActivity.IntentForResult ipSearch = nextForResult("WMIPSearchActivity", 10);
        // Unlike the easy remote's result, this one carries ConnectKind 1, and the app then
        // connects to the projector.
        shadowOf(activity).receiveResult(ipSearch.intent, Activity.RESULT_OK, new Intent()
                .putExtra("PJStatus", (android.os.Parcelable) listed).putExtra("ConnectKind", 1));
        waitLiveSession(1);
        // getPjName reports the projector's number, not its name MEETING-ROOM.
        assertEquals("PJ000077", ServiceController.getInstance().getConnectedProjector().getPjName());

        disconnect();
        back(); // closes the projector panel

        // QR (request 20): the projector named by the code is connected.
        tap(activity.findViewById(R.id.menuRight_button));
        waitPanels();
        tap(activity.findViewById(R.id.qr_button));
        ShadowActivity.IntentForResult qr = nextForResult("WMQrAnalyzeCameraActivity", 20);
        // The QR screen itself never runs; a result naming the projector's number is injected
        // instead.
        shadowOf(activity).receiveResult(qr.intent, Activity.RESULT_OK, new Intent()
                .putExtra("QRInfo_PjName", "PJ000077").putExtra("QRInfo_Research", false));
        waitLiveSession(2);
        back(); // closes the contents panel

        // Marker with no picture open: an empty file name.
        tap(activity.findViewById(R.id.marker_button));
        // The marker screen is started without a result, so getNextStartedActivity is used to take
        // it.
        Intent marker = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zennolor.avc.pj.app.WMMarkerActivity", marker.getComponent().getClassName());
        assertEquals("", marker.getStringExtra("file_name"));
        // With a picture open: the picture, as JPEG, in marker_bitmap.dat.
        openPicture();
        tap(activity.findViewById(R.id.marker_button));
        marker = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zennolor.avc.pj.app.WMMarkerActivity", marker.getComponent().getClassName());
        assertEquals("marker_bitmap.dat", marker.getStringExtra("file_name"));
        // getFileStreamPath gives the path of marker_bitmap.dat in the app's files directory,
        // where the picture was written.
        Bitmap written = BitmapFactory.decodeFile(activity.getFileStreamPath("marker_bitmap.dat").getPath());
        int centre = written.getPixel(written.getWidth() / 2, written.getHeight() / 2);
        // The thresholds allow for JPEG loss while still telling the blue picture apart from other
        // colours.
        assertTrue(Color.blue(centre) > 200 && Color.red(centre) < 60); // the blue picture

        tap(activity.findViewById(R.id.camera_button));
        // Only the request code 14 and the screen matter here, so the returned intent is not used.
        nextForResult("WMCameraActivity", 14);
        tap(activity.findViewById(R.id.setting_button));
        assertEquals("com.zennolor.avc.pj.app.WMSettingActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Results that name no projector connect nothing. */
    @Test
    public void resultsWithoutAProjectorDoNotConnect() {
        start();
        tap(activity.findViewById(R.id.ipsearch_button));
        ShadowActivity.IntentForResult ipSearch = nextForResult("WMIPSearchActivity", 10);
        // A cancelled result with no data must leave the app unconnected.
        shadowOf(activity).receiveResult(ipSearch.intent, Activity.RESULT_CANCELED, null);
        back();
        tap(activity.findViewById(R.id.menuRight_button));
        waitPanels();
        tap(activity.findViewById(R.id.qr_button));
        ShadowActivity.IntentForResult qr = nextForResult("WMQrAnalyzeCameraActivity", 20);
        shadowOf(activity).receiveResult(qr.intent, Activity.RESULT_OK, new Intent()
                .putExtra("QRInfo_PjName", "PJ999999").putExtra("QRInfo_Research", false));
        // An unknown number leads to the failure toast, and no INIT line reaches the projector.
        assertTrue(Host.waitUntil(() -> ShadowToast.showedToast(
                activity.getString(R.string.failed_to_connect)), 5000));
        assertFalse(live());
        assertTrue(projector.initLines().isEmpty());
    }

    @Test
    public void backOnTopLevelAsksThenFinishes() {
        launch();
        back(); // closes the projector panel
        // The first Back only closed the panel, so this second one reaches the top level and asks
        // before finishing.
        back();
        AlertDialog ask = Host.dialog();
        assertNotNull(ask);
        assertEquals(activity.getString(R.string.application_finish),
                shadowOf(ask).getMessage().toString());
        Host.clickDialog(DialogInterface.BUTTON_NEGATIVE); // stays
        // The negative button keeps the activity running, and the next Back asks again.
        assertFalse(activity.isFinishing());
        back();
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
