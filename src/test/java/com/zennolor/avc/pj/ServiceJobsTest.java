/*
 * Drives ServiceController the way the screens do. setUp starts the projector and the service and
 * waits until the controller refers to the service; search and connect build on each other, and
 * each test checks what the controller reports and what the projector logged. Events reach the
 * EventLog as strings such as "onError 0,4", and checks poll with Host.waitUntil because answers
 * arrive after the calls return. tearDown ends any live session before the projector stops.
 */
package com.zennolor.avc.pj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.ProjectorStandIn;

/**
 * The service's jobs through ServiceController, as the screens call them, against the projector
 * stand-in in the test namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private final ProjectorStandIn projector = new ProjectorStandIn();
    /**
     * Collects the listener callbacks as text; it is cleared where an earlier event would satisfy
     * a later wait.
     */
    private final EventLog events = new EventLog();
    private ServiceController sc;
    private String pkg;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset first so no controller, list or live state carries over from
        // another test.
        Host.resetSingletons();
        Host.prepareDevice();
        // What the screens do first: WMUtility on the main thread, then bind and listen.
        WMUtility.getInstance();
        // Number and name are set before start so the first search reply carries them.
        projector.number = "PJ000077";
        projector.name = "MEETING-ROOM";
        projector.start();
        Host.registerService();
        pkg = Host.app().getPackageName();
        sc = ServiceController.getInstance();
        // The listener is added before startService so events raised during start-up are caught
        // too.
        sc.addListenter(events);
        sc.startService(Host.app());
        // Every job below goes through the bound service, so setUp waits up to 5 s for
        // isReferServiceIf.
        assertTrue(Host.waitUntil(sc::isReferServiceIf, 5000));
        // A screen of the app is visible (as when the settings screen is shown).
        ActivityDisplay.getInstance().setWmSettingActivityOnResume();
    }

    @After
    public void tearDown() throws Exception {
        // Only a live session is stopped, and the wait for onLiveStop lets its closing exchange
        // finish before the projector stops.
        if (sc.getIsLive()) {
            sc.liveStop(pkg);
            Host.waitUntil(() -> events.has("onLiveStop"), 10000);
        }
        projector.stop();
    }

    private ProjectorStatus search() throws Exception {
        sc.pjSearch(true);
        assertTrue(Host.waitUntil(() -> {
            try {
                // getProjcetorStatus may throw before the service answers; the catch turns that
                // into "not yet", so polling goes on for up to 20 s.
                return sc.getSearchStatus() && !sc.getProjcetorStatus().isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        ArrayList<ProjectorStatus> list = sc.getProjcetorStatus();
        // One projector runs, so exactly one entry is expected; a duplicate listing fails here.
        assertEquals(1, list.size());
        return list.get(0);
    }

    private void connect() throws Exception {
        ProjectorStatus pj = search();
        // The target is "number:address", e.g. "PJ000077:" followed by Host.TEST_ADDRESS, because
        // getPjName gives the number, not the display name.
        sc.liveStart(pj.getPjName() + ":" + pj.getPjIpAddr(), pkg, false);
        assertTrue(Host.waitUntil(() -> events.has("onLiveStart"), 20000));
    }

    @Test
    public void searchListsTheProjector() throws Exception {
        projector.signage = true;
        ProjectorStatus pj = search();
        // The name comes back padded to its 16-byte field, hence the trim.
        assertEquals("MEETING-ROOM", pj.getName().trim());
        assertEquals("PJ000077", pj.getPjName());
        assertEquals(Host.TEST_ADDRESS, pj.getPjIpAddr());
        assertFalse(pj.getIsPasswordRequired());
        assertTrue(pj.getSignageSetting());
        assertFalse(pj.getConferenceMode());
    }

    @Test
    public void searchOneAddress() throws Exception {
        search(); // the screens search first; the service keeps its list from then on
        sc.pjOneSearch(Host.TEST_ADDRESS);
        assertTrue(Host.waitUntil(() -> safe(() -> sc.getOneSearchStatus()), 20000));
        ProjectorStatus pj = sc.getProjectorOneStatus();
        assertNotNull(pj);
        assertEquals("PJ000077", pj.getPjName());

        projector.stop();
        // With the projector stopped, the single search still has to finish and end with no
        // result; the 30 s wait leaves room for that.
        sc.pjOneSearch(Host.TEST_ADDRESS);
        assertTrue(Host.waitUntil(() -> safe(() -> sc.getOneSearchStatus()), 30000));
        assertNull(sc.getProjectorOneStatus());
    }

    @Test
    public void connectGoesLive() throws Exception {
        connect();
        assertTrue(sc.getIsLive());
        assertEquals("PJ000077", sc.getConnectedProjector().getPjName());
        // Connecting must leave an INIT line and "STAT RES CRYPT" in the projector's log.
        assertTrue(projector.initLines().stream().anyMatch(l -> l.startsWith("INIT ")));
        assertTrue(projector.initLines().contains("STAT RES CRYPT"));

        // The projector closing its end of the links ends the session.
        projector.stop();
        assertTrue(Host.waitUntil(() -> events.has("onLiveStop"), 10000));
        assertFalse(sc.getIsLive());
    }

    @Test
    public void passwordRightConnectsWrongIsRefused() throws Exception {
        projector.password = "secret";
        ProjectorStatus pj = search();
        assertTrue(pj.getIsPasswordRequired());
        String target = pj.getPjName() + ":" + pj.getPjIpAddr();

        sc.liveStart(target, pkg, false);
        assertTrue(Host.waitUntil(() -> events.has("onPasswordRequired"), 20000));
        sc.sendPassword("wrong");
        // A wrong password comes back as error "0,4", and the session does not go live.
        assertTrue(Host.waitUntil(() -> events.has("onError 0,4"), 20000));
        assertFalse(sc.getIsLive());

        // The first attempt already logged onPasswordRequired, so without clearing, the second
        // wait would pass at once.
        events.events.clear();
        sc.liveStart(target, pkg, false);
        assertTrue(Host.waitUntil(() -> events.has("onPasswordRequired"), 20000));
        sc.sendPassword("secret");
        assertTrue(Host.waitUntil(() -> events.has("onLiveStart"), 20000));
        assertTrue(projector.passwordAttempts().stream().anyMatch(a -> a.ok()));
    }

    /** The colour at the centre of the last picture, rounded to pure red, green or blue. */
    private int centreColour() {
        java.awt.image.BufferedImage img = projector.lastImage();
        int rgb = img.getRGB(img.getWidth() / 2, img.getHeight() / 2);
        // Each channel is rounded on its own, above 128 to 255 and otherwise to 0; e.g. 0xF01008
        // gives pure red.
        return Color.rgb(((rgb >> 16) & 0xff) > 128 ? 255 : 0, ((rgb >> 8) & 0xff) > 128 ? 255 : 0,
                (rgb & 0xff) > 128 ? 255 : 0);
    }

    @Test
    public void picturesReachTheProjector() throws Exception {
        connect();
        int before = projector.frameCount();
        sc.bmpWaitSend(true);
        // bmpWaitSend(true) on its own already sends a picture at the projector's 1024x768 size.
        assertArrayEquals(new int[] {1024, 768}, Host.nextPicture(projector, before));

        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Blue covers the top-left quarter, x 0 to 319 and y 0 to 239; the rest stays red.
        new Canvas(picture).drawRect(0, 0, 320, 240, blue);
        before = projector.frameCount();
        sc.bmpSend(picture);
        // Scaled to the projector's raster (1024x768).
        assertArrayEquals(new int[] {1024, 768}, Host.nextPicture(projector, before));
        // The centre (512, 384) maps back to (320, 240) in the 640x480 source, just past the blue
        // quarter, so it reads red.
        assertEquals(Color.RED, centreColour());

        before = projector.frameCount();
        // Only the 320x240 area at (0, 0) is sent, and all of it is blue, so the scaled centre is
        // blue.
        sc.bmpSend("", picture, 320, 240, 0, 0, false);
        // The 320x240 region at (0, 0): the blue quarter, scaled to the projector.
        assertArrayEquals(new int[] {1024, 768}, Host.nextPicture(projector, before));
        assertEquals(Color.BLUE, centreColour());
    }

    @Test
    public void stopSendsFinBeaconAndQuit() throws Exception {
        connect();
        sc.liveStop(pkg);
        assertTrue(Host.waitUntil(() -> events.has("onLiveStop"), 15000));
        assertFalse(sc.getIsLive());
        assertTrue(projector.initLines().contains("QUIT"));
        assertTrue(projector.beacons().stream().anyMatch(ProjectorStandIn.Beacon::fin));
    }

    @Test
    public void commandsAndMultiLayout() throws Exception {
        connect();
        String ip = Host.TEST_ADDRESS;
        sc.setStyleChange(-1, 5, -1, -1, ip);
        assertTrue(Host.waitUntil(() -> safe(() -> sc.getStyleChangeStatus()), 10000));
        assertTrue(ProjectorStandIn.waitFor(() -> projector.commands().contains("OMN"), 5000));

        // Multi layout: full screen (live mode 1) to "index 4" (select mode 2) at position 1.
        sc.setStyleChange(0, 21, 2, 1, ip);
        assertTrue(Host.waitUntil(() -> safe(() -> sc.getStyleChangeStatus()), 60000));
        assertTrue(projector.commands().contains("OML"));
        assertEquals(3, sc.getPjMode());
    }

    @Test
    public void enlargeReduceGivesTheProjectorsResult() throws Exception {
        projector.enlargeReduceResult = 2;
        connect();
        sc.setEnlargeReduceChange();
        // The projector is set to answer 2, and the controller reports -2, the value negated.
        assertTrue(Host.waitUntil(() -> safe(() -> sc.getEnlargeReduceChange() == -2), 10000));
    }

    @Test
    public void identifyReachesTheProjector() throws Exception {
        // No search or session comes first: the command goes straight to the address, and exactly
        // one identify must arrive.
        sc.send607Command(Host.TEST_ADDRESS);
        assertTrue(ProjectorStandIn.waitFor(() -> projector.identifyCount() == 1, 5000));
    }

    @Test
    public void remoteCheckAndWebSetUp() throws Exception {
        // No search first either; the target is built by hand in the same "number:address" form.
        String target = "PJ000077:" + Host.TEST_ADDRESS;
        sc.remoconStart(target, pkg, false);
        assertTrue(Host.waitUntil(() -> events.has("onRemoconStart"), 20000));
        assertEquals("PJ000077", events.lastProjector.getPjName());
        sc.connectCheckStart(target, pkg, false);
        assertTrue(Host.waitUntil(() -> events.has("onConnectCheckStart"), 20000));
        sc.webSettingStart(target, pkg, 2, false);
        assertTrue(Host.waitUntil(() -> events.has("onWebSettingStart"), 20000));
        // lastPage holds the page from the onWebSettingStart event, here the 2 that was passed.
        assertEquals(2, events.lastPage);
    }

    @Test
    public void refusedInitReportsNotAppMode() throws Exception {
        // An INIT refused with this answer becomes error "0,5" and no live session.
        projector.initAnswer = "105 Not App mode";
        ProjectorStatus pj = search();
        sc.liveStart(pj.getPjName() + ":" + pj.getPjIpAddr(), pkg, false);
        assertTrue(Host.waitUntil(() -> events.has("onError 0,5"), 20000));
        assertFalse(sc.getIsLive());
    }

    /**
     * Like a supplier but allowed to throw, so controller getters that declare exceptions can be
     * polled.
     */
    private interface Check {
        boolean get() throws Exception;
    }

    private static boolean safe(Check check) {
        // A throwing getter counts as false, so waitUntil keeps polling instead of failing the
        // test.
        try {
            return check.get();
        } catch (Exception e) {
            return false;
        }
    }
}
