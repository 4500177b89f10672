package com.talsalia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talsalia.leprechaun.GameDevice;
import com.talsalia.leprechaun.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Public engine calls with no caller in the game yet: the other-games list, the keyboard and the
 * tilemap's own drawing.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private HttpServer mServer;
    private final List<String> mRequests = new ArrayList<>();
    private String mJson;
    private String mUrl;
    private GameDevice mDevice;

    @Before
    public void setUp() throws Exception {
        // games.png: two 16x16 tiles side by side, red then blue.
        Bitmap png = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.RED);
        int[] blue = new int[16 * 16];
        Arrays.fill(blue, Color.BLUE);
        png.setPixels(blue, 0, 16, 16, 0, 16, 16);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (mRequests) {
                mRequests.add(path);
            }
            byte[] body = path.equals("/games.png") ? bytes.toByteArray()
                    : mJson.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        // The downloads run where they are started, and their results come with the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        // Ends the game loop, so that it does not run on into the next test.
        mDevice.stop();
    }

    // Item 11

    @Test
    public void otherGamesAreDownloadedKeptAndServed() {
        Screen screen = launchWithFirstList();
        assertEquals(2, screen.getOtherGamesCount());
        assertEquals("Two", screen.getOtherGameName(1));
        assertEquals("Second", screen.getOtherGameDescription(1));
        assertEquals("https://b", screen.getOtherGameLink(1));
        Image tile = screen.getOtherGameImage(1);
        assertEquals(new Rect(16, 0, 32, 16), tile.getRect());
        assertEquals(Color.BLUE, tile.getBitmap().getPixel(24, 8));
        assertFalse(screen.didSeeOtherGames());

        // The next launch within the days given reads the kept list and unseen flag, with no
        // download.
        int requests = mRequests.size();
        nextLaunch();
        assertEquals(requests, mRequests.size());
        assertEquals("One", screen.getOtherGameName(0));
        assertEquals(new Rect(0, 0, 16, 16), screen.getOtherGameImage(0).getRect());
        assertFalse(screen.didSeeOtherGames());
    }

    @Test
    public void aNewListWithAnEntryMissingAFieldKeepsThePreviousListUntilCorrected() {
        Screen screen = launchWithFirstList();
        mJson = games(2, "site");
        download(mDevice.activity, 0);
        assertEquals("/games.json", mRequests.get(mRequests.size() - 1));
        // The files kept are still the previous pair: the next launch reads them.
        nextLaunch();
        assertEquals(2, screen.getOtherGamesCount());
        assertEquals("https://b", screen.getOtherGameLink(1));
        // The corrected list of that version is taken: its image is fetched.
        mJson = games(2, "link");
        download(mDevice.activity, 0);
        assertEquals("/games.png", mRequests.get(mRequests.size() - 1));
    }

    // Item 12

    @Test
    public void keyboardTypesUpToItsLengthAndEnterClosesWithTheText() {
        GameDevice d = mDevice = GameDevice.launch();
        int[] closed = {0};
        d.activity.setScreen(new Screen() {
            @Override public void update() { }
            @Override public void dialogClosed(int code) { closed[0] = code; }
        });
        KeyboardDialog keyboard = new KeyboardDialog(Screen.getBitmapFont("font8b"), 5, null);
        d.activity.setDialog(keyboard);
        // Shift is on for the first letter of an empty text; a tap on shift gives one more.
        for (int key : new int[] {KeyboardDialog.H, KeyboardDialog.I, KeyboardDialog.SHIFT,
                KeyboardDialog.O, KeyboardDialog.K, KeyboardDialog.N_7, KeyboardDialog.DEL,
                KeyboardDialog.N_1, KeyboardDialog.Z}) {
            d.press(keyboard, key);
        }
        assertEquals("HiOk1", keyboard.getText());
        d.press(keyboard, KeyboardDialog.ENTER);
        assertNull(d.dialog());
        assertEquals(KeyboardDialog.ENTER, closed[0]);
    }

    @Test
    public void aTilemapDrawsItsCelsWhereTheCameraShowsThem() {
        mDevice = GameDevice.launch();
        Tilemap map = new Tilemap("0.txt");
        int col = 3, row = 2; // a wall cel of room 0
        Graphics g = new Graphics(Screen.getWidth(), Screen.getHeight());
        map.setCamera(40, 24);
        map.drawCel(g, col, row);
        assertTrue(drawn(g, map.toScreenX(col * 16), map.toScreenY(row * 16)));
        // Cut to 8x5 cels, the map is smaller than the view, which puts the camera left of and above it.
        map.changeSize(8, 5);
        map.setCamera(0, 0);
        g = new Graphics(Screen.getWidth(), Screen.getHeight());
        map.draw(g);
        assertTrue(drawn(g, map.toScreenX(col * 16), map.toScreenY(row * 16)));
    }

    // Helpers

    /** Whether the 16x16 cel at x, y on g has a pixel drawn. */
    private static boolean drawn(Graphics g, int x, int y) {
        for (int i = 0; i < 256; i++) {
            if (Color.alpha(g.getBitmap().getPixel(x + i % 16, y + i / 16)) != 0) {
                return true;
            }
        }
        return false;
    }

    /** The JSON of two games; the second names its link under linkKey. */
    private String games(int version, String linkKey) {
        return "{\"version\":" + version + ",\"games\":["
                + "{\"name\":\"One\",\"dscr\":\"First\",\"link\":\"https://a\"},"
                + "{\"name\":\"Two\",\"dscr\":\"Second\",\"" + linkKey + "\":\"https://b\"}],"
                + "\"image\":{\"url\":\"" + mUrl + "games.png\",\"cols\":2,\"rows\":1}}";
    }

    /** Launches the game and downloads the first list of two games, kept for 7 days. */
    private Screen launchWithFirstList() {
        mDevice = GameDevice.launch();
        mJson = games(1, "link");
        download(mDevice.activity, 7);
        return mDevice.screen();
    }

    private void download(GameActivity activity, int days) {
        activity.updateOtherGames(mUrl + "games.json", days);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new launch of the game asks within the days given, so it reads the kept files. */
    private void nextLaunch() {
        Robolectric.buildActivity(MainActivity.class).create().get()
                .updateOtherGames(mUrl + "games.json", 7);
    }
}
