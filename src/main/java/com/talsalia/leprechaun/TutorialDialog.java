/*
 * Slides a framed text box in from the left, types its lines one character at a time, then waits
 * for a tap or the back button and slides out to the right. Dialogs built with an image first show
 * an animated picture under a headline, and switch to the typed text when that picture is
 * dismissed. update advances the slide, typing and blink timers, draw renders the same state, and
 * the input handlers only move between phases once update has finished the current one. An
 * optional pause delays everything, including drawing.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.BitmapFont;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;

public class TutorialDialog extends Screen {

    private String[] mLines;
    private Image mBackgroundImage;
    private BitmapFont mFont;
    private BitmapFont mDarkFont;
    private int mX;
    private int mY;

    private int mCurrentLine;
    private int mCharTimer;
    private int mCharsWritten;

    private int mBlinkTimer;

    private int mState; // 1: sliding in, 0: shown, -1: sliding out
    private int mOffsetX;
    private int mDstOffset;

    private int mCloseMessage;
    private int mPause;
    private SoundEffect mAppearSound;

    private Image mImage;
    private int mImageTimer;
    private int mFrame;
    private int mFrameTimer;
    private int mFrameDelay;
    private String mImageHeadline;

    TutorialDialog(String[] lines) {
        initWithLines(lines);
        mAppearSound = getSoundEffect("sfx/dialog1.ogg");
    }

    /**
     * mImageTimer makes the picture stay for at least 100 updates before input can dismiss it.
     */
    TutorialDialog(String[] lines, String headline, Image image, int frameDelay) {
        initWithLines(lines);
        mImageHeadline = headline;
        mImage = image;
        mFrame = 0;
        mFrameTimer = 0;
        mFrameDelay = frameDelay;
        mImageTimer = 100;
        mAppearSound = getSoundEffect("sfx/dialog1.ogg");
    }

    void setAppearSound(SoundEffect s) {
        mAppearSound = s;
    }

    void setCloseMessage(int message) {
        mCloseMessage = message;
    }

    void setPause(int pause) {
        mPause = pause;
    }

    /**
     * A null array is treated as no lines, and the background is picked by line count, with five
     * or more lines sharing the largest frame.
     */
    private void initWithLines(String[] lines) {
        mDstOffset = 0;
        mLines = lines;
        if (mLines == null) {
            mLines = new String[0];
        }
        switch (mLines.length) {
            case 0:
            case 1:
            case 2:
                mBackgroundImage = getImage("dialog_2_lines.png");
                break;
            case 3:
                mBackgroundImage = getImage("dialog_3_lines.png");
                break;
            case 4:
                mBackgroundImage = getImage("dialog_4_lines.png");
                break;
            default:
                mBackgroundImage = getImage("dialog_5_lines.png");
                break;
        }
        mFont = getBitmapFont("font8b");
        mDarkFont = getBitmapFont("font8b_dark");

        // This centres the box and rounds down to a multiple of 8, e.g. (320 - 200) / 16 * 8 = 7 *
        // 8 = 56, not 60.
        mX = (getWidth() - mBackgroundImage.getWidth())/16*8;
        mY = (getHeight() - mBackgroundImage.getHeight())/16*8 - 8;

        mCurrentLine = 0;
        mCharsWritten = 0;
        mCharTimer = 0;

        mState = 1;
        // Starts a full screen width to the left, so the slide-in begins off screen.
        mOffsetX = -getWidth();

    }

    void setDestinationOffset(int offset) { mDstOffset = offset; }

    /**
     * Jumps straight to the shown state with every line already typed. The appear sound is played
     * only when a slide-in finishes, so it is skipped here.
     */
    void skipTransition() {
        mOffsetX = 0;
        mState = 0;
        mCurrentLine = mLines.length;
    }

    @Override
    public void update() {
        // While paused, neither update nor draw does anything.
        if (mPause > 0) {
            --mPause;
            return;
        }

        if (mState > 0) {
            mOffsetX += 8;
            // Clamps at the destination offset, so a non-zero offset leaves the box shifted.
            if (mOffsetX >= mDstOffset) {
                mOffsetX = mDstOffset;
                mState = 0;
                if (mAppearSound != null) {
                    playSound(mAppearSound);
                }
            }
        } else if (mState < 0) {
            mOffsetX += 8;
            // Closes once the box has moved a full screen width past its start.
            if (mOffsetX >= getWidth()) {
                close(mCloseMessage);
            }
        } else {
            if (mImage != null) {
                // mFrameDelay must be above zero here; the text-only constructor leaves it at 0
                // but never sets an image.
                mFrameTimer = (mFrameTimer + 1) % mFrameDelay;
                if (mFrameTimer == 0) {
                    mFrame = (mFrame + 1) % mImage.getCels();
                }

                // The tap label starts blinking only after the picture's minimum time has run out.
                if (mImageTimer > 0) {
                    --mImageTimer;
                } else {
                    mBlinkTimer = (mBlinkTimer + 1) % 100;
                }
            } else {
                if (mCurrentLine < mLines.length) {
                    // One character every 4 updates.
                    mCharTimer = (mCharTimer + 1) % 4;
                    if (mCharTimer == 0) {
                        if (mLines[mCurrentLine].length() > 0) {
                            // The count wraps to 0 when it reaches the line length, which moves on
                            // to the next line. For a 5-character line the counts are 1 to 4, then
                            // 0, and draw then shows the line in full.
                            mCharsWritten = (mCharsWritten + 1) % mLines[mCurrentLine].length();
                            if (mCharsWritten == 0) {
                                ++mCurrentLine;
                            }
                        } else {
                            ++mCurrentLine;
                        }
                    }
                } else {
                    // Blink cycle of 100 updates, and the label shows in the second half.
                    mBlinkTimer = (mBlinkTimer + 1) % 100;
                }
            }
        }
    }

    @Override
    public void draw(Graphics g) {
        if (mPause > 0) {
            return;
        }

        // Division truncates toward zero, so -12 gives -8 and 12 gives 8.
        g.translate(mOffsetX/8*8, 0);
        g.drawImage(mBackgroundImage, mX, mY);

        if (mImage == null) {
            // Finished lines are drawn in full and the current line up to mCharsWritten. Later
            // lines are not drawn.
            for (int i = 0; i < mLines.length; ++i) {
                if (i == mCurrentLine) {
                    g.write(mFont, mLines[i].substring(0, mCharsWritten), mX + 8, mY + 8 + i*8, -1);
                    break;
                } else {
                    g.write(mFont, mLines[i], mX + 8, mY + 8 + i*8, -1);
                }
            }
        } else {
            // The headline is placed at the horizontal middle of the screen, and the picture is
            // centred in the box.
            g.write(mFont, mImageHeadline, getWidth()/2, mY + 8, 0);
            g.drawImageCel(mImage, (getWidth() - mImage.getCelWidth())/2, mY + (mBackgroundImage.getHeight() - mImage.getCelHeight())/2, mFrame);
        }
        final String label = " Tap to continue!";
        if (mBlinkTimer >= 50) {
            g.write(mDarkFont, label, mX + 8, mY + mBackgroundImage.getHeight() - 16, -1);
        }
        g.clearTranslate();
    }

    /**
     * Touches are consumed while the dialog is open.
     */
    @Override
    public boolean touchBegan(int x, int y, int pointer) {
        return true;
    }

    @Override
    public boolean touchMoved(int x, int y, int pointer) {
        return true;
    }

    @Override
    public boolean touchEnded(int x, int y, int pointer) {
        // The first accepted input drops the picture and resets the blink so the label hides. A
        // later one starts the slide-out, but only after every line is typed.
        if (mState == 0) {
            if (mImage != null) {
                if (mImageTimer <= 0) {
                    mImage = null;
                    mBlinkTimer = 0;
                }
            } else if (mCurrentLine == mLines.length) {
                mState = -1;
            }
        }
        return true;
    }

    @Override
    public void backButtonPressed() {
        // Follows the same rules as touchEnded.
        if (mState == 0) {
            if (mImage != null) {
                if (mImageTimer <= 0) {
                    mImage = null;
                    mBlinkTimer = 0;
                }
            } else if (mCurrentLine == mLines.length) {
                mState = -1;
            }
        }
    }
}
