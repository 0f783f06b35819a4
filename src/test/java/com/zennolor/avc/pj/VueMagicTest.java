/*
 * Runs the app against a receiver, alone or beside a projector, and walks the user's path. The
 * search lists the receiver's row, the row opens a control dialog with position buttons, and a
 * password dialog follows, while the receiver records logins, frames, position changes and
 * disconnect requests. Helpers find the receiver's row among the list's laid-out children and poll
 * with Host.waitUntil while the app works. Tests compare each frame's view type and size with what
 * the receiver expects for that position, and check the toasts and dialogs that report loss or
 * refusal.
 */
package com.zennolor.avc.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.zennolor.avc.pj.app.WMLiveActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import standin.MediaProviderStandIn;
import standin.ProjectorStandIn;
import standin.VueMagicStandIn;

/**
 * VueMagic receivers from the running app: the main screen's search, the control and password
 * dialogs, live frames at a position, moving, disconnecting and the web/remote buttons, against
 * the VueMagic receiver stand-in (and the projector stand-in beside it) in the test namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class VueMagicTest {
    /**
     * Its fields are set before the search that reports them: the name in setUp, webRemote and
     * passwordSet in tests.
     */
    private final VueMagicStandIn receiver = new VueMagicStandIn();
    private final ProjectorStandIn projector = new ProjectorStandIn();
    private ActivityController<WMLiveActivity> controller;
    private WMLiveActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.resetSingletons();
        Host.prepareDevice();
        receiver.name = "ROOM-VM";
    }

    @After
    public void tearDown() {
        // stop is called on both whether or not the test started them.
        receiver.stop();
        projector.stop();
    }

    /** Starts the stand-ins and the app; the main screen's search lists both. */
    private void startAndSearch(boolean withProjector) throws Exception {
        if (withProjector) {
            projector.start();
        }
        receiver.start();
        controller = Host.launch();
        Host.agreeEula(controller);
        activity = controller.get();
        list = activity.findViewById(R.id.list);
        // One row for the receiver, plus one for the projector when it runs.
        int rows = withProjector ? 2 : 1;
        // The search's progress dialog closes when the search (VueMagic part included) is done.
        assertTrue("rows listed", Host.waitUntil(() -> Host.dialog() == null
                && list.getAdapter().getCount() >= rows && vueMagicRow() != null, 30000));
    }

    /** The list's shown row for the VueMagic entry, or null. */
    private View vueMagicRow() {
        // Only rows laid out on screen are children, so null can also mean the row is not shown
        // yet; callers poll for it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getId() == R.id.vuemagic_search_layout) {
                return row;
            }
        }
        return null;
    }

    /** The EditText of a dialog built in code. */
    private static EditText editText(View v) {
        // Depth first: the first EditText in child order is returned, or null if there is none.
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = editText(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Taps the VueMagic row, then the position button of the control dialog that opens. */
    private void tapRowAndPosition(int buttonId) {
        vueMagicRow().findViewById(R.id.vuemagic_layout).performClick();
        AlertDialog control = Host.dialog();
        assertNotNull("control dialog", control);
        // Before a connection the start-position section is visible; while connected it is gone,
        // as moveWhileConnected checks.
        assertEquals(View.VISIBLE, control.findViewById(R.id.vumagic_start_position).getVisibility());
        control.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the password into the password dialog on top and presses OK. */
    private void enterPassword(String password) {
        AlertDialog dialog = Host.dialog();
        assertNotNull("password dialog", dialog);
        // The title check makes sure the dialog on top is the password dialog and not the control
        // dialog.
        assertEquals(activity.getString(R.string.password_input), shadowOf(dialog).getTitle().toString());
        // The field has no id to look up, so it is found by walking the dialog's decor view.
        editText(dialog.getWindow().getDecorView()).setText(password);
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Search, the row, a position, the password: live, with the standby picture received. */
    private void connect(int buttonId, String password) throws Exception {
        startAndSearch(false);
        tapRowAndPosition(buttonId);
        enterPassword(password);
        // Being live is not enough; the first frame, the standby picture, must have arrived too.
        assertTrue("live", Host.waitUntil(() -> receiver.isLive() && receiver.frameCount() > 0, 30000));
    }

    /** Touches the row's right-hand menu area, which opens its submenu. */
    private View openSubmenu() {
        View menu = vueMagicRow().findViewById(R.id.vue_menu_right);
        // A single ACTION_DOWN at (1, 1) inside the menu area is what opens the submenu.
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        View row = vueMagicRow();
        assertEquals(View.VISIBLE, row.findViewById(R.id.vue_menu_right_submenu).getVisibility());
        return row;
    }

    /** A shown child of an adapter view, laid out by the main looper. */
    private static View child(AdapterView<?> view, int position) {
        // Children exist only after layout, so this waits until the asked position is laid out.
        assertTrue(Host.waitUntil(() -> view.getChildCount() > position, 10000));
        return view.getChildAt(position);
    }

    /**
     * The user's way to send a picture: the contents panel opens, lists the picture folder, the
     * folder's thumbnails, and the thumbnail tapped is shown and sent. The device's media store
     * holds one folder with one solid red JPEG.
     */
    private void sendPictureFromContentsPanel() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Meeting");
        // mkdirs gives false when the folder already exists, which is also accepted.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        Bitmap red = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "red.jpg"))) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registered after the picture is written, so the provider lists a folder holding one
        // picture.
        MediaProviderStandIn.register().addFolder(dir);

        activity.findViewById(R.id.menuRight_button).performClick();
        ListView folders = activity.findViewById(R.id.contents_list);
        assertTrue("folders listed", Host.waitUntil(() -> folders.getAdapter() != null
                && folders.getAdapter().getCount() > 0, 10000));
        folders.performItemClick(child(folders, 0), 0, 0);
        GridView thumbnails = activity.findViewById(R.id.GridViewPhoto);
        assertTrue("thumbnails", Host.waitUntil(() -> thumbnails.getAdapter() != null
                && thumbnails.getAdapter().getCount() > 0, 10000));
        thumbnails.performItemClick(child(thumbnails, 0), 0, 0);
    }

    /** The colour at the centre of the receiver's last picture, rounded to pure colours. */
    private int centreColour() {
        BufferedImage img = receiver.lastImage();
        int rgb = img.getRGB(img.getWidth() / 2, img.getHeight() / 2);
        // Each channel above 128 becomes 255 and the rest 0, so JPEG noise around the solid red
        // still reads as pure red.
        return Color.rgb(((rgb >> 16) & 0xff) > 128 ? 255 : 0, ((rgb >> 8) & 0xff) > 128 ? 255 : 0,
                (rgb & 0xff) > 128 ? 255 : 0);
    }

    @Test
    public void searchListsVueMagicRowBesideProjector() throws Exception {
        startAndSearch(true);
        View row = vueMagicRow();
        assertEquals("ROOM-VM", ((TextView) row.findViewById(R.id.vuemagic_name)).getText().toString());
        assertEquals(Host.TEST_ADDRESS,
                ((TextView) row.findViewById(R.id.vuemagic_ip_addr)).getText().toString());
        // The other row is whichever of the first two children is not the receiver's, and it must
        // be an ordinary search row.
        View other = list.getChildAt(0) == row ? list.getChildAt(1) : list.getChildAt(0);
        assertNotNull(other);
        assertEquals(R.id.searchrow_layout, other.getId());
        // One search from the app means one request at the receiver.
        assertEquals(1, receiver.searchRequests().size());
    }

    @Test
    public void connectAtPositionSendsFramesThere() throws Exception {
        startAndSearch(false);
        tapRowAndPosition(R.id.vue_left_top_button);
        enterPassword("1234");
        assertTrue("live", Host.waitUntil(receiver::isLive, 30000));
        assertEquals(1, receiver.loginAttempts().size());
        VueMagicStandIn.LoginAttempt login = receiver.loginAttempts().get(0);
        assertTrue(login.accepted());
        // The left-top button logs in with view type 4.
        assertEquals(4, login.viewType());
        assertTrue("standby frame", Host.waitUntil(() -> receiver.frameCount() > 0, 20000));
        int standby = receiver.frameCount();
        // The standby picture is not red, so red at the centre later proves the sent picture
        // arrived.
        assertTrue(Color.RED != centreColour());

        sendPictureFromContentsPanel();
        assertTrue("picture frame", Host.waitUntil(() -> receiver.frameCount() > standby
                && centreColour() == Color.RED, 20000));
        VueMagicStandIn.Size quarter = receiver.expectedViewSize(4);
        // Every frame, standby included, carries view type 4 and the receiver's expected size for
        // that type.
        for (VueMagicStandIn.Frame f : receiver.frames()) {
            assertEquals(4, f.viewType());
            assertEquals(quarter.width(), f.imageWidth());
            assertEquals(quarter.height(), f.imageHeight());
        }
    }

    @Test
    public void wrongPasswordAsksAgainThenRightOneConnects() throws Exception {
        startAndSearch(false);
        tapRowAndPosition(R.id.vue_center_button);
        enterPassword("9999");
        assertTrue("refused", Host.waitUntil(() -> receiver.loginAttempts().size() == 1, 20000));
        // A refused login opens no session, and the app asks for the password again.
        assertFalse(receiver.loginAttempts().get(0).accepted());
        // The password dialog opens again (onPasswordRequired -> dialog 0).
        assertTrue("asked again", Host.waitUntil(() -> Host.dialog() != null
                && activity.getString(R.string.password_input).equals(
                        shadowOf(Host.dialog()).getTitle().toString()), 20000));
        enterPassword("1234");
        assertTrue("live", Host.waitUntil(() -> receiver.isLive() && receiver.frameCount() > 0, 30000));
        VueMagicStandIn.LoginAttempt second = receiver.loginAttempts().get(1);
        assertTrue(second.accepted());
        // The second, accepted login keeps the centre button's view type, 1, and the first frame
        // has that type's width.
        assertEquals(1, second.viewType());
        assertEquals(receiver.expectedViewSize(1).width(), receiver.frames().get(0).imageWidth());
    }

    @Test
    public void moveWhileConnected() throws Exception {
        connect(R.id.vue_left_button, "1234");
        activity.findViewById(R.id.multi_button).performClick();
        AlertDialog control = Host.dialog();
        assertNotNull("control dialog", control);
        // While connected, the control dialog hides the start-position section and moves the
        // picture instead.
        assertEquals(View.GONE, control.findViewById(R.id.vumagic_start_position).getVisibility());
        int before = receiver.frameCount();
        control.findViewById(R.id.vue_right_bottom_button).performClick();
        // The other buttons are disabled at once while the move runs, and the dialog closes when
        // it is done.
        assertFalse(control.findViewById(R.id.vue_center_button).isEnabled());
        assertTrue("dialog closes", Host.waitUntil(() -> !control.isShowing(), 15000));
        // Exactly one position change reached the receiver, with the values it records for this
        // move.
        assertEquals(List.of(new VueMagicStandIn.PositionChange(7, 4, Host.TEST_ADDRESS)),
                receiver.positionChanges());
        // The picture is sent again at the new size.
        assertTrue(Host.waitUntil(() -> receiver.frameCount() > before, 10000));
        VueMagicStandIn.Frame last = receiver.frames().get(receiver.frameCount() - 1);
        assertEquals(7, last.viewType());
        assertEquals(receiver.expectedViewSize(7).width(), last.imageWidth());
        assertEquals(receiver.expectedViewSize(7).height(), last.imageHeight());
    }

    @Test
    public void disconnectFromRowOrByReceiver() throws Exception {
        connect(R.id.vue_center_button, "1234");
        // The disconnect button shows only while the row is connected.
        assertTrue(Host.waitUntil(() -> vueMagicRow() != null && vueMagicRow()
                .findViewById(R.id.disconnectButton).getVisibility() == View.VISIBLE, 10000));
        vueMagicRow().findViewById(R.id.disconnectButton).performClick();
        // One request from the app, and the link closed.
        assertTrue("disconnect request", Host.waitUntil(() -> receiver.disconnectRequests() == 1
                && !receiver.isLinkOpen(), 20000));
        assertTrue("row not connected", Host.waitUntil(() -> vueMagicRow() != null && vueMagicRow()
                .findViewById(R.id.disconnectButton).getVisibility() != View.VISIBLE, 10000));
        assertNull(ServiceController.getInstance().getConnectedProjector());

        // Again (the password is kept: no password dialog), then the receiver ends the link.
        tapRowAndPosition(R.id.vue_center_button);
        // Two logins in all show the reconnect logged in again without a new password dialog.
        assertTrue("live again", Host.waitUntil(receiver::isLive, 30000));
        assertEquals(2, receiver.loginAttempts().size());
        // endLink reports whether it closed a link; the app must notice and report the loss with a
        // toast.
        assertTrue(receiver.endLink());
        String lost = activity.getString(R.string.projector_disconnected_from);
        assertTrue("reported", Host.waitUntil(() -> ShadowToast.showedToast(lost), 20000));
        assertNull(ServiceController.getInstance().getConnectedProjector());
        // Still one: a link the receiver ended draws no disconnect request from the app.
        assertEquals(1, receiver.disconnectRequests());
    }

    @Test
    public void webAndRemoteButtons() throws Exception {
        // Set before the search so its reply offers both buttons.
        receiver.webRemote = true;
        startAndSearch(false);
        View row = openSubmenu();
        assertEquals(View.VISIBLE, row.findViewById(R.id.web_setting_button).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.browser_remocon_button).getVisibility());
        row.findViewById(R.id.web_setting_button).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The web button opens the receiver's address over http.
        assertEquals("http://" + Host.TEST_ADDRESS, web.getDataString());
        row.findViewById(R.id.browser_remocon_button).performClick();
        Intent remote = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, remote.getAction());
        assertEquals("http://" + Host.TEST_ADDRESS + activity.getString(R.string.browser_remocon_url),
                remote.getDataString());

        // A receiver with a password set: the buttons tell so instead.
        receiver.passwordSet = true;
        // The new password setting shows only after a fresh search from the PJSearch button.
        activity.findViewById(R.id.PJSearch).performClick();
        assertTrue("searched again", Host.waitUntil(() -> receiver.searchRequests().size() == 2
                && Host.dialog() == null && vueMagicRow() != null, 30000));
        openSubmenu().findViewById(R.id.browser_remocon_button).performClick();
        AlertDialog error = Host.dialog();
        assertNotNull(error);
        // With a password set, the remote button shows this error dialog and starts nothing.
        assertEquals(activity.getString(R.string.vuemusic_admin_err),
                shadowOf(error).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void receiverGoneAtConnectReportsLoss() throws Exception {
        startAndSearch(false);
        // Stopped after the search, so the row is listed but nothing answers the connection.
        receiver.stop();
        tapRowAndPosition(R.id.vue_center_button);
        enterPassword("1234");
        String lost = activity.getString(R.string.projector_disconnected_from);
        assertTrue("reported", Host.waitUntil(() -> ShadowToast.showedToast(lost), 20000));
        assertNull(ServiceController.getInstance().getConnectedProjector());
        // The progress dialog still closes after the failure.
        assertTrue("progress closed", Host.waitUntil(() -> Host.dialog() == null, 10000));
    }
}
