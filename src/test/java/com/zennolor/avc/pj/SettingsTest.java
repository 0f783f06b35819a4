/*
 * Runs the app from its main screen, opens the settings screen with the setting button and checks
 * that it shows, stores and passes on the values kept in the "PWPINFO" preferences. openSettings
 * and closeSettings move both activities through Robolectric in the order Android uses, pausing
 * one screen before the other resumes and stopping it after. tap and choose click preference rows
 * and list-dialog entries. The last test follows the chosen values to the projector: the screen
 * size in the INIT line, and the slide-show start, interval and loop in the frames it receives.
 */
package com.zennolor.avc.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.zennolor.avc.pj.app.WMLiveActivity;
import com.zennolor.avc.pj.app.WMSettingActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.MediaProviderStandIn;
import standin.ProjectorStandIn;

/** The settings screen, opened from the main screen's setting button of the running app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final ProjectorStandIn projector = new ProjectorStandIn();
    /**
     * The main screen's controller, kept so the settings screen can pause, stop and bring it back.
     */
    private ActivityController<WMLiveActivity> main;

    @Before
    public void setUp() throws Exception {
        Host.resetSingletons();
        Host.prepareDevice();
        projector.start();
    }

    @After
    public void tearDown() {
        // Host.isLive is checked so only a session a test opened gets stopped, and it has to end
        // before the projector stops.
        if (Host.isLive()) {
            ServiceController.getInstance().liveStop(Host.app().getPackageName());
            Host.waitUntil(() -> !Host.isLive(), 10000);
        }
        projector.stop();
    }

    /** The app started; the projector panel's first search has listed the stand-in. */
    private void start() {
        main = Host.launch();
        Host.agreeEula(main);
        panelListed();
    }

    private ListView panelListed() {
        ListView list = main.get().findViewById(R.id.list);
        // The panel is ready once it has a row and the search's dialog has closed; the wait allows
        // up to 30 s.
        assertTrue(Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && Host.dialog() == null, 30000));
        return list;
    }

    private static SharedPreferences pwpinfo() {
        // The service's own preferences file; tests write it before start and read it after
        // changes.
        return Host.app().getSharedPreferences("PWPINFO", Context.MODE_PRIVATE);
    }

    /** The setting button, then the started screen shown over the paused main screen. */
    private ActivityController<WMSettingActivity> openSettings() {
        main.get().findViewById(R.id.setting_button).performClick();
        // The click only records the intent; Robolectric does not start the activity, so it is
        // built from that intent by hand.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(WMSettingActivity.class.getName(), started.getComponent().getClassName());
        // Main pauses, the new screen is set up, then main stops: the lifecycle order of one
        // activity opening over another.
        main.pause();
        ActivityController<WMSettingActivity> settings =
                Robolectric.buildActivity(WMSettingActivity.class, started).setup();
        main.stop();
        // Idling the main looper runs what the screens posted during those lifecycle steps.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Back on the settings screen: the main screen comes back. */
    private void closeSettings(ActivityController<WMSettingActivity> settings) {
        settings.pause();
        // The reverse order: settings pauses, main restarts and resumes, then settings stops and
        // is destroyed.
        main.restart().resume();
        settings.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference's row in the screen's list. */
    private static void tap(WMSettingActivity screen, String key) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // The list holds other items besides preferences, so each is checked for a Preference with
        // the key; a key with no row fails with AssertionError.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // performItemClick needs a row view, made fresh from the adapter here.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps a list preference's row and picks the entry with the given value in its dialog. */
    private static void choose(WMSettingActivity screen, String key, String value) {
        tap(screen, key);
        ListPreference pref = (ListPreference) screen.findPreference(key);
        AlertDialog dialog = Host.dialog();
        assertNotNull(dialog);
        // findIndexOfValue turns the stored value, e.g. "30", into the position of its entry in
        // the dialog's list.
        shadowOf(dialog).clickOnItem(pref.findIndexOfValue(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CharSequence summary(WMSettingActivity screen, String key) {
        return screen.findPreference(key).getSummary();
    }

    @Test
    public void opensWithTheServiceValues() {
        // The settings an earlier run left in the service's preferences.
        pwpinfo().edit().putBoolean("OneShot", false).putString("TimeOut", "60")
                .putString("SsStart", "NOW").putString("SsLoop", "NOT_LOOP")
                .putString("SsInterval", "30").putString("XGA", "WXGA").commit();
        // commit writes at once, so the values are stored before the app starts and reads them.
        start();
        WMSettingActivity screen = openSettings().get();

        assertFalse(((SwitchPreference) screen.findPreference("one_shot_key")).isChecked());
        assertEquals("60", ((ListPreference) screen.findPreference("time_out_key")).getValue());
        // The timeout summary is the resource text plus the value, e.g. ": 60 minutes" for "60".
        assertEquals(str(R.string.time_out_summary) + ": 60 minutes", summary(screen, "time_out_key").toString());
        assertEquals(str(R.string.ss_start_summary_now), summary(screen, "ss_start_key").toString());
        assertEquals(str(R.string.ss_loop_summary_not_loop), summary(screen, "ss_loop_key").toString());
        assertEquals(str(R.string.ss_interval_summary_30), summary(screen, "ss_interval_key").toString());
        assertEquals(str(R.string.wide_wxga), summary(screen, "wide_key").toString());
        // Nothing is live yet, so the screen size can still be changed.
        assertTrue(screen.findPreference("wide_key").isEnabled());
    }

    @Test
    public void linksVersionAndLicence() throws Exception {
        start();
        WMSettingActivity screen = openSettings().get();
        assertEquals("1.0", summary(screen, "pana_version").toString());

        tap(screen, "pana_help_info_url");
        Intent support = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(str(R.string.pana_help_info_url), support.getDataString());
        // Each getNextStartedActivity call takes one intent off the queue; null here proves the
        // tap started only one.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        tap(screen, "pana_help_info_privacy_policy_url");
        Intent privacy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(str(R.string.privacy_policy_url), privacy.getDataString());

        tap(screen, "ss_license");
        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        String text;
        try (InputStream in = Host.app().getAssets().open("LICENSE.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The dialog's text ends in a newline even when the file does not, so one is added before
        // comparing.
        assertEquals(text.endsWith("\n") ? text : text + "\n",
                ((TextView) licence.findViewById(R.id.license_text)).getText().toString());
        // The button id is used as the layout spells it.
        licence.findViewById(R.id.locense_ok_btn).performClick();
        assertFalse(licence.isShowing());
    }

    @Test
    public void changesReachTheServiceAndWhatItSends() throws Exception {
        // Two 1280x800 pictures, red then blue, are registered with the media provider before the
        // app starts so its contents panel can list them.
        File slides = new File(Environment.getExternalStorageDirectory(), "Pictures/Slides");
        picture(new File(slides, "a.png"), Color.RED);
        picture(new File(slides, "b.png"), Color.BLUE);
        MediaProviderStandIn.register().addFolder(slides);
        start();
        ActivityController<WMSettingActivity> settings = openSettings();
        WMSettingActivity screen = settings.get();
        // Tapping flips the switch; the default true passed to getBoolean below means false can
        // only come from a stored change.
        tap(screen, "one_shot_key");
        choose(screen, "time_out_key", "30");
        choose(screen, "ss_start_key", "NOW");
        choose(screen, "ss_loop_key", "NOT_LOOP");
        choose(screen, "ss_interval_key", "10");
        choose(screen, "wide_key", "WXGA");
        SharedPreferences p = pwpinfo();
        assertFalse(p.getBoolean("OneShot", true));
        assertEquals("30", p.getString("TimeOut", null));
        assertEquals("NOW", p.getString("SsStart", null));
        assertEquals("NOT_LOOP", p.getString("SsLoop", null));
        assertEquals("10", p.getString("SsInterval", null));
        assertEquals("WXGA", p.getString("XGA", null));
        // Closing and reopening shows the values are read back from storage, not kept by the
        // screen.
        closeSettings(settings);

        settings = openSettings();
        screen = settings.get();
        assertFalse(((SwitchPreference) screen.findPreference("one_shot_key")).isChecked());
        assertEquals(str(R.string.time_out_summary) + ": 30 minutes", summary(screen, "time_out_key").toString());
        assertEquals(str(R.string.ss_start_summary_now), summary(screen, "ss_start_key").toString());
        assertEquals(str(R.string.ss_loop_summary_not_loop), summary(screen, "ss_loop_key").toString());
        assertEquals(str(R.string.ss_interval_summary_10), summary(screen, "ss_interval_key").toString());
        assertEquals(str(R.string.wide_wxga), summary(screen, "wide_key").toString());
        closeSettings(settings);

        connectFromPanel();
        // The screen size goes to the projector in INIT; while live it cannot be changed.
        assertTrue(projector.initLines().stream().anyMatch(l -> l.startsWith("INIT ") && l.contains(" 1280 800 ")));
        settings = openSettings();
        // With a session live, the screen-size row is disabled.
        assertFalse(settings.get().findPreference("wide_key").isEnabled());
        closeSettings(settings);

        // The slide show from the second of two pictures: it starts there (current, not the
        // first), and after 10 s it stops at the end (no loop) without sending another.
        WMLiveActivity live = main.get();
        live.findViewById(R.id.menuRight_button).performClick();
        ListView folders = live.findViewById(R.id.contents_list);
        assertTrue(Host.waitUntil(() -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0, 10000));
        folders.performItemClick(null, 0, 0);
        GridView thumbs = live.findViewById(R.id.GridViewPhoto);
        assertTrue(Host.waitUntil(() -> thumbs.getAdapter() != null && thumbs.getAdapter().getCount() == 2, 10000));
        int before = projector.frameCount();
        // Position 1 is the second thumbnail, the blue picture; the wait ends once a whole picture
        // after `before` is blue.
        thumbs.performItemClick(null, 1, 1);
        assertTrue(Host.waitUntil(() -> lastPicture(before) == Color.BLUE, 15000));

        int started = projector.frameCount();
        View slideShow = live.findViewById(R.id.slideshow_button);
        slideShow.performClick();
        long t0 = System.currentTimeMillis();
        assertTrue(slideShow.isSelected());
        // The first whole picture the slide show sends is blue, so it starts at the picture shown,
        // not the first in the folder.
        assertTrue(Host.waitUntil(() -> lastPicture(started) != 0, 15000));
        assertEquals(Color.BLUE, lastPicture(started));
        int shown = projector.frameCount();
        // With NOT_LOOP and the show starting at the last of two pictures, it ends by itself and
        // clears the button's selection.
        assertTrue(Host.waitUntil(() -> !slideShow.isSelected(), 20000));
        long took = System.currentTimeMillis() - t0;
        // A 10 s interval, with 1 s allowed for timing, means at least 9000 ms pass before it
        // stops.
        assertTrue("stopped after " + took + " ms", took >= 9000);
        // No frame after the count taken at `shown`: ending without a loop sends nothing more.
        assertEquals(shown, projector.frameCount());
    }

    private void connectFromPanel() {
        ListView list = panelListed();
        View row = list.getAdapter().getView(0, null, list);
        // Tapping the first row's name opens a confirm dialog, and its positive button starts the
        // session.
        row.findViewById(R.id.text_Name1).performClick();
        Host.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.waitUntil(() -> Host.isLive(), 30000));
    }

    /**
     * The colour (rounded to pure red, green or blue) of the last whole picture the stand-in
     * decoded after frame {@code from}, seen in its last block outside the black margin; 0 if none.
     */
    private int lastPicture(int from) {
        List<ProjectorStandIn.Frame> frames = projector.frames();
        // 0 is returned while no frame came after `from` or the latest frame is not the last block
        // of its picture, so half-sent pictures are never read.
        if (frames.size() <= from || !frames.get(frames.size() - 1).last()) {
            return 0;
        }
        java.awt.image.BufferedImage img = projector.lastImage();
        // The centre column is scanned top down so the black margin above the picture is passed
        // over; the first non-black rounded colour is the picture's.
        for (int y = 0; y < img.getHeight(); y++) {
            int rgb = img.getRGB(img.getWidth() / 2, y);
            int colour = Color.rgb(((rgb >> 16) & 0xff) > 128 ? 255 : 0,
                    ((rgb >> 8) & 0xff) > 128 ? 255 : 0, (rgb & 0xff) > 128 ? 255 : 0);
            if (colour != Color.BLACK) {
                return colour;
            }
        }
        // An all-black column gives BLACK, not 0, so callers can tell a black picture from none.
        return Color.BLACK;
    }

    private static void picture(File file, int colour) throws Exception {
        // The folder may not exist yet on the fresh device storage.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps the solid colour exact; quality 100 has no effect on this lossless format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String str(int id) {
        return Host.app().getString(id);
    }
}
