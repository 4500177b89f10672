package com.talsalia.leprechaun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.talsalia.engine.Button;
import com.talsalia.engine.MainSurfaceView;
import com.talsalia.engine.Screen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for MainActivity under Robolectric: a 1920x1080 landscape window, the
 * surface the game draws on, the clock moved in 10 ms steps while the game's own thread runs,
 * touches in window pixels, the back key, media and the answers to activities started for a
 * result. It adds nothing to the game.
 */
public class GameDevice {
    public static final int WINDOW_WIDTH = 1920;
    public static final int WINDOW_HEIGHT = 1080;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final MainSurfaceView view;
    private final FrameHolder mHolder;
    private final List<int[]> mPointers = new ArrayList<>();
    private long mDownTime;

    /** The window's surface: it keeps the last frame that the game posted. */
    @Implements(SurfaceView.class)
    public static class ShadowFrameSurfaceView extends ShadowSurfaceView {
        private final FrameHolder mHolder = new FrameHolder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return mHolder;
        }
    }

    static class FrameHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        private int mWidth = WINDOW_WIDTH;
        private int mHeight = WINDOW_HEIGHT;
        private Bitmap mDrawing;
        private volatile Bitmap mFrame;
        private volatile int mPosted;
        volatile boolean mCreated;

        @Override
        public void setFixedSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        public Canvas lockCanvas() {
            if (!mCreated) {
                return null;
            }
            mDrawing = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            return new Canvas(mDrawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            mFrame = mDrawing;
            mPosted++;
        }
    }

    private GameDevice() {
        RuntimeEnvironment.setQualifiers("w" + WINDOW_WIDTH + "dp-h" + WINDOW_HEIGHT + "dp-land-mdpi");
        // Robolectric's media player needs a MediaInfo for each data source: every asset the
        // game opens plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.create().start().resume().visible().get();
        view = activity.findViewById(R.id.surfaceview);
        mHolder = (FrameHolder) ((ShadowFrameSurfaceView) Shadow.extract(view)).mHolder;
        idle(0);
        createSurface();
        // The game thread reads the clock as it starts: moving the clock before that stalls it.
        Thread loop = (Thread) field(view, "mRenderThread");
        while (loop.isAlive() && loop.getState() != Thread.State.TIMED_WAITING) {
            Thread.yield();
        }
    }

    /** The game's preferences, "MyGame". */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyGame", 0);
    }

    /** Saves name, value pairs (Boolean or Integer) in the game's preferences "MyGame". */
    public static void save(SharedPreferences.Editor editor, Object... prefs) {
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1] instanceof Boolean) {
                editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            } else {
                editor.putInt((String) prefs[i], (Integer) prefs[i + 1]);
            }
        }
        editor.commit();
    }

    /** The Play services stand-ins keep their state for the process: signed out, no scores. */
    public static void signOutAndClearScores() throws ReflectiveOperationException {
        new GoogleSignInClient().signOut();
        Field scores = LeaderboardsClient.class.getDeclaredField("sBestScores");
        scores.setAccessible(true);
        ((Map<?, ?>) scores.get(null)).clear();
    }

    /** Starts room level the way GetReadyScreen does. */
    public GameScreen enter(int level) {
        Screen.saveInteger("level", level);
        screen().setScreen(new GameScreen());
        return (GameScreen) screen();
    }

    /** Launches MainActivity through create, start and resume, and shows its window. */
    public static GameDevice launch() {
        return new GameDevice();
    }

    /** Ends the game loop, so that it leaves the next test's game alone. */
    public void stop() {
        view.terminate();
        destroySurface();
    }

    /** The window system creates the surface and gives it the window's size. */
    public void createSurface() {
        mHolder.mCreated = true;
        view.surfaceCreated(mHolder);
        view.surfaceChanged(mHolder, PixelFormat.RGB_565, WINDOW_WIDTH, WINDOW_HEIGHT);
    }

    /** The window system takes the surface away, as when the app goes to the background. */
    public void destroySurface() {
        mHolder.mCreated = false;
        view.surfaceDestroyed(mHolder);
    }

    /** Lets the game run for ms milliseconds: each 10 ms is one update and one posted frame. */
    public void run(int ms) {
        for (int t = 0; t < ms; t += 10) {
            int posted = mHolder.mPosted;
            idle(10);
            waitForFrame(posted);
        }
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitForFrame(int posted) {
        long deadline = System.currentTimeMillis() + 10000;
        while (mHolder.mPosted == posted && mHolder.mCreated && !activity.isFinishing()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the game loop posted no frame");
            }
            Thread.yield();
        }
    }

    /** Lets the game run until done holds, 30 s of game time at most. */
    public void until(BooleanSupplier done) {
        for (int ms = 0; !done.getAsBoolean(); ms += 10) {
            if (ms >= 30000) {
                throw new AssertionError("waited 30 s of game time");
            }
            run(10);
        }
    }

    /** Taps the middle of a button where the screen laid it out. */
    public void press(Screen screen, int id) {
        Button button = screen.getButton(id);
        tap(button.getX() - button.getDrawOffsetX() + button.getWidth() / 2,
                button.getY() - button.getDrawOffsetY() + button.getHeight() / 2);
    }

    /** A finger down at game pixel (x, y) held as pointer id (0 is the first finger). */
    public void down(int x, int y, int id) {
        mPointers.add(new int[] {id, windowX(x), windowY(y)});
        int action = mPointers.size() == 1 ? MotionEvent.ACTION_DOWN
                : MotionEvent.ACTION_POINTER_DOWN | ((mPointers.size() - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        if (mPointers.size() == 1) {
            mDownTime = SystemClock.uptimeMillis();
        }
        touch(action);
    }

    public void up(int x, int y, int id) {
        for (int i = 0; i < mPointers.size(); i++) {
            int[] pointer = mPointers.get(i);
            if (pointer[0] == id) {
                pointer[1] = windowX(x);
                pointer[2] = windowY(y);
                touch(mPointers.size() == 1 ? MotionEvent.ACTION_UP
                        : MotionEvent.ACTION_POINTER_UP | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                mPointers.remove(i);
                return;
            }
        }
    }

    /** A tap: down, a few updates, up, and one more update for the game to see it. */
    public void tap(int x, int y) {
        down(x, y, 0);
        run(50);
        up(x, y, 0);
        run(20);
    }

    /** The back key. */
    public void back() {
        activity.onBackPressed();
        run(20);
    }

    private void touch(int action) {
        int count = mPointers.size();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = mPointers.get(i)[0];
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = mPointers.get(i)[1];
            coords[i].y = mPointers.get(i)[2];
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int windowX(int x) {
        return (x * WINDOW_WIDTH + Screen.getWidth() - 1) / Screen.getWidth();
    }

    private static int windowY(int y) {
        return (y * WINDOW_HEIGHT + Screen.getHeight() - 1) / Screen.getHeight();
    }

    /** The activity the game last started for a result, or null. */
    public Intent startedForResult() {
        ShadowActivity.IntentForResult started = shadowOf((Activity) activity).peekNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /**
     * The user answers the activity the game last started for a result: OK hands its intent
     * back as the result data, cancel gives none.
     */
    public void answer(boolean ok) {
        ShadowActivity.IntentForResult started = shadowOf((Activity) activity).getNextStartedActivityForResult();
        if (started == null) {
            throw new IllegalStateException("no activity was started for a result");
        }
        shadowOf((Activity) activity).receiveResult(started.intent,
                ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? started.intent : null);
        run(20);
    }

    /** The last frame the game posted, or null before the first. */
    public Bitmap frame() {
        return mHolder.mFrame;
    }

    /** Writes the last posted frame as a PNG file. */
    public void shot(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The screen the game shows now. */
    public Screen screen() {
        return (Screen) field(view, "mScreen");
    }

    /** The dialog over it, or null. */
    public Screen dialog() {
        return (Screen) field(view, "mDialog");
    }

    /** A field of one of the game's objects, for what the game shows but does not expose. */
    public static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }
}
