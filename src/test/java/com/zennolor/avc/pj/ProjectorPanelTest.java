/*
 * Drives the main screen's projector panel the way a user would, under Robolectric, against a
 * ProjectorStandIn that setUp starts with a fixed name and ID. Each test begins with openPanel,
 * which launches WMLiveActivity, agrees to the EULA and waits until the app's own search has
 * listed the projector. The row helpers then find views by list position and tap them. Results are
 * read from what the screen shows (the info text, the latest dialog, toasts, row button
 * visibility, started intents) and from what the projector recorded: search requests, init lines,
 * password attempts and frames. tearDown ends any live session through the UI before destroying
 * the activity, then stops the projector.
 */
package com.zennolor.avc.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.zennolor.avc.pj.app.WMLiveActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.ProjectorStandIn;

/**
 * The main screen's projector panel (PJSearchFeature, ProjectorSearchAdapter) driven through its
 * own views against the projector stand-in in the test namespace: search and list, connect,
 * password, disconnect, identify, web pages, refusals and help.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectorPanelTest {
    /**
     * Upper bound in milliseconds for each Host.waitUntil poll; search and connection finish
     * asynchronously, so the tests wait for their results instead of checking them at once.
     */
    private static final long WAIT = 30000;

    /**
     * JUnit makes a new test instance for each test, so settings such as password, signage or
     * initAnswer made in one test never reach the next.
     */
    private final ProjectorStandIn projector = new ProjectorStandIn();
    /**
     * Set by openPanel; tearDown checks for null because a test can fail before the activity is
     * launched.
     */
    private ActivityController<WMLiveActivity> controller;
    private WMLiveActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Clears the app's singletons so that state from an earlier test does not leak into this
        // one.
        Host.resetSingletons();
        Host.prepareDevice();
        // The listed row shows the number as its ID, and the connection confirmation shows both
        // the name and the number.
        projector.name = "MEETING-ROOM";
        projector.number = "PJ000077";
        // Started before the app launches so that the first search, run by openPanel, finds it.
        projector.start();
    }

    @After
    public void tearDown() {
        // The finally block stops the projector even when disconnecting or destroying the activity
        // throws.
        try {
            if (controller != null) {
                // disconnect() asserts the disconnection toast, so it runs only while a session is
                // live; otherwise that toast would never come.
                if (live()) {
                    disconnect();
                }
                controller.pause().stop().destroy();
            }
        } finally {
            projector.stop();
        }
    }

    // ---- The user's steps ---------------------------------------------------------------------

    /** First start: EULA agreed; the panel opens and the app's own search lists the stand-in. */
    private void openPanel() {
        controller = Host.launch();
        Host.agreeEula(controller);
        activity = controller.get();
        list = activity.findViewById(R.id.list);
        // Done once the info text reads PJ_INFO_TEXT_SIMPLE and no dialog, such as the search's
        // progress dialog, is still showing.
        assertTrue("search ends with the stand-in listed", Host.waitUntil(
                () -> info().equals(text(R.string.PJ_INFO_TEXT_SIMPLE)) && !showing(), WAIT));
    }

    /** The row view of the list at position, as laid out on the screen. */
    private View row(int position) {
        // Lets the main looper run for 50 ms so that the list lays out its rows before getChildAt
        // reads them.
        Host.runFor(50);
        // getChildAt counts only on-screen rows, so the adapter position is shifted by the first
        // visible one. For example, position 3 with first visible position 2 is child 1.
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " on screen", v);
        return v;
    }

    /** Taps the list row (selects it: the expanded row shows its action buttons). */
    private View expand(int position) {
        View v = row(position);
        // Goes through the list's item click listener as a tap would. The row is looked up again
        // afterwards so that the returned view is the one laid out after the click.
        list.performItemClick(v, position, list.getItemIdAtPosition(position));
        return row(position);
    }

    /** Taps the projector ID of a row and agrees to the confirmation dialog. */
    private void tapAndConfirm(int position) {
        row(position).findViewById(R.id.text_Name1).performClick();
        // The positive button of the confirmation dialog starts the connection.
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private void connect() {
        tapAndConfirm(0);
        assertTrue(Host.waitUntil(() -> toasted(R.string.succeeded_to_connect), WAIT));
    }

    /** The connected row's disconnect button; waits until the app reports the disconnection. */
    private void disconnect() {
        row(0).findViewById(R.id.disconnectButton).performClick();
        assertTrue(Host.waitUntil(() -> toasted(R.string.projector_disconnected), WAIT));
    }

    // ---- What the user sees -------------------------------------------------------------------

    private String text(int id) {
        return activity.getString(id);
    }

    private String info() {
        return ((TextView) activity.findViewById(R.id.text_ProjectorContent)).getText().toString();
    }

    /** The dialog shown last, if it still shows. */
    private static Dialog top() {
        // Idling the main looper first runs pending posts that show or dismiss dialogs, so
        // isShowing below is current.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was shown or the latest one is dismissed; older dialogs that
        // are still showing are not looked at.
        return d != null && d.isShowing() ? d : null;
    }

    private static boolean showing() {
        return top() != null;
    }

    private static String message(Dialog d) {
        // ProgressDialog extends AlertDialog, so its message is read here too. Any other dialog,
        // or null, gives an empty string, so waits that compare text keep polling instead of
        // throwing.
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
    }

    private static String title(Dialog d) {
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : "";
    }

    private boolean toasted(int id) {
        // showedToast matches any toast shown so far in the test, not only the last one, so each
        // expected message must differ from the earlier ones.
        return ShadowToast.showedToast(text(id));
    }

    private static boolean live() {
        try {
            // A RemoteException becomes an AssertionError so that the lambdas built on live() need
            // not declare it.
            return ServiceController.getInstance().getIsLive();
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private boolean rowConnected(int position) {
        // A row counts as connected when its disconnect button is visible.
        return row(position).findViewById(R.id.disconnectButton).getVisibility() == View.VISIBLE;
    }

    private Intent nextBrowserIntent() {
        // The one-element array lets the lambda store the intent it found, because a lambda may
        // only capture effectively final locals.
        Intent[] found = new Intent[1];
        assertTrue(Host.waitUntil(
                () -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null, WAIT));
        assertEquals(Intent.ACTION_VIEW, found[0].getAction());
        return found[0];
    }

    // ---- The jobs -----------------------------------------------------------------------------

    @Test
    public void searchListsTheProjectorAndKeepsTheList() {
        openPanel();
        assertEquals(1, list.getCount());
        assertEquals("PJ000077", ((TextView) row(0).findViewById(R.id.text_Name1)).getText().toString());
        // The search result is written to PJLIST.dat in the app's files directory.
        assertTrue(activity.getFileStreamPath("PJLIST.dat").exists());

        // Leaving the app and coming back: PJLIST.dat keeps the list, no new search.
        int searches = projector.searchRequests().size();
        // searches is counted before leaving; an equal count afterwards shows that no search
        // broadcast was sent on return.
        controller.userLeaving().pause().stop().restart().resume();
        Host.runFor(500);
        assertEquals(searches, projector.searchRequests().size());
        assertEquals(1, list.getCount());

        // The search button searches again: a new broadcast, the list rebuilt.
        activity.findViewById(R.id.PJSearch).performClick();
        // A count above searches shows that the new broadcast reached the projector.
        assertTrue(Host.waitUntil(() -> projector.searchRequests().size() > searches
                && info().equals(text(R.string.PJ_INFO_TEXT_SIMPLE)) && !showing(), WAIT));
        assertEquals(1, list.getCount());

        // With no projector answering, a search lasts 2 s past its broadcast; the progress
        // dialog's cancel ends it at once.
        projector.stop();
        activity.findViewById(R.id.PJSearch).performClick();
        // The progress dialog shows as soon as the button is clicked, so it is the latest dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(text(R.string.pj_searching), message(progress));
        long start = System.currentTimeMillis();
        // In this progress dialog the cancel action is on the positive button.
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitUntil(() -> !progress.isShowing()
                && info().equals(text(R.string.PJ_INFO_NO_TEXT)), WAIT));
        // The time is measured from the cancel tap, so anything under 2000 ms shows the search did
        // not run out its full wait.
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertEquals(0, list.getCount());
    }

    @Test
    public void connectWithConfirmationGoesLive() {
        openPanel();
        row(0).findViewById(R.id.text_Name1).performClick();
        AlertDialog confirm = (AlertDialog) top();
        assertEquals(text(R.string.pj_connection_title), title(confirm));
        assertTrue(message(confirm).contains("MEETING-ROOM"));
        assertTrue(message(confirm).contains("PJ000077"));

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the button's click, not what follows
        Dialog connecting = ShadowDialog.getLatestDialog();
        // The connecting dialog shows before the connection completes, so it can be checked before
        // the wait below.
        assertTrue(connecting.isShowing());
        assertEquals(text(R.string.connecting_to_projector), message(connecting));

        assertTrue(Host.waitUntil(() -> toasted(R.string.succeeded_to_connect), WAIT));
        // The connecting dialog is dismissed by the time the success toast appears.
        assertFalse(connecting.isShowing());
        assertTrue(live());
        assertTrue(rowConnected(0));
        // The standby picture reaches the projector.
        assertTrue(projector.waitForFrames(1, WAIT));
        // The first frame the projector received must decode as a picture.
        assertTrue(projector.frames().get(0).decoded());
    }

    @Test
    public void passwordDialogCancelsRetriesAndConnects() {
        // With a password set on the projector, connecting prompts for one.
        projector.password = "secret";
        openPanel();

        // Cancel: the attempt is given up.
        tapAndConfirm(0);
        assertTrue(Host.waitUntil(() -> title(top()).equals(text(R.string.password_input)), WAIT));
        AlertDialog password = (AlertDialog) top();
        // The dialog's custom view is a LinearLayout: its first child is the field and its second
        // the show-password check box.
        LinearLayout form = (LinearLayout) shadowOf(password).getView();
        EditText field = (EditText) form.getChildAt(0);
        CheckBox show = (CheckBox) form.getChildAt(1);
        field.setText("12345678901234567890");
        // Twenty characters are typed but only 16 are kept, so the field caps its input at 16.
        assertEquals(16, field.getText().length());
        show.performClick();
        // Ticking the check box switches the field to visible text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                field.getInputType());
        password.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitUntil(() -> toasted(R.string.failed_to_connect), WAIT));
        assertFalse(live());
        // Cancelling sends no password to the projector at all.
        assertTrue(projector.passwordAttempts().isEmpty());

        // A wrong password is refused and asked again; the right one connects.
        tapAndConfirm(0);
        // The same dialog object is shown again, so the field and buttons taken above are still
        // valid.
        assertTrue(Host.waitUntil(() -> top() == password, WAIT));
        field.setText("wrong");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal shows the same dialog again; the wait covers both the recorded attempt and
        // the dialog.
        assertTrue(Host.waitUntil(() -> !projector.passwordAttempts().isEmpty() && top() == password,
                WAIT));
        // The projector recorded the wrong password as not accepted.
        assertFalse(projector.passwordAttempts().get(0).ok());
        field.setText("secret");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitUntil(() -> toasted(R.string.succeeded_to_connect), WAIT));
        assertTrue(live());
    }

    @Test
    public void disconnectButtonEndsTheSession() {
        openPanel();
        connect();
        row(0).findViewById(R.id.disconnectButton).performClick();
        // The disconnecting dialog is the latest dialog right after the click.
        Dialog disconnecting = ShadowDialog.getLatestDialog();
        assertTrue(disconnecting.isShowing());
        assertEquals(text(R.string.disconnection_to_projector), message(disconnecting));

        assertTrue(Host.waitUntil(() -> toasted(R.string.projector_disconnected), WAIT));
        assertFalse(disconnecting.isShowing());
        // The projector received a QUIT line when the session ended.
        assertTrue(projector.initLines().contains("QUIT"));
        assertFalse(live());
        assertFalse(rowConnected(0));
    }

    @Test
    public void connectCheckButtonLightsTheLed() {
        projector.signage = true; // the check button shows on signage projectors
        openPanel();
        View check = expand(0).findViewById(R.id.connect_check_button);
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        // Exactly one identify request for one click.
        assertTrue(ProjectorStandIn.waitFor(() -> projector.identifyCount() == 1, WAIT));
        // Identifying the projector does not open a session.
        assertFalse(live());
    }

    @Test
    public void webButtonsOpenTheProjectorsPages() {
        projector.signage = true;
        projector.browserRemocon = true;
        projector.conference = true;
        openPanel();
        // Every page URL is built on Host.TEST_ADDRESS, the address the projector answers on.
        String base = "http://" + Host.TEST_ADDRESS;
        int[] buttons = {R.id.web_setting_button, R.id.signage_setting_button,
                R.id.browser_remocon_button, R.id.browser_moderator_button};
        // pages[i] is the URL expected for buttons[i]; the remote control and moderator paths come
        // from string resources.
        String[] pages = {base, base + "/signage", base + text(R.string.browser_remocon_url),
                base + text(R.string.browser_moderator_mode_url)};
        for (int i = 0; i < buttons.length; i++) {
            // The row is expanded again on each turn, so each button is taken from the current row
            // view.
            View button = expand(0).findViewById(buttons[i]);
            assertTrue(button.isShown());
            button.performClick();
            assertEquals(pages[i], nextBrowserIntent().getDataString());
        }

        // A projector with its password set: no page, the password error instead.
        projector.setPassword = true;
        expand(0).findViewById(R.id.web_setting_button).performClick();
        assertTrue(Host.waitUntil(() -> message(top()).equals(text(R.string.vuemusic_admin_err)),
                WAIT));
        // No browser intent is started for the refused page.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedInitShowsTheReason() {
        openPanel();
        // initAnswer sets the projector's reply to the app's connection request; each 105 reply
        // leads to its own message.
        projector.initAnswer = "105 Not App mode";
        tapAndConfirm(0);
        assertTrue(Host.waitUntil(() -> toasted(R.string.error_none_app_mode), WAIT));

        projector.initAnswer = "105 Now Standby & Not App mode";
        tapAndConfirm(0);
        assertTrue(Host.waitUntil(() -> toasted(R.string.error_none_app_mode_and_standby), WAIT));

        projector.initAnswer = "105 Run single mode";
        tapAndConfirm(0);
        // This refusal comes as a dialog rather than a toast.
        assertTrue(Host.waitUntil(
                () -> message(top()).equals(text(R.string.another_user_using_projector)), WAIT));
        // None of the three refusals leaves a session live.
        assertFalse(live());
    }

    @Test
    public void helpButtonShowsHelpAndReturnHidesIt() {
        openPanel();
        View help = activity.findViewById(R.id.Help_layout);
        activity.findViewById(R.id.help_button).performClick();
        // The help button shows the help layout.
        assertEquals(View.VISIBLE, help.getVisibility());
        activity.findViewById(R.id.return_pjsearch).performClick();
        // The return button hides the help layout again with GONE.
        assertEquals(View.GONE, help.getVisibility());
    }
}
