/*
 * Shows a waiting panel with a spinning loader and blinking text while a rewarded video ad is
 * fetched, then replaces it with either the yes/no offer or a failure notice. update() waits 100
 * ticks first. As soon as an ad is ready or loading has stopped, it hides the loader for 50 ticks
 * and then decides which dialog to set.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.BitmapFont;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;

public class RewardedAdDialog extends Screen {
    private int mX, mY;
    private Image mBackgroundImage;
    private Image mLoaderImage;
    private int mLoaderFrameTimer;
    private int mLoaderFrame;
    private BitmapFont mDarkFont;
    private int mYesMessage;
    private int mOffsetX;
    private int mState;
    private int mBlackTimer;
    private int mButtonPressed;
    private int mBlinkTimer;
    private int mWaitTimer;
    private static final int YES_BUTTON = 1, NO_BUTTON = 2;


    /**
     * Builds the yes/no offer, hands yesMessage to the dialog and shows it with no transition.
     */
    static void showReadyDialog(Screen screen, int yesMessage) {
        String[] text = {"Would you like to", "watch an ad and", "earn 10 coins?"};
        MessageDialog yesNoDialog = new MessageDialog(text, MessageDialog.MessageDialogType.YES_NO);
        yesNoDialog.setYesMessage(yesMessage);
        yesNoDialog.skipTransition();
        screen.setDialog(yesNoDialog);
    }

    RewardedAdDialog(int yesMessage) {
        mYesMessage = yesMessage;
        mBackgroundImage = Screen.getImage("dialog_3_lines.png");
        mLoaderImage = Screen.getImage("loader.png");
        mLoaderImage.setCols(4);
        mLoaderImage.setRows(2);
        mDarkFont = Screen.getBitmapFont("font8b_dark");
        // Half the spare width, rounded down to a multiple of 8: a width of 320 and an image of
        // 200 give 120/16 = 7, so 56 rather than 60.
        mX = ((getWidth() - mBackgroundImage.getWidth()) / 16) * 8;
        mY = ((getHeight() - mBackgroundImage.getHeight()) / 16) * 8;
        mWaitTimer = 100;
    }

    @Override
    public void update() {
        mLoaderFrameTimer = (mLoaderFrameTimer + 1) % 4;
        if (mLoaderFrameTimer == 0) {
            mLoaderFrame = (mLoaderFrame + 1) % 8;
        }
        // A 100-tick cycle; draw() shows the text during its second 50 ticks.
        mBlinkTimer = (mBlinkTimer + 1) % 100;
        if (mState > 0) {
            // Slides the panel right 8 pixels per tick until the offset reaches 0, then ends the
            // slide.
            mOffsetX += 8;
            if (mOffsetX >= 0) {
                mOffsetX = 0;
                mState = 0;
            }
        }

        if (mWaitTimer > 0) {
            mWaitTimer--;
        } else if (mBlackTimer > 0) {
            mBlackTimer--;
            if (mBlackTimer == 0) {
                // If the ad went back to loading in the meantime, neither dialog is set; with
                // mBlackTimer now 0, the next tick checks again.
                if (rewardedAdReady()) {
                    showReadyDialog(this, mYesMessage);
                } else if (!rewardedAdLoading()) {
                    String[] text = {"Could not find a", "rewarded video ad.", "Try again later!"};
                    TutorialDialog okDialog = new TutorialDialog(text);
                    okDialog.skipTransition();
                    setDialog(okDialog);
                }
            }
        } else if (rewardedAdReady() || !rewardedAdLoading()) {
            mBlackTimer = 50;
        }


    }

    @Override
    public void draw(Graphics g) {
        // Snaps the slide offset to whole multiples of 8 pixels.
        g.translate((mOffsetX / 8) * 8, 0);
        g.drawImage(mBackgroundImage, mX, mY);
        // The loader and text stay hidden during the 50-tick countdown.
        if (mBlackTimer == 0) {
            g.drawImageCel(mLoaderImage, (getWidth() - mLoaderImage.getCelWidth()) / 2, mY + 16, mLoaderFrame);
            if (mBlinkTimer >= 50) {
                g.write(mDarkFont, "Please wait!", getWidth() / 2, mY + 40, 0);
            }
        }
        g.clearTranslate();
    }
}
