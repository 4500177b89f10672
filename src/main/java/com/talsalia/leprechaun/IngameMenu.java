/*
 * Shows the pause menu with resume and quit buttons and sound and music checkboxes. mState 1 means
 * opening, 0 means open and -1 means closing. During the open and close states, mOffsetY moves 4
 * per update between half the background height and 0. While it moves, draw paints the content
 * twice. The top part is clipped to the upper screen half and shifted down, and the bottom part is
 * clipped below and shifted up, so the panel unfolds from the middle. Resume, quit, the back key,
 * or a touch that starts and ends outside the panel all start closing. Closing saves the settings
 * and calls close with mMessage.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Button;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;

public class IngameMenu extends Screen {

	private static final int RESUME_BUTTON = 1;
	private static final int QUIT_BUTTON = 2;
	private static final int SOUND_CHECKBOX = 3;
	private static final int MUSIC_CHECKBOX = 4;

	private GameScreen mGameScreen;

	private Image mBackgroundImage;
	private Image mHeadlineImage;

	private int mX;
	private int mY;

	private boolean mSoundEnabled;
	private boolean mMusicEnabled;

	private SoundEffect mButtonSound;
	private SoundEffect mCheckboxSound;

	private int mState;

	private int mOffsetY;
	private int mCloseTouch;

	private int mBlinkTimer;

	private int mMessage;

	IngameMenu(GameScreen gameScreen) {
		// Prepares an interstitial ad only once timePlayed exceeds 300.
		if (timePlayed() > 300) {
			loadInterstitialAd();
		}
		mGameScreen = gameScreen;

		mBackgroundImage = getImage("ig_menu.png");
		mHeadlineImage = getImage("ig_menu_headline.png");
		// Centres the panel and snaps it to a multiple of 8: screen 320 and panel 160 give (168 /
		// 16) * 8 = 80.
		mX = (getWidth() - mBackgroundImage.getWidth() + 8) / 16 * 8;
		mY = (getHeight() - mBackgroundImage.getHeight() + 8) / 16 * 8;

		mSoundEnabled = loadBoolean("sfx", true);
		mMusicEnabled = loadBoolean("music", true);

		mButtonSound = getSoundEffect("sfx/button.ogg");
		mCheckboxSound = getSoundEffect("sfx/checkbox.ogg");

		Image image = getImage("ig_menu_resume_btn.png");
		// Each image has two rows; buttons show cel 1 when pressed, and checkboxes show cel 1 when
		// checked.
		image.setRows(2);
		Button button = new Button(RESUME_BUTTON, image);
		button.setPressedCel(1);
		button.setPosition(mX + 32, mY + 48);
		button.setPadding(4);
		addButton(button);

		image = getImage("ig_menu_quit_btn.png");
		image.setRows(2);
		button = new Button(QUIT_BUTTON, image);
		button.setPressedCel(1);
		button.setPosition(mX + 32, mY + 64);
		button.setPadding(4);
		addButton(button);

		image = getImage("ig_menu_sound_cb.png");
		image.setRows(2);
		button = new Button(SOUND_CHECKBOX, image);
		button.setPosition(mX + 24, mY + 88);
		button.setPadding(4);
		addButton(button);

		image = getImage("ig_menu_music_cb.png");
		image.setRows(2);
		button = new Button(MUSIC_CHECKBOX, image);
		button.setPosition(mX + 24, mY + 104);
		button.setPadding(4);
		addButton(button);

		updateCheckboxes();

		// Buttons stay disabled until update finishes the opening slide.
		setButtonsEnabled(false);
		mState = 1;
		mOffsetY = mBackgroundImage.getHeight() / 2;
	}

	private void updateCheckboxes() {
		getButton(SOUND_CHECKBOX).setCel(mSoundEnabled ? 1 : 0);
		getButton(MUSIC_CHECKBOX).setCel(mMusicEnabled ? 1 : 0);
	}

	public void update() {
		mBlinkTimer = (mBlinkTimer + 1) % 100;
		if (mState == 1) {
			mOffsetY -= 4;
			if (mOffsetY <= 0) {
				mOffsetY = 0;
				mState = 0;
				setButtonsEnabled(true);
			}
		} else if (mState == -1) {
			mOffsetY += 4;
			// mMessage is still 0 here unless quit set it.
			if (mOffsetY >= mBackgroundImage.getHeight() / 2) {
				saveBoolean("sfx", mSoundEnabled);
				saveBoolean("music", mMusicEnabled);
				close(mMessage);
			}
		}
	}

	public void draw(Graphics graphics) {
		if (mState == 0) {
			drawContent(graphics);
		} else {
			// The seam sits at half the screen height, rounded down to a multiple of 8.
			int clipHeight = getHeight() / 16 * 8;
			graphics.setClipRect(0, 0, getWidth(), clipHeight);
			// The shift is rounded down to a multiple of 8, so the halves move in 8-pixel steps.
			graphics.translate(0, mOffsetY / 8 * 8);
			drawContent(graphics);
			graphics.clearTranslate();
			graphics.setClipRect(0, clipHeight, getWidth(), getHeight() + clipHeight - clipHeight);
			graphics.translate(0, -(mOffsetY / 8) * 8);
			drawContent(graphics);
			graphics.clearTranslate();
			graphics.clearClipRect();
		}
	}

	private void drawContent(Graphics graphics) {
		graphics.drawImage(mBackgroundImage, mX, mY);
		if (mBlinkTimer < 50) {
			graphics.drawImage(mHeadlineImage, mX + 32, mY + 24);
		}
		super.draw(graphics);
	}

	public void buttonPressed(int id) {
		if (id == SOUND_CHECKBOX) {
			// Turning sound off plays the click before muting, and turning it on plays it after,
			// so the click is heard both ways.
			if (mSoundEnabled) {
				playSound(mCheckboxSound, 0.5f);
			}
			mSoundEnabled = !mSoundEnabled;
			setSoundEnabled(mSoundEnabled);
			if (mSoundEnabled) {
				playSound(mCheckboxSound, 0.5f);
			}
			updateCheckboxes();
		} else if (id == MUSIC_CHECKBOX) {
			mMusicEnabled = !mMusicEnabled;
			setMusicEnabled(mMusicEnabled);
			if (mMusicEnabled) {
				mGameScreen.startMusic();
			}
			updateCheckboxes();
			playSound(mCheckboxSound, 0.5f);
		} else {
			// Resume and quit only play a sound on press; their action happens on release in
			// buttonDepressed.
			playSound(mButtonSound, 0.5f);
		}
	}

	public void buttonDepressed(int id) {
		if (id == RESUME_BUTTON) {
			setButtonsEnabled(false);
			mState = -1;
		} else if (id == QUIT_BUTTON) {
			setButtonsEnabled(false);
			mState = -1;
			mMessage = GameScreen.FADE_OUT_AND_QUIT_MESSAGE;
		}
	}

	private boolean outsideTouch(int screenX, int screenY) {
		// Counts as inside the panel's area minus its last 8 pixels on the right and bottom.
		return screenX < mX || screenX > mX + mBackgroundImage.getWidth() - 8 || screenY < mY || screenY > mY + mBackgroundImage.getHeight() - 8;
	}

	@Override
	public boolean touchBegan(int screenX, int screenY, int touch) {
		boolean used = super.touchBegan(screenX, screenY, touch);
		if (!used) {
			// For closing the ingame menu by clicking outside
			if (mCloseTouch == 0 && outsideTouch(screenX, screenY)) {
				mCloseTouch = touch;
			}
		}
		// Always reports the touch as used.
		return true;
	}

	@Override
	public boolean touchEnded(int screenX, int screenY, int touch) {
		boolean used = super.touchEnded(screenX, screenY, touch);
		used = used && outsideTouch(screenX, screenY);
		if (mCloseTouch == touch) {
			mCloseTouch = 0;
			if (!used) {
				// Closes only if the same touch that began outside also ends outside.
				if (outsideTouch(screenX, screenY)) { // Check outside touch again
					setButtonsEnabled(false);
					mState = -1;
				}
			}
		}
		return true;
	}

	public void backButtonPressed() {
		// The back key is ignored while the menu is still sliding.
		if (mState == 0) {
			setButtonsEnabled(false);
			mState = -1;
		}
	}

}
