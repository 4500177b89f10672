/*
 * Shows the room or boss name and the lives left before a level starts, after an interstitial ad
 * if one is allowed and ready. The states run AD, then IN for 50 updates, then WAITING, where the
 * prompt starts blinking after 200 updates, then OUT for 50 updates, which opens the game screen.
 * A tap only counts if it both began and ended after the 200-update wait.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.BitmapFont;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;

public class GetReadyScreen extends Screen {

	private enum State { AD, IN, WAITING, OUT };
	
	private BitmapFont mFont, mDarkFont;
	private String mLevelString;
	private Image mPlayerImage;
	private State mState;
	private int mTimer, mStateTimer, mBlinkTimer;
	private boolean mHasValidTouch;
	private SoundEffect mShootSound;
	private int mLives;
	
	GetReadyScreen(boolean allowAd) {
		int level = loadInteger("level", 0);
		mLives = loadInteger("lives", 3);
		if (timePlayed() > 300) {
			loadInterstitialAd();
		}
		mFont = getBitmapFont("font8b");
		mDarkFont = getBitmapFont("font8b_dark");
		mPlayerImage = getImage("elf_right.png", 6, 1);
		// Levels come in groups of six with the sixth a boss, so level 8 reads "ROOM 2 - 3" and
		// level 11 reads "BOSS 2".
		if (level == 23) {
			mLevelString = "FINAL BOSS";
		} else if (level % 6 == 5) {
			mLevelString = "BOSS " + (level / 6 + 1);
		} else {
			mLevelString = "ROOM " + (level / 6 + 1) + " - " + (level % 6 + 1);
		}
		mTimer = 200;
		if (allowAd && interstitialAdReady()) {
			mState = State.AD;
			showInterstitialAd();
		} else {
			mState = State.IN;
		}
		mStateTimer = 50;
	}
	
	@Override
	public void update() {
		if (mState == State.AD) {
			if (!interstitialAdShowing()) {
				mState = State.IN;
				// Loads the next ad once the shown one has closed.
				loadInterstitialAd();
			}
		} else if (mState == State.IN) {
			if (--mStateTimer == 0) {
				mState = State.WAITING;
				mStateTimer = 50;
			}
		} else if (mState == State.OUT) {
			if (--mStateTimer == 0) {
				setScreen(new GameScreen());
			}
		} else {
			// mTimer only counts down in the WAITING state.
			if (mTimer > 0) {
				--mTimer;
			} else {
				mBlinkTimer = (mBlinkTimer + 1) % 100;
			}
		}
	}
	
	public boolean touchBegan(int x, int y, int pointer) {
		// A touch that began before the wait ended is not allowed to start the level when it ends.
		mHasValidTouch = (mTimer == 0);
		return true;
	}

	@Override
	public boolean touchEnded(int x, int y, int pointer) {
		if (mState == State.WAITING && mHasValidTouch) {
			mState = State.OUT;
			mStateTimer = 50;
		}
		return true;
	}

	@Override
	public void draw(Graphics g) {
		g.setColor(0, 0, 0);
		g.fill();
		if (mState == State.WAITING) {
			int centerX = getWidth() / 2, centerY = getHeight() / 2;
			g.write(mFont, mLevelString, centerX, centerY - 24, 0);
			// The width of icon, " x " and count is measured so the whole line can be centered.
			int lifeStringWidth = mPlayerImage.getCelWidth() + mFont.stringWidth(" x ") + mFont.stringWidth(mLives);
			int lifeStringX = centerX - lifeStringWidth / 2;
			g.drawImageCel(mPlayerImage, lifeStringX, centerY - 12 + 8, 4);
			g.write(mFont, " x ", lifeStringX + mPlayerImage.getCelWidth(), centerY + 8, -1);
			g.write(mFont, mLives);
			if (mTimer <= 0 && mBlinkTimer < 50) {
				g.write(mFont, "Tap to start ...", centerX, getHeight() - 48, 0);
			}
		}
	}

}
