/*
 * Checks the launcher's first start with Robolectric. Until the EULA is answered the service
 * interface is not referenced; agreeing binds it and shows the main screen with its left menu,
 * while disagreeing finishes the activity without ever binding.
 */
package com.zennolor.avc.pj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import com.zennolor.avc.pj.app.WMLiveActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launcher: the EULA on the first start, then the main screen with the service bound. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Fresh singletons for each test, so a binding left by an earlier test cannot make
        // isReferServiceIf true before the EULA is answered.
        Host.resetSingletons();
        Host.prepareDevice();
    }

    @Test
    public void firstStartShowsEulaThenBindsAndShowsMainScreen() {
        ActivityController<WMLiveActivity> controller = Host.launch();
        AlertDialog eula = Host.dialog();
        assertNotNull(eula);
        assertEquals(Host.app().getString(R.string.EULA_Title),
                shadowOf(eula).getTitle().toString());
        // The EULA dialog is still open here, so nothing has bound the service yet.
        assertFalse(ServiceController.getInstance().isReferServiceIf());

        Host.agreeEula(controller);
        assertTrue(ServiceController.getInstance().isReferServiceIf());
        WMLiveActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuLeft).getVisibility());
        // Pause, stop and destroy, so the activity does not outlive this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void disagreeFinishes() {
        ActivityController<WMLiveActivity> controller = Host.launch();
        Host.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The negative button alone ends the activity; no binding is made on the way out.
        assertTrue(controller.get().isFinishing());
        assertFalse(ServiceController.getInstance().isReferServiceIf());
    }
}
