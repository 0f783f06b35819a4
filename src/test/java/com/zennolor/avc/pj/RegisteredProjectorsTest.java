/*
 * Drives the registered-projector list screen end to end under Robolectric. Each test seeds
 * files/default.xml, and sometimes the projectorinfo folders, then launches the main screen
 * through Host. It opens the list screen from the intent the main screen asked to start, and acts
 * as the user on rows, dialogs and typed keys. Helpers build list-file XML, locate rows and
 * fields, type keys through an input connection, and wait on dialogs or toasts. The projector
 * field answers the app over the network and records identify requests, password attempts and init
 * lines for the assertions. A result reaches the main screen only through returnToMain, which
 * replays the finished screen's result code and intent.
 */
package com.zennolor.avc.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.zennolor.avc.pj.app.WMIPSearchActivity;
import com.zennolor.avc.pj.app.WMLiveActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import standin.ExternalStorageDocumentsStandIn;
import standin.ProjectorStandIn;

/**
 * The registered-projector screen (WMIPSearchActivity), opened from the main screen's IP search
 * button, against the projector stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisteredProjectorsTest {
    /** The import/export folder that the screen names (the host's part creates it). */
    private static final File USER_DIR = new File("/data/data/com.zennolor.avc.pj/files/projectorinfo");
    /** The projector name as the app stores it from a reply: 15 characters. */
    private static final String PJ_NAME = "MEETING-ROOM   ";
    /**
     * The id the projector reports, used by entries that should match it; rows with another id,
     * such as PJ000088, belong to no running projector.
     */
    private static final String PJ_ID = "PJ000077";
    private static final String IP = Host.TEST_ADDRESS;

    /**
     * Started in setUp and stopped in tearDown; tests set its name, number, feature flags and
     * password before launch, then read back its identify count, password attempts and init lines.
     */
    private final ProjectorStandIn projector = new ProjectorStandIn();
    /**
     * Kept so openScreen can take the intent the main screen started and returnToMain can hand the
     * result back to it.
     */
    private ActivityController<WMLiveActivity> main;
    /** The intent the main screen started the screen with (request 10). */
    private Intent started;
    /**
     * Replaced on every openScreen call, so helpers such as row and top always act on the latest
     * screen.
     */
    private WMIPSearchActivity screen;

    @Before
    public void setUp() throws Exception {
        Host.resetSingletons();
        Host.prepareDevice();
        clearUserDir();
        // Given without padding; the app keeps it as PJ_NAME, padded to 15 characters, as the
        // register test checks.
        projector.name = "MEETING-ROOM";
        projector.number = PJ_ID;
        projector.start();
    }

    @After
    public void tearDown() throws Exception {
        ServiceController sc = ServiceController.getInstance();
        // Live is stopped only when the service is bound and live, and the wait of up to 10 s lets
        // the session close before the projector stops.
        if (sc.isReferServiceIf() && Host.isLive()) {
            sc.liveStop(Host.app().getPackageName());
            Host.waitUntil(() -> !Host.isLive(), 10000);
        }
        projector.stop();
        // Cleared again so a test's exported files don't change the next test's proposed export
        // number or import list.
        clearUserDir();
    }

    // ---- the host's part and the user's hands ------------------------------------------------

    private static void clearUserDir() throws Exception {
        // Only direct files are deleted, which is enough because tests write no subfolders here; a
        // missing folder is simply created below.
        if (USER_DIR.exists()) {
            for (File f : USER_DIR.listFiles()) {
                Files.delete(f.toPath());
            }
        }
        // Every test starts with the folder present and empty, which the export numbering and
        // import listing rely on.
        USER_DIR.mkdirs();
    }

    /** One <index> record of the list file (flags named by tag are "true"). */
    private static String entry(String alias, String name, String id, String ip, String... flags) {
        // Lines end in CRLF; each flag adds a tag holding true, e.g. "VueMagicMode" gives "
        // <VueMagicMode>true</VueMagicMode>". An empty id gives "<id></id>", which the screen
        // shows as "----".
        StringBuilder s = new StringBuilder(" <index>\r\n  <id>" + id + "</id>\r\n  <name>" + name
                + "</name>\r\n  <ip>" + ip + "</ip>\r\n  <alias>" + alias + "</alias>\r\n");
        for (String flag : flags) {
            s.append("  <").append(flag).append(">true</").append(flag).append(">\r\n");
        }
        return s.append(" </index>\r\n").toString();
    }

    private static String listFile(String... entries) {
        // size is the entry count, so listFile() with no entries gives size 0 and an empty body;
        // the numbering test uses such files only for their names.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n<pj_registration_indexes>\r\n <size>"
                + entries.length + "</size>\r\n" + String.join("", entries) + "</pj_registration_indexes>\r\n";
    }

    /** The list a previous run of the app left in files/default.xml. */
    private static void writeDefaultList(String... entries) throws Exception {
        // Written before launch so the screen loads it as the stored list.
        Files.write(new File(Host.app().getFilesDir(), "default.xml").toPath(),
                listFile(entries).getBytes(StandardCharsets.UTF_8));
    }

    private static String defaultList() throws Exception {
        // Read after each change to check what the screen saved; default.xml is rewritten by
        // edits, deletes, registers and imports.
        return read(new File(Host.app().getFilesDir(), "default.xml"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first start of the app: the launcher, the EULA agreed, the service bound, and the main
     * screen's own search finished (its panel lists the stand-in, its progress dialog is gone).
     */
    private void launch() {
        // Order matters: launcher, EULA, then a wait of up to 30 s until the main panel lists the
        // projector and no dialog shows, so the list screen never opens over the main screen's own
        // search.
        main = Host.launch();
        Host.agreeEula(main);
        ListView panel = main.get().findViewById(R.id.list);
        assertTrue(Host.waitUntil(() -> panel.getCount() > 0 && Host.dialog() == null, 30000));
    }

    /** The main screen's IP search button; the started screen is created and shown. */
    private WMIPSearchActivity openScreen() {
        // The button starts the screen for a result with request code 10.
        main.get().findViewById(R.id.ipsearch_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(10, request.requestCode);
        started = request.intent;
        // The same start is also queued as a plain started activity; draining it keeps later
        // getNextStartedActivity calls on the main activity from returning it.
        shadowOf(main.get()).getNextStartedActivity(); // the same start, in the plain list
        // Built from the captured intent and taken through setup so it is created, resumed and
        // visible, then given 100 ms for its first work.
        screen = Robolectric.buildActivity(WMIPSearchActivity.class, started).setup().get();
        Host.runFor(100);
        return screen;
    }

    /** The screen's result handed back to the main screen, as the system does on finish. */
    private void returnToMain() {
        // Valid only after the screen has finished; its result code and intent are delivered to
        // the main activity with the original intent, as the system would.
        assertTrue(screen.isFinishing());
        shadowOf(main.get()).receiveResult(started, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        Host.runFor(50);
    }

    /** Connects to a row that matches the projector, through the screen, and waits until live. */
    private void connectThroughScreen(int position) {
        // Connect button, OK on the confirmation, up to 20 s for the screen to finish, result
        // handed back, then up to 30 s until live.
        openScreen();
        click(row(position), R.id.connect_button);
        clickDialog(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(screen::isFinishing, 20000));
        returnToMain();
        assertTrue(Host.waitUntil(Host::isLive, 30000));
    }

    private View top() {
        return screen.getWindow().getDecorView();
    }

    private ListView list() {
        return screen.findViewById(R.id.listView1);
    }

    /** The row view of a list position, as laid out on the screen. */
    private View row(int position) {
        // Runs 50 ms first so layout after a tap or delete is done; children are counted from the
        // first visible position, so position 3 with first visible 1 is child 2, and a row
        // scrolled off fails the assert.
        Host.runFor(50);
        ListView list = list();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " laid out", row);
        return row;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Counts as marked only when both hold: the name is in the pj_select colour and the disconnect
     * button is visible.
     */
    private boolean marked(View row) {
        return ((TextView) row.findViewById(R.id.text_ipsearch_name1)).getCurrentTextColor()
                == Host.app().getColor(R.color.pj_select)
                && row.findViewById(R.id.disconnectButton).getVisibility() == View.VISIBLE;
    }

    private void tapRow(int position) {
        ListView list = list();
        // Passes the row view and its id as a touch on the row would; tapping the same row twice
        // expands and then collapses it, as the first test shows.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        Host.runFor(50);
    }

    private void click(View root, int id) {
        // The visibility check makes a click on a hidden button fail the test instead of doing
        // nothing.
        View v = root.findViewById(id);
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        Host.runFor(50);
    }

    /** Keys typed one by one into whichever field has the focus, as a keyboard commits them. */
    private static void type(View root, String keys) {
        // Each character is committed through the focused view's input connection, so the field's
        // filters and watchers see it as keyboard input; focus is looked up per key because filled
        // octets move it.
        for (char key : keys.toCharArray()) {
            View focused = root.findFocus();
            assertNotNull("a field has the focus", focused);
            focused.onCreateInputConnection(new EditorInfo()).commitText(String.valueOf(key), 1);
        }
        Host.runFor(20);
    }

    private static String field(View root, int id) {
        return ((EditText) root.findViewById(id)).getText().toString();
    }

    private static boolean enabled(View root, int id) {
        return root.findViewById(id).isEnabled();
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree has none.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editTextIn(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user types into the dialog's text field and presses OK. */
    private static void answer(AlertDialog dialog, String text) {
        // Focus is set before clearing because type writes into whichever view has it.
        View root = dialog.getWindow().getDecorView();
        EditText field = editTextIn(root);
        field.requestFocus();
        field.getText().clear();
        type(root, text);
        clickDialog(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The dialog on top once it shows the given message (or title). */
    private static AlertDialog awaitDialog(int resId, long timeoutMs) {
        // Matches on the message or the title; String.valueOf turns a missing one into "null",
        // which never equals a resource string.
        String text = Host.app().getString(resId);
        assertTrue("dialog " + text, Host.waitUntil(() -> {
            AlertDialog d = Host.dialog();
            return d != null && (text.equals(String.valueOf(shadowOf(d).getMessage()))
                    || text.equals(String.valueOf(shadowOf(d).getTitle())));
        }, timeoutMs));
        return Host.dialog();
    }

    private static void clickDialog(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Host.runFor(50);
    }

    /**
     * Only the latest toast is compared, so a toast already replaced by a newer one is not found.
     */
    private static boolean toastShows(int resId, long timeoutMs) {
        String text = Host.app().getString(resId);
        return Host.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), timeoutMs);
    }

    /**
     * Long-press opens the edit menu, where item 0 edits and item 1 deletes; OK on the following
     * message confirms.
     */
    private void deleteRow(int position) {
        row(position).performLongClick();
        shadowOf(awaitDialog(R.string.ipsearch_edit_title, 1000)).clickOnItem(1);
        clickDialog(awaitDialog(R.string.ipsearch_delete_msg, 1000), DialogInterface.BUTTON_POSITIVE);
    }

    /** Expands the row, presses a page button and returns the page the browser is asked for. */
    private String openPage(int buttonId) {
        // The page buttons sit in the row's expanded part, so the row is tapped first; the started
        // activity is polled for up to 20 s, the array letting the lambda keep what it read.
        tapRow(0);
        click(row(0), buttonId);
        Intent[] view = new Intent[1];
        assertTrue(Host.waitUntil(() -> (view[0] = shadowOf(screen).getNextStartedActivity()) != null, 20000));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        return view[0].getDataString();
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void listShowsRowsFromDefaultXmlAndExpandsByFlags() throws Exception {
        // Room A carries the projector's id and address with two flags; Lobby has an empty id and
        // only the VueMagicMode flag.
        writeDefaultList(
                entry("Room A", PJ_NAME, PJ_ID, IP, "signage_settings", "browser_moderator"),
                entry("Lobby", "VM-RECEIVER", "", "169.254.10.20", "VueMagicMode"));
        launch();
        openScreen();

        assertEquals(2, list().getCount());
        View room = row(0);
        assertEquals("Room A", text(room, R.id.text_ipsearch_name1));
        assertEquals("MEETING-ROOM", text(room, R.id.text_ipsearch_pjname1));
        assertEquals(PJ_ID, text(room, R.id.text_ipsearch_idname));
        assertEquals(View.GONE, room.findViewById(R.id.item_bottom).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.disconnectButton).getVisibility());
        View lobby = row(1);
        assertEquals("Lobby", text(lobby, R.id.text_ipsearch_name1));
        // An empty id is shown as "----".
        assertEquals("----", text(lobby, R.id.text_ipsearch_idname));

        // Expanded, the upper part hides and the lower shows; the signage and moderator buttons
        // follow their flags, remocon has none, and identify and web setting show without a flag
        // of their own.
        tapRow(0);
        room = row(0);
        assertEquals(View.GONE, room.findViewById(R.id.item_upper).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.item_bottom).getVisibility());
        assertEquals("Room A", text(room, R.id.text_ipsearch_name2));
        assertEquals(View.VISIBLE, room.findViewById(R.id.connect_check_button_layout).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.signage_setting_button_layout).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.browser_remocon_button_layout).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.browser_moderator_button_Layout).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.web_setting_button).getVisibility());

        tapRow(0);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.item_upper).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.item_bottom).getVisibility());
    }

    @Test
    public void aRowDrawnInTheViewOfAVueMagicRowShowsItsButtons() throws Exception {
        // Lobby comes first, so deleting it makes Room A reuse the view laid out for the VueMagic
        // row.
        writeDefaultList(entry("Lobby", "VM-RECEIVER", "", "169.254.10.20", "VueMagicMode"),
                entry("Room A", PJ_NAME, PJ_ID, IP, "signage_settings", "browser_remocon", "browser_moderator"));
        launch();
        openScreen();
        View lobby = row(0);
        deleteRow(0); // Room A moves up into the Lobby row's view
        // assertSame proves the view was reused, so the button checks below test a recycled view.
        assertSame(lobby, row(0));
        tapRow(0);
        for (int id : new int[] {R.id.connect_check_button, R.id.signage_setting_button,
                R.id.browser_remocon_button, R.id.browser_moderator_button, R.id.web_setting_button}) {
            assertTrue(row(0).findViewById(id).isShown());
        }
    }

    @Test
    public void registerByIpLooksTheProjectorUpAndSavesTheRow() throws Exception {
        launch();
        openScreen();
        click(top(), R.id.addIPButton);
        AlertDialog dialog = Host.dialog();
        View form = dialog.findViewById(R.id.layout_root);
        // With every field empty, neither lookup nor register is allowed.
        assertFalse(enabled(form, R.id.button_ipsearch_confirm));
        assertFalse(enabled(form, R.id.button_ipsearch_regist));

        // The user taps the first octet and types; full octets move on by themselves, a dot too.
        form.findViewById(R.id.edit_IP1).requestFocus();
        // "169" fills octet 1 and moves on, "254" fills octet 2, "10" then the dot moves to octet
        // 4, and "1" stays there; four filled octets enable confirm, while register still waits
        // for a lookup.
        type(form, "16925410.1");
        assertEquals("169", field(form, R.id.edit_IP1));
        assertEquals("254", field(form, R.id.edit_IP2));
        assertEquals("10", field(form, R.id.edit_IP3));
        assertEquals("1", field(form, R.id.edit_IP4));
        assertTrue(enabled(form, R.id.button_ipsearch_confirm));
        assertFalse(enabled(form, R.id.button_ipsearch_regist));

        // Nothing answers at the address.
        projector.stop();
        click(form, R.id.button_ipsearch_confirm);
        assertTrue(toastShows(R.string.no_projector_detected, 40000));
        assertEquals("", field(form, R.id.text_idName));

        projector.start();
        click(form, R.id.button_ipsearch_confirm);
        // After restart the lookup fills the id and the padded name from the projector's reply.
        assertTrue(Host.waitUntil(() -> !field(form, R.id.text_idName).isEmpty(), 20000));
        assertEquals(PJ_ID, field(form, R.id.text_idName));
        assertEquals(PJ_NAME, field(form, R.id.text_pjName));

        // Register becomes enabled only once an alias is typed.
        form.findViewById(R.id.edit_name).requestFocus();
        type(form, "Room A");
        assertTrue(enabled(form, R.id.button_ipsearch_regist));
        click(form, R.id.button_ipsearch_regist);

        // Saving closes the form, adds the row and writes the looked-up id and name with the typed
        // address and alias.
        assertFalse(dialog.isShowing());
        assertEquals(1, list().getCount());
        assertEquals("Room A", text(row(0), R.id.text_ipsearch_name1));
        String saved = defaultList();
        assertTrue(saved, saved.contains("<id>PJ000077</id>"));
        assertTrue(saved, saved.contains("<name>" + PJ_NAME + "</name>"));
        assertTrue(saved, saved.contains("<ip>169.254.10.1</ip>"));
        assertTrue(saved, saved.contains("<alias>Room A</alias>"));
    }

    @Test
    public void editAndDeleteRewriteDefaultXmlAndTheRegisterFollows() throws Exception {
        // Only Room A, at position 1, matches the projector.
        writeDefaultList(entry("Room B", "OTHER-PJ       ", "PJ000088", "169.254.10.30"),
                entry("Room A", PJ_NAME, PJ_ID, IP));
        launch();
        // After this the service holds position 1 as the connected row.
        connectThroughScreen(1); // the service registers row 1 as the connected one
        openScreen();

        // Item 0 of the long-press menu opens the form filled from the row.
        row(0).performLongClick();
        shadowOf(awaitDialog(R.string.ipsearch_edit_title, 1000)).clickOnItem(0);
        View form = Host.dialog().findViewById(R.id.layout_root);
        assertEquals("Room B", field(form, R.id.edit_name));
        assertEquals("30", field(form, R.id.edit_IP4));
        assertEquals("PJ000088", field(form, R.id.text_idName));
        EditText alias = form.findViewById(R.id.edit_name);
        alias.requestFocus();
        alias.getText().clear();
        type(form, "Room C");
        click(form, R.id.button_ipsearch_regist);
        assertEquals("Room C", text(row(0), R.id.text_ipsearch_name1));
        assertTrue(defaultList().contains("<alias>Room C</alias>"));
        assertTrue(defaultList().contains("<ip>169.254.10.30</ip>"));

        // Deleting row 0, above the connected row, moves the service's register position from 1 to
        // 0, and the connected row stays marked.
        deleteRow(0);
        assertEquals(1, list().getCount());
        assertFalse(defaultList().contains("PJ000088"));
        assertEquals(0, ServiceController.getInstance().getIPSearchRegisterPosition());
        assertTrue(marked(row(0)));
    }

    @Test
    public void connectAsksToUpdateAChangedRowThenTheMainScreenGoesLive() throws Exception {
        // The stored name OLD-NAME differs from what the projector reports, which triggers the
        // update question after connecting.
        writeDefaultList(entry("Room A", "OLD-NAME", PJ_ID, IP));
        launch();
        openScreen();

        click(row(0), R.id.connect_button);
        AlertDialog ask = Host.dialog();
        // The confirmation title names the alias and id, e.g. "'Room A' (PJ000077)".
        assertTrue(shadowOf(ask).getTitle().toString().contains("'Room A' (PJ000077)"));
        clickDialog(ask, DialogInterface.BUTTON_POSITIVE);

        // The projector at the address answers with another name: update the row first?
        clickDialog(awaitDialog(R.string.ipsearch_connect_confirm_msg, 20000), DialogInterface.BUTTON_POSITIVE);
        // Accepting the update writes the reported, padded name into default.xml.
        assertTrue(defaultList().contains("<name>" + PJ_NAME + "</name>"));

        assertTrue(Host.waitUntil(screen::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The result holds a ProjectorStatus under "PJStatus", whose getPjName gives the id here,
        // plus its address and ConnectKind 1.
        ProjectorStatus chosen = result.getParcelableExtra("PJStatus");
        assertEquals(PJ_ID, chosen.getPjName());
        assertEquals(IP, chosen.getPjIpAddr());
        assertEquals(1, result.getIntExtra("ConnectKind", 0));

        returnToMain();
        assertTrue(Host.waitUntil(Host::isLive, 30000));
        assertEquals(PJ_ID, ServiceController.getInstance().getConnectedProjector().getPjName());
        // The projector sees an INIT line within 5 s of going live.
        assertTrue(projector.waitForInitLine("INIT", 5000));
    }

    @Test
    public void identifySendsTheLedRequest() throws Exception {
        // Signage is set both on the projector and in the entry; one identify press must reach the
        // projector exactly once.
        projector.signage = true;
        writeDefaultList(entry("Room A", PJ_NAME, PJ_ID, IP, "signage_settings"));
        launch();
        openScreen();
        tapRow(0);
        click(row(0), R.id.connect_check_button);
        assertTrue(Host.waitUntil(() -> projector.identifyCount() == 1, 20000));
    }

    @Test
    public void webPagesOpenInTheBrowserUnlessAPasswordIsSet() throws Exception {
        projector.signage = true;
        projector.browserRemocon = true;
        projector.conference = true;
        writeDefaultList(entry("Room A", PJ_NAME, PJ_ID, IP,
                "signage_settings", "browser_remocon", "browser_moderator"));
        launch();
        openScreen();

        // Each button opens a page under the row's address: the root for web setting, then
        // /signage, /remote and /moderator.
        assertEquals("http://169.254.10.1", openPage(R.id.web_setting_button));
        assertEquals("http://169.254.10.1/signage", openPage(R.id.signage_setting_button));
        assertEquals("http://169.254.10.1/remote", openPage(R.id.browser_remocon_button));
        assertEquals("http://169.254.10.1/moderator", openPage(R.id.browser_moderator_button));

        // With setPassword set, web setting shows the admin error dialog and no browser is
        // started.
        projector.setPassword = true;
        click(row(0), R.id.web_setting_button);
        awaitDialog(R.string.vuemusic_admin_err, 20000);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void passwordDialogSendsThePasswordAndAsksAgainWhenWrong() throws Exception {
        // The projector demands "secret"; the wrong answer is recorded as not ok and the dialog
        // comes back, the right one lets the identify through.
        projector.password = "secret";
        projector.signage = true;
        writeDefaultList(entry("Room A", PJ_NAME, PJ_ID, IP, "signage_settings"));
        launch();
        openScreen();
        tapRow(0);
        click(row(0), R.id.connect_check_button);

        answer(awaitDialog(R.string.password_input, 20000), "wrong");
        assertTrue(Host.waitUntil(() -> projector.passwordAttempts().size() == 1, 20000));
        assertFalse(projector.passwordAttempts().get(0).ok());
        answer(awaitDialog(R.string.password_input, 20000), "secret");
        assertTrue(Host.waitUntil(() -> projector.identifyCount() == 1, 20000));
        assertTrue(projector.passwordAttempts().get(1).ok());
    }

    @Test
    public void exportWritesTheListUnderTheChosenNameAndAsksBeforeOverwriting() throws Exception {
        // Team.xml already holds another list, so saving under "Team" must ask before overwriting.
        write(new File(USER_DIR, "Team.xml"), listFile(entry("Old", "OTHER-PJ       ", "PJ000088", "169.254.10.30")));
        writeDefaultList(entry("Room A", PJ_NAME, PJ_ID, IP));
        launch();
        openScreen();

        click(top(), R.id.exportButton);
        AlertDialog name = awaitDialog(R.string.ipsearch_export_msg, 1000);
        // With no numbered file in the folder, PJList0000 is proposed; after it is written,
        // PJList0001 comes next.
        assertEquals("PJList0000", editTextIn(name.getWindow().getDecorView()).getText().toString());
        clickDialog(name, DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastShows(R.string.ipsearch_export_success_msg, 2000));
        String exported = read(new File(USER_DIR, "PJList0000.xml"));
        assertTrue(exported, exported.contains("<id>PJ000077</id>") && exported.contains("<alias>Room A</alias>"));

        click(top(), R.id.exportButton);
        name = awaitDialog(R.string.ipsearch_export_msg, 1000);
        assertEquals("PJList0001", editTextIn(name.getWindow().getDecorView()).getText().toString());
        answer(name, "Team");
        // After confirming, Team.xml holds only the current list, with the old entry gone.
        clickDialog(awaitDialog(R.string.ipsearch_export_confirm_msg, 1000), DialogInterface.BUTTON_POSITIVE);
        String team = read(new File(USER_DIR, "Team.xml"));
        assertTrue(team, team.contains("<id>PJ000077</id>") && !team.contains("PJ000088"));

        // Deleting the only row leaves nothing to export, so the error dialog shows instead of the
        // name dialog.
        deleteRow(0);
        click(top(), R.id.exportButton);
        awaitDialog(R.string.ipsearch_export_error_msg, 1000);
    }

    @Test
    public void importReplacesTheListAskingFirstWhenItChanged() throws Exception {
        // team.xml holds two entries; notes.txt sits beside it and is not offered.
        write(new File(USER_DIR, "team.xml"), listFile(
                entry("Room B", "OTHER-PJ       ", "PJ000088", "169.254.10.30"),
                entry("Room C", "THIRD-PJ       ", "PJ000099", "169.254.10.31")));
        write(new File(USER_DIR, "notes.txt"), "not a list");
        writeDefaultList(entry("Room A", PJ_NAME, PJ_ID, IP));
        launch();
        openScreen();

        click(top(), R.id.importButton);
        AlertDialog choose = awaitDialog(R.string.ipsearch_import, 1000);
        assertEquals(1, choose.getListView().getCount());
        assertEquals("team.xml", choose.getListView().getItemAtPosition(0));
        shadowOf(choose).clickOnItem(0);
        clickDialog(choose, DialogInterface.BUTTON_POSITIVE);
        assertTrue(toastShows(R.string.ipsearch_import_success_msg, 2000));
        assertEquals(2, list().getCount());
        assertEquals("Room B", text(row(0), R.id.text_ipsearch_name1));
        assertTrue(defaultList().contains("<id>PJ000099</id>"));
        assertFalse(defaultList().contains("PJ000077"));

        // After this deletion the list differs from the import, so importing again asks first; OK
        // is pressed without a new choice and team.xml is read again.
        deleteRow(0); // the list changed since the import
        click(top(), R.id.importButton);
        clickDialog(awaitDialog(R.string.ipsearch_import, 1000), DialogInterface.BUTTON_POSITIVE);
        clickDialog(awaitDialog(R.string.ipsearch_import_confirm_msg, 1000), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list().getCount());
        assertTrue(defaultList().contains("<id>PJ000088</id>"));

        // With no list file left, import shows its error dialog.
        Files.delete(new File(USER_DIR, "team.xml").toPath());
        click(top(), R.id.importButton);
        awaitDialog(R.string.ipsearch_import_error_msg, 1000);
    }

    @Test
    public void disconnectStopsLiveAndUnmarksTheRow() throws Exception {
        writeDefaultList(entry("Room B", "OTHER-PJ       ", "PJ000088", "169.254.10.30"),
                entry("Room A", PJ_NAME, PJ_ID, IP));
        launch();
        connectThroughScreen(1);

        openScreen();
        // Only the connected row is marked; disconnecting stops live, unmarks it, sends QUIT and
        // shows a toast.
        assertFalse(marked(row(0)));
        assertTrue(marked(row(1)));
        click(row(1), R.id.disconnectButton);

        assertTrue(Host.waitUntil(() -> !Host.isLive() && !marked(row(1)), 20000));
        assertTrue(projector.initLines().contains("QUIT"));
        assertTrue(toastShows(R.string.projector_disconnected, 5000));
    }

    @Test
    public void firstStartCopiesTheOldProjectorinfoFolderThroughThePicker() throws Exception {
        // Two list files in the external projectorinfo folder are to be copied on the screen's
        // first start.
        File old = new File(Environment.getExternalStorageDirectory(), "projectorinfo");
        old.mkdirs();
        String team = listFile(entry("Room B", "OTHER-PJ       ", "PJ000088", "169.254.10.30"));
        write(new File(old, "team.xml"), team);
        write(new File(old, "PJList0003.xml"), listFile(entry("Room A", PJ_NAME, PJ_ID, IP)));
        ExternalStorageDocumentsStandIn.register();
        launch();
        openScreen();

        // The screen asks for folder access with request 200, starting at a URI ending in
        // primary:projectorinfo.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(200, pick.requestCode);
        assertTrue(String.valueOf(pick.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI))
                .endsWith("primary:projectorinfo"));
        // The user grants the folder in the system picker.
        Uri tree = ExternalStorageDocumentsStandIn.treeUri("projectorinfo");
        // Granting the tree copies both files into files/projectorinfo, team.xml byte for byte.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        Host.runFor(50);

        File copied = new File(Host.app().getFilesDir(), "projectorinfo");
        assertEquals(team, read(new File(copied, "team.xml")));
        assertTrue(new File(copied, "PJList0003.xml").exists());

        // Done once: the next start of the screen does not ask again.
        screen.finish();
        openScreen();
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
    }

    // ---- rules the jobs rest on ----------------------------------------------------------------

    @Test
    public void octetFieldsKeep0To255DropLeadingZerosAndMoveOn() {
        // 300 is refused while keeping the focus; 012 and 000 are shortened, and both move on.
        launch();
        openScreen();
        click(top(), R.id.addIPButton);
        View form = Host.dialog().findViewById(R.id.layout_root);
        form.findViewById(R.id.edit_IP1).requestFocus();
        type(form, "300");   // 300 is refused: "30" stays, the focus too
        assertEquals("30", field(form, R.id.edit_IP1));
        assertEquals(R.id.edit_IP1, form.findFocus().getId());
        type(form, ".012");  // a dot moves on; "012" becomes "12" and moves on
        type(form, "000");   // "000" becomes "0" and moves on
        type(form, "7");
        assertEquals("12", field(form, R.id.edit_IP2));
        assertEquals("0", field(form, R.id.edit_IP3));
        assertEquals("7", field(form, R.id.edit_IP4));
    }

    @Test
    public void exportNameIsTheNextFreeNumberAndKeepsToFileNameRules() throws Exception {
        // PJList0002 and PJList0005 exist, so PJList0006, one above the highest, is proposed.
        write(new File(USER_DIR, "PJList0002.xml"), listFile());
        write(new File(USER_DIR, "PJList0005.xml"), listFile());
        writeDefaultList(entry("Room A", PJ_NAME, PJ_ID, IP));
        launch();
        openScreen();

        click(top(), R.id.exportButton);
        AlertDialog dialog = awaitDialog(R.string.ipsearch_export_msg, 1000);
        View root = dialog.getWindow().getDecorView();
        EditText name = editTextIn(root);
        assertEquals("PJList0006", name.getText().toString());
        name.requestFocus();
        name.getText().clear();
        type(root, ".a:b/c\\d|e*f?g\"h<i>j;k,l\u00a5m");  // no leading dot, no reserved characters
        // Every reserved character and the leading dot are dropped, leaving only the letters.
        assertEquals("abcdefghijklm", name.getText().toString());
        type(root, "nopqrstuvw");                          // at most 16 characters
        assertEquals("abcdefghijklmnop", name.getText().toString());
        clickDialog(dialog, DialogInterface.BUTTON_NEGATIVE);

        // After PJList9999 the first gap above the lowest number is proposed.
        write(new File(USER_DIR, "PJList9999.xml"), listFile());
        click(top(), R.id.exportButton);
        dialog = awaitDialog(R.string.ipsearch_export_msg, 1000);
        // With 0002, 0005 and 9999 present, the lowest is 2 and the first free number above it is
        // 3.
        assertEquals("PJList0003", editTextIn(dialog.getWindow().getDecorView()).getText().toString());
    }

    @Test
    public void backReturnsCanceledAndTheMainScreenListensAgain() {
        launch();
        openScreen();
        // The main screen holds m_bCallbackLock while the list screen is open; back returns
        // RESULT_CANCELED, and once that result is delivered the lock is released and nothing goes
        // live.
        assertTrue(main.get().m_bCallbackLock);
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        returnToMain();
        assertFalse(main.get().m_bCallbackLock);
        assertFalse(Host.isLive());
    }
}
