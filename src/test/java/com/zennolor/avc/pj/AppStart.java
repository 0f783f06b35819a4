package com.zennolor.avc.pj;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import com.zennolor.avc.pj.app.WMLiveActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import standin.ProjectorStandIn;

/**
 * The start command (README): starts the app the way its host does, inside the test namespace
 * with the projector stand-in running, goes through the first start (EULA agreed) and writes a
 * screenshot of the main screen, whose projector panel lists the stand-in found by the app's own
 * search, to target/start-screen.png. Surefire's default run skips this class (its name does not
 * end in Test); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.resetSingletons();
        Host.prepareDevice();
        ProjectorStandIn projector = new ProjectorStandIn();
        projector.start();
        try {
            ActivityController<WMLiveActivity> controller = Host.launch();
            Host.agreeEula(controller);
            ListView list = controller.get().findViewById(R.id.list);
            boolean listed = Host.waitUntil(() -> list.getAdapter() != null
                    && list.getAdapter().getCount() > 0, 30000);
            Host.runFor(500);
            System.out.println("Screenshot: " + Host.screenshot(controller.get(), "start-screen.png"));
            assertTrue("the projector panel lists the stand-in", listed);
        } finally {
            projector.stop();
        }
    }
}
