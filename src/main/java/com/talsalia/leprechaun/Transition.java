/*
 * Draws two black bars that grow in from the left and right edges, or shrink back out, then closes
 * the screen with the stored message. update changes the bar width by one 8-pixel step every
 * second frame, and draw reads that step count.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Graphics;
import com.talsalia.engine.Screen;

public class Transition extends Screen {

    private int mMessage;
    private int mSteps;
    private int mStep;
    private int mXOffset;
    private int mTimer;
    private boolean mFadeIn;

    Transition(int message, int xOffset, boolean fadeIn) {
        mMessage = message;
        // Gives a shift of 1 to 8 pixels, e.g. xOffset 13 gives 8 - 5 = 3, and xOffset 16 gives 8.
        mXOffset = 8 - xOffset % 8;
        mFadeIn = fadeIn;
        // Each step widens each bar by 8 pixels, so a 320-pixel width gives 22 steps and 176-pixel
        // bars, enough to meet past the middle.
        mSteps = getWidth() / 16 + 2;
        if (mFadeIn) {
            mStep = mSteps;
        } else {
            mStep = 0;
        }
    }

    @Override
    public void update() {
        // The timer alternates 1, 0, so the step changes only on every second update.
        mTimer = (mTimer + 1) % 2;
        if (mTimer == 0) {
            if (mFadeIn) {
                --mStep;
                if (mStep <= 0) {
                    close(mMessage);
                }
            } else {
                ++mStep;
                if (mStep > mSteps) {
                    close(mMessage);
                }
            }
        }
    }

    @Override
    public void draw(Graphics g) {
        g.setColor(0,0,0);

        g.clearTranslate();
        g.translate(mXOffset, 0);
        // The left bar starts 8 pixels left of the shifted origin, so the shift never leaves a gap
        // at the left edge.
        g.drawRect(-8, 0, mStep*8, getHeight());
        g.drawRect(getWidth() - mStep*8, 0, mStep*8, getHeight());
        g.clearTranslate();
    }

}
