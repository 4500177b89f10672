package com.talsalia.leprechaun;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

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
        MainActivity activity = controller.create().get();
        MainSurfaceView view = activity.findViewById(R.id.surfaceview);
        assertNotNull(view);
        assertSame(view, activity.getSurfaceView());
    }
}
