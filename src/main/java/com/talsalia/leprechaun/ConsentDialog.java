/*
 * Shows a consent or revoke dialog that unfolds from the screen's middle, waits for a choice, then
 * folds shut and calls close with a message for the main menu. The constructor picks the
 * background and buttons by Type and keeps them disabled. update first counts down an optional
 * pause, then moves mOffsetY by 4 per frame between half the background height and zero, enabling
 * buttons only once fully open. Button releases set CLOSING, and in the revoke variant so do an
 * outside tap or the back button. update then closes the screen with mMessage once the halves are
 * fully apart again.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Button;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;

public class ConsentDialog extends Screen {
	/**
	 * CONSENT shows privacy policy and accept buttons; REVOKE adds cancel and can also be
	 * dismissed by an outside touch or the back button.
	 */
	enum Type {
		CONSENT,
		REVOKE
	}
	
	private static final int CONSENT_BUTTON = 1;
	private static final int REVOKE_BUTTON = 2;
	private static final int PRIVACY_POLICY_BUTTON = 3;
	private static final int CANCEL_BUTTON = 4;
	
	private Type mType;
	
	private Image mBackgroundImage;
	private int mX;
	private int mY;
	private SoundEffect mButtonSound;
	
	/**
	 * One of OPENING, EXPANDED or CLOSING; only EXPANDED draws without the split animation.
	 */
	private int mState;
	private static final int OPENING = 1;
	private static final int CLOSING = -1;
	private static final int EXPANDED = 0;
	
	/**
	 * How far each half of the dialog is pushed into the middle line: half the background height
	 * means fully hidden, 0 means fully open.
	 */
	private int mOffsetY;
	/**
	 * Passed to close when the closing animation ends; stays 0 for cancel or an outside dismissal.
	 */
	private int mMessage;
	
	/**
	 * Frames to wait before the dialog draws or animates at all.
	 */
	private int mPauseTimer;
	
	/**
	 * Pointer id of a touch that began outside the revoke dialog; 0 means none is tracked.
	 */
	private int mCloseTouch;
	
	ConsentDialog(Type type, int pauseTimer) {
		mType = type;
		
		mPauseTimer = pauseTimer;
		
		if (mType == Type.CONSENT) {
			mBackgroundImage = getImage("consent_give.png");
		} else {
			mBackgroundImage = getImage("consent_revoke.png");
		}
		// Centers the image and snaps to a multiple of 8, e.g. screen 320 and image 240 give (320
		// - 240 + 8) / 16 * 8 = 40.
		mX = (getWidth() - mBackgroundImage.getWidth() + 8) / 16 * 8;
		mY = (getHeight() - mBackgroundImage.getHeight() + 8) / 16 * 8;
		
		mButtonSound = getSoundEffect("sfx/button.ogg");
		
		if (mType == Type.CONSENT) {
			Image image = getImage("consent_privacy_policy_button.png", 1, 2);
			Button button = new Button(PRIVACY_POLICY_BUTTON, image);
			button.setPressedCel(1);
			button.setPosition(mX + 16, mY + 120);
			button.setPadding(4);
			addButton(button);
			
			image = getImage("consent_accept_button.png", 1, 2);
			button = new Button(CONSENT_BUTTON, image);
			button.setPressedCel(1);
			button.setPosition(mX + 176, mY + 120);
			button.setPadding(4);
			addButton(button);
		} else {
			Image image = getImage("consent_privacy_policy_button.png", 1, 2);
			Button button = new Button(PRIVACY_POLICY_BUTTON, image);
			button.setPressedCel(1);
			button.setPosition(mX + 64, mY + 120);
			button.setPadding(4);
			addButton(button);
			
			image = getImage("consent_cancel_button.png", 1, 2);
			button = new Button(CANCEL_BUTTON, image);
			button.setPressedCel(1);
			button.setPosition(mX + 16, mY + 104);
			button.setPadding(4);
			addButton(button);
			
			image = getImage("consent_revoke_button.png", 1, 2);
			button = new Button(REVOKE_BUTTON, image);
			button.setPressedCel(1);
			button.setPosition(mX + 176, mY + 104);
			button.setPadding(4);
			addButton(button);
		}
		
		// Buttons stay off until update finishes the opening animation.
		setButtonsEnabled(false);
		
		mState = OPENING;
		// Starts fully folded, so the dialog grows from the middle.
		mOffsetY = mBackgroundImage.getHeight() / 2;
	}

	@Override
	public void update() {
		// The frame on which the timer reaches zero already animates, since only a still-positive
		// timer returns early.
		if (mPauseTimer > 0) {
			--mPauseTimer;
			if (mPauseTimer > 0) {
				return;
			}
		}
		
		if (mState == OPENING) {
			mOffsetY -= 4;
			if (mOffsetY <= 0) {
				mOffsetY = 0;
				mState = EXPANDED;
				setButtonsEnabled(true);
			}
		} else if (mState == CLOSING) {
			mOffsetY += 4;
			// Fully folded again, so the screen closes with whatever message the button set.
			if (mOffsetY >= mBackgroundImage.getHeight() / 2) {
				close(mMessage);
			}
		}
	}

	@Override
	public void draw(Graphics g) {
		if (mPauseTimer > 0) {
			return;
		}
		
		if (mState == EXPANDED) {
			drawContent(g);
		} else {
			// Midline rounded down to a multiple of 8; the top copy is clipped above it and
			// shifted down, the bottom copy clipped below it and shifted up, so both halves slide
			// into the midline and vanish at full offset. The offset is also rounded down to 8
			// pixels.
			int mid = getHeight() / 16 * 8;
			g.setClipRect(0, 0, getWidth(), mid);
			g.translate(0, mOffsetY / 8 * 8);
			drawContent(g);
			g.clearTranslate();
			g.setClipRect(0, mid, getWidth(), getHeight() + mid - mid);
			g.translate(0, -(mOffsetY / 8) * 8);
			drawContent(g);
			g.clearTranslate();
			g.clearClipRect();
		}
	}
	
	/**
	 * Draws the background, then the base Screen drawing, so whatever that renders moves with the
	 * halves.
	 */
	private void drawContent(Graphics g) {
		g.drawImage(mBackgroundImage, mX, mY);
		
		super.draw(g);
	}
	
	@Override
	public void buttonPressed(int buttonId) {
		// Only plays feedback; the action waits for the release in buttonDepressed.
		playSound(mButtonSound, 0.5f);
	}

	@Override
	public void buttonDepressed(int buttonId) {
		// Accept and revoke close with their message, cancel closes with 0, and the privacy policy
		// button opens a page while the dialog stays open.
		if (buttonId == CONSENT_BUTTON) {
			setButtonsEnabled(false);
			mState = CLOSING;
			mMessage = MainMenuScreen.CONSENT_GIVEN_MESSAGE;
		} else if (buttonId == REVOKE_BUTTON) {
			setButtonsEnabled(false);
			mState = CLOSING;
			mMessage = MainMenuScreen.CONSENT_REVOKED_MESSAGE;
		} else if (buttonId == PRIVACY_POLICY_BUTTON) {
			openURL("https://android.example/leprechaun_privacy_policy.html");
		} else if (buttonId == CANCEL_BUTTON) {
			setButtonsEnabled(false);
			mState = CLOSING;
			mMessage = 0;
		}
	}
	
	/**
	 * True when the point lies outside the background, with the right and bottom edges pulled in
	 * by 8 pixels.
	 */
	private boolean outsideTouch(int x, int y) {
		if (x < mX || x > mX + mBackgroundImage.getWidth() - 8 || y < mY || y > mY + mBackgroundImage.getHeight() - 8) {
			return true;
		}
		return false;
	}

	// Intercept touch events outside the dialog.
	@Override
	public boolean touchBegan(int x, int y, int pointerId) {
		// Only touches the base handler did not take are tracked, and returning true always keeps
		// touches from reaching anything beneath the dialog.
		if (!super.touchBegan(x, y, pointerId)) {
			if (mType == Type.REVOKE && mCloseTouch == 0 && outsideTouch(x, y)) {
				mCloseTouch = pointerId;
			}
		}
		return true;
	}
	
	@Override
	public boolean touchEnded(int x, int y, int pointerId) {
		// A tracked touch that began and ended outside the revoke dialog closes it with no
		// message, unless the base handler reports it took the release.
		boolean pressed = super.touchEnded(x, y, pointerId) && outsideTouch(x, y);
		if (mType == Type.REVOKE && mCloseTouch == pointerId) {
			mCloseTouch = 0;
			if (!pressed && outsideTouch(x, y)) {
				setButtonsEnabled(false);
				mState = CLOSING;
			}
		}
		return true;
	}

	@Override
	public void backButtonPressed() {
		// Back only closes the revoke dialog, and only once it is fully open.
		if (mType == Type.REVOKE && mState == EXPANDED) {
			setButtonsEnabled(false);
			mState = CLOSING;
		}
	}
}
