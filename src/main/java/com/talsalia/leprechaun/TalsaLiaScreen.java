package com.talsalia.leprechaun;

import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;

public class TalsaLiaScreen extends Screen {
	private class Letter {
		private Image       mImage;
		private int         mCel;
		private int         mX;
		private int         mY;
		private int         mPause;
		private int         mState;
		private int         mTimer;
		private int         mDuration;
		
		Letter(Image letterImage, int x, int y, int pause) {
			mImage    = letterImage;
			mCel      = 0;
			mX        = x;
			mY        = y;
			mPause    = pause;
			mState    = 1;
			mTimer    = 0;
			mDuration = 75;
		}
		
		void setDuration(int duration) {
			mDuration = duration;
		}
		
		/**
		 * With a 16 pause and duration 75: 16 updates of pause, 30 to reach cel 3, 75 held, and 40
		 * to pass cel 0, so false comes on update 161.
		 */
		boolean update() {
			if (mPause > 0) {
				mPause -= 1;
				return true;
			}
			
			if (mState == 1) {
				mTimer = (mTimer + 1) % 10;
				if (mTimer == 0) {
					mCel += 1;
					if (mCel == 3) {
						mState = 0;
						mTimer = mDuration;
					}
				}
				return true;
			} else if (mState == 0) {
				mTimer -= 1;
				if (mTimer == 0) {
					mState = -1;
				}
				return true;
			} else {
				mTimer = (mTimer + 1) % 10;
				if (mTimer == 0) {
					mCel -= 1;
					if (mCel < 0) {
						return false;
					}
				}
				return true;
			}
		}
		
		void draw(Graphics g) {
			// A letter still in its pause is not drawn at all.
			if (mPause > 0) {
				return;
			}
			g.drawImageCel(mImage, mX, mY, mCel);
		}
	}
	
	private Letter[] mLetters;
	private boolean mDone;
	private int mTimer;
	
	TalsaLiaScreen() {
		Image nImage = getImage("n.png", 4, 1);
		Image aImage = getImage("a.png", 4, 1);
		Image lImage = getImage("l.png", 4, 1);
		Image copyrightImage = getImage("copyright.png", 1, 4);
		
		// Centres a 148 by 22 block for the six letters.
		int left = (getWidth() - 148) / 2;
		int top = (getHeight() - 22) / 2;
		
		mLetters = new Letter[7];
		
		int x = left;
		mLetters[0] = new Letter(nImage, x, top, 16);
		x += nImage.getCelWidth() + 3;
		// Pauses grow by 16 per letter, so the letters appear left to right.
		mLetters[1] = new Letter(aImage, x, top, 32);
		x += aImage.getCelWidth() + 3;
		mLetters[2] = new Letter(aImage, x, top, 48);
		x += aImage.getCelWidth() + 3;
		mLetters[3] = new Letter(lImage, x, top, 64);
		x += lImage.getCelWidth() + 3;
		mLetters[4] = new Letter(aImage, x, top, 80);
		x += aImage.getCelWidth() + 3;
		mLetters[5] = new Letter(aImage, x, top, 96);
		mLetters[6] = new Letter(copyrightImage, 
				(getWidth() - copyrightImage.getCelWidth()) / 2, 
				getHeight() - 2 * copyrightImage.getCelHeight(), 16);
		mLetters[6].setDuration(155);
		
		mDone  = false;
		mTimer = 50;
	}
	
	public void update() {
		if (!mDone) {
			boolean done = true;
			for (int i=0; i<mLetters.length; i++) {
				if (mLetters[i] != null) {
					if (!mLetters[i].update()) {
						mLetters[i] = null;
					}
					// A letter removed in this pass still counts as not done, so mDone turns true
					// only on a pass that finds every slot already null.
					done = false;
				}
			}
			mDone = done;
		}
		
		if (mDone) {
			mTimer -= 1;
			// The switch happens after 51 updates of an empty screen.
			if (mTimer < 0) {
				GameScreen.createBackgroundGraphics();
				setScreen(new MainMenuScreen(false));
			}
		}
	}
	
	public void draw(Graphics g) {
		g.setColor(0, 0, 0);
		g.fill();
		
		g.setColor(255, 255, 255);
		if (!mDone) {
			for (Letter letter : mLetters) {
				if (letter != null) {
					letter.draw(g);
				}
			}
		}
	}
}
