/*
 * Runs the activity under Robolectric and checks that onCreate inflates the engine's surface view,
 * returns that same instance from getSurfaceView and hides the navigation bar. It also checks that
 * a launched game shows the logo screen first and later reaches the main menu without any input.
 */
package com.talsalia.leprechaun;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.talsalia.engine.MainSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void onCreateHoldsTheSurfaceView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Only create() is driven, so the checks see the activity as onCreate leaves it, before
        // start or resume.
        MainActivity activity = controller.create().get();
        MainSurfaceView view = activity.findViewById(R.id.surfaceview);
        assertNotNull(view);
        // assertSame requires the getter to return the very view found in the layout, not another
        // instance.
        assertSame(view, activity.getSurfaceView());
        // createView hides the system bars.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void theLogoOpensAndMovesOnToTheMainMenu() {
        GameDevice device = GameDevice.launch();
        try {
            assertTrue(device.screen() instanceof TalsaLiaScreen);
            device.until(() -> device.screen() instanceof MainMenuScreen);
        } finally {
            // Stopping in finally shuts the device down even when the wait or the assertion fails.
            device.stop();
        }
    }
}
