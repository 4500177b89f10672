package com.talsalia.leprechaun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The start: launches the game under Robolectric on GameDevice and plays an input script, one
 * command a line (positions in game pixels): wait MS, tap X Y, down X Y ID, up X Y ID, back,
 * shot NAME, result ok|cancel. Run by README's start command, outside the tests: it asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        List<String> script = Files.readAllLines(new File(System.getProperty("script")).toPath());
        File frames = new File(System.getProperty("frames", "frames"));
        frames.mkdirs();

        GameDevice device = GameDevice.launch();
        for (String line : script) {
            String[] w = line.trim().split("\\s+");
            if (device.activity.isFinishing()) {
                System.out.println("GameStart: the game ended itself");
                return;
            }
            switch (w[0]) {
                case "wait": device.run(Integer.parseInt(w[1])); break;
                case "tap": device.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
                case "down": device.down(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])); break;
                case "up": device.up(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])); break;
                case "back": device.back(); break;
                case "shot": device.shot(new File(frames, w[1] + ".png").getPath()); break;
                case "result": device.answer(w[1].equals("ok")); break;
                case "": break;
                default: throw new IllegalArgumentException("unknown command: " + line);
            }
        }
        System.out.println(device.activity.isFinishing() ? "GameStart: the game ended itself"
                : "GameStart: the script ended");
    }
}
