/*
 * Shows a dialog screen with its text lines over a background chosen by line count, plus either
 * one OK button or a yes/no pair. mState drives a slide: 1 while it slides in from the left, 0
 * while it waits with buttons enabled, and -1 while it slides out to the right after a choice.
 * Only a press of the yes button closes with mYesMessage; every other exit calls close() with no
 * value.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.BitmapFont;
import com.talsalia.engine.Button;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;

public class MessageDialog extends Screen {
	enum MessageDialogType {
		OK,
		YES_NO
	}
	
	private static final int YES_BUTTON = 1;
	private static final int NO_BUTTON  = 2;
	
	private String[]  mLines;
	private Image     mBackgroundImage;
	private BitmapFont mFont;
	private SoundEffect mButtonSound;
	private int       mX;
	private int       mY;
	private int       mState;
	private int       mButtonPressed;
	private int       mOffsetX;
	private int       mYesMessage;
	
	MessageDialog(String[] lines, MessageDialogType dialogType) {
		mLines = lines;
		if (mLines == null) {
			mLines = new String[0];
		}
		
		// Zero to two lines share the smallest background, and five or more lines all use the
		// five-line background.
		switch (mLines.length) {
			case 0: 
			case 1:
			case 2: mBackgroundImage = getImage("dialog_2_lines.png"); break;
			case 3: mBackgroundImage = getImage("dialog_3_lines.png"); break;
			case 4: mBackgroundImage = getImage("dialog_4_lines.png"); break;
			default: mBackgroundImage = getImage("dialog_5_lines.png"); break;
		}
		mFont = getBitmapFont("font8b");
		mButtonSound = getSoundEffect("sfx/button.ogg");
		// Centres the dialog, rounded down to a multiple of 8: with 150 spare pixels, 150/16*8
		// gives 72 rather than 75.
		mX = ((getWidth()-mBackgroundImage.getWidth())/16*8);
		mY = ((getHeight()-mBackgroundImage.getHeight())/16*8);
		
		Image buttonImage = getImage("ok_btn.png");
		buttonImage.setRows(2);
		if (dialogType == MessageDialogType.OK) {
			// The OK button uses the NO_BUTTON id, so pressing it ends in close() without
			// mYesMessage.
			Button okButton = new Button(NO_BUTTON, buttonImage);
			okButton.setNormalCel(1);
			okButton.setPressedCel(0);
			okButton.setPadding(4);
			okButton.setPosition(mX+7*8, mY + mBackgroundImage.getHeight()-2*8);
			addButton(okButton);
		} else {
			Button yesButton = new Button(YES_BUTTON, buttonImage);
			yesButton.setNormalCel(1);
			yesButton.setPressedCel(0);
			yesButton.setPadding(4);
			yesButton.setPosition(mX+2*8, mY + mBackgroundImage.getHeight()-2*8);
			addButton(yesButton);

			Image btnImg = getImage("cancel_btn.png");
			btnImg.setRows(2);
			Button noButton = new Button(NO_BUTTON, btnImg);
			noButton.setNormalCel(1);
			noButton.setPressedCel(0);
			noButton.setPadding(4);
			noButton.setPosition(mX+12*8, mY + mBackgroundImage.getHeight()-2*8);
			addButton(noButton);
		}
		
		// Buttons stay disabled until the slide-in ends in update or skipTransition.
		setButtonsEnabled(false);
		
		mYesMessage = 1;
		mState      = 1;
		// Starts 176 pixels to the left; at 8 pixels per update the slide-in takes 22 updates.
		mOffsetX    = -176;
	}
	
	void setYesMessage(int message) {
		mYesMessage = message;
	}
	
	void skipTransition() {
		mOffsetX    = 0;
		mState      = 0;
		setButtonsEnabled(true);
	}
	
	public void update() {
		if (mState > 0) {
			mOffsetX += 8;
			if (mOffsetX >= 0) {
				mOffsetX    = 0;
				mState      = 0;
				setButtonsEnabled(true);
			}
		} else if (mState < 0) {
			mOffsetX += 8;
			if (mOffsetX >= 176) {
				if (mButtonPressed == YES_BUTTON) {
					close(mYesMessage);
				} else {
					close();
				}
			}
		}
	}
	
	public void draw(Graphics g) {
		// Shifts everything, including the buttons drawn by super.draw, by the slide offset;
		// clearTranslate then restores the origin for later drawing.
		g.translate(mOffsetX / 8 * 8, 0);
		g.drawImage(mBackgroundImage, mX, mY);
		for (int i=0; i<mLines.length; i++) {
			g.write(mFont, mLines[i], mX + 8, mY + 8 + i*8, 0xFFFFFFFF);
		}
		super.draw(g);
		g.clearTranslate();
	}
	
	public void buttonDepressed(int id) {
		setButtonsEnabled(false);
		mState         = -1;
		mButtonPressed = id;
		playSound(mButtonSound, 0.5f);
	}
	
	public void backButtonPressed() {
		// Back is ignored during either slide and, unlike a button press, plays no sound.
		if (mState == 0) {
			setButtonsEnabled(false);
			mState         = -1;
			mButtonPressed = NO_BUTTON;
		}
	}
}
