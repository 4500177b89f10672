/*
 * Shows the game-over screen: the headline animation plays in while the score labels slide toward
 * the center, then the shown score counts down to zero, then a blinking prompt waits for a tap or
 * the back button. mState is 1 while fading in, 0 while shown and -1 while fading out, and
 * mTransitionParam moves by 0.01 per update between 1 and 0 to drive both drawing and state
 * changes. Once the fade-out ends it shows an interstitial ad if one is ready, and otherwise opens
 * the main menu as soon as no ad is showing.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Animation;
import com.talsalia.engine.BitmapFont;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;

public class GameOverScreen extends Screen {
	
	private int mScoreDisplay;
	private int mBlinkTimer;
	private Image mHeadlineImage;
	private Image mBlingImage;
	private BitmapFont mFont;
	private BitmapFont mDarkFont;
	private int mHeadlineX, mHeadlineY;
	private int mState;
	private double mTransitionParam;
	private int mBlingTimer;
	private Animation mBlingAnimation;
	private int mTimer;
	
	GameOverScreen(int scoreDisplay) {
		if (timePlayed() > 300) {
			loadInterstitialAd();
		}
		mScoreDisplay = scoreDisplay;
		mHeadlineImage = getImage("game_over.png");
		mHeadlineImage.setRows(5);
		mBlingImage = getImage("bling_1.png");
		mBlingImage.setCols(13);
		mFont = getBitmapFont("font8b");
		mDarkFont = getBitmapFont("font8b_dark");
		mHeadlineX = (getWidth() - mHeadlineImage.getCelWidth()) / 2;
		mHeadlineY = (getHeight() / 2 - mHeadlineImage.getCelHeight() - 16);
		// Rounds down to a multiple of 8, for example 107 becomes 104.
		mHeadlineY = mHeadlineY / 8 * 8;
		mState = 1;
		mTransitionParam = 1;
		mBlingTimer = 100;
		mBlingAnimation = null;
		mTimer = 150;
		playMusic("music/game_over.ogg", false);
	}

	@Override
	public void update() {
		if (mState == 1) {
			mTransitionParam -= 0.01;
			if (mTransitionParam <= 0) {
				mTransitionParam = 0;
				mState = 0;
			}
		}
		else if (mState == -1) {
			mTransitionParam += 0.01;
			if (mTransitionParam >= 1) {
				mTransitionParam = 1;
				// This branch returns on every update after the fade-out ends, so the menu opens
				// on the first update after any ad has closed.
				if (interstitialAdReady()) {
					showInterstitialAd();
				}
				else if (!interstitialAdShowing()) {
					setScreen(new MainMenuScreen(true));
				}
				return;
			}
		}
		else {
			if (--mBlingTimer <= 0) {
				// The next sparkle comes after 100, 150, 200 or 250 updates.
				mBlingTimer = 100 + (int)(Math.random() * 4) * 50;
				addBling();
			}
			if (mTimer > 0) {
				--mTimer;
			}
			else if (mScoreDisplay > 0) {
				mScoreDisplay = scoreTick(mScoreDisplay, 0);
			}
			else {
				mBlinkTimer = (mBlinkTimer + 1) % 100;
			}
		}
		if (mBlingAnimation != null) {
			mBlingAnimation.update();
		}
	}

	private void addBling() {
		int x = 7, y = 10;
		switch (randomInt(9)) {
		case 0:
			x = 7;
			y = 7;
			break;
		case 1:
			x = 18;
			break;
		case 2:
			x = 26;
			break;
		case 3:
			x = 39;
			y = 11;
			break;
		case 4:
			x = 54;
			y = 6;
			break;
		case 5:
			x = 62;
			break;
		case 6:
			x = 73;
			y = 11;
			break;
		case 7:
			x = 82;
			break;
		default:
			x = 92;
			y = 7;
			break;
		}
		if (mBlingAnimation == null) {
			// One Animation is reused, so at most one sparkle is on screen and a new one restarts
			// it at another spot on the headline.
			mBlingAnimation = new Animation(mBlingImage, mHeadlineX + x, mHeadlineY + y, 8, true);
		} else {
			mBlingAnimation.setPosition(mHeadlineX + x, mHeadlineY + y, true);
			mBlingAnimation.reset();
		}
	}
	
	@Override
	public void draw(Graphics g) {
		// slideParam stays at 1 while mTransitionParam is 0.5 or more, so the labels stay a full
		// screen width out and only slide in during the second half of the fade-in.
		double slideParam = Math.min(mTransitionParam * 2, 1);
		int scoreSpacing = ((int)(slideParam * getWidth()) / 8 * 8);
		g.setColor(0, 0, 0);
		g.fill();
		g.drawImageCel(mHeadlineImage, mHeadlineX, mHeadlineY, (int)(mTransitionParam * mHeadlineImage.getCels()));
		if (mBlingAnimation != null) {
			mBlingAnimation.draw(g);
		}
		// Half the width and height, rounded down to multiples of 8.
		int scoreX = getWidth() / 16 * 8, scoreY = getHeight() / 16 * 8;
		g.write(mFont, "Score", scoreX - 64 - scoreSpacing, scoreY, -1);
		g.write(mFont, mScoreDisplay, scoreX + 64 + scoreSpacing, scoreY, 1);
		// The prompt shows for 50 of every 100 updates once the count-down is over.
		if (mState == 0 && mScoreDisplay == 0 && mBlinkTimer >= 50) {
			g.write(mDarkFont, "Tap to continue!", getWidth() / 2, scoreY + 32, 0);
		}
	}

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
		// Input is ignored until the fade-in has ended and the score has reached zero.
		if (mState == 0 && mScoreDisplay == 0) {
			mState = -1;
		}
		return true;
	}

	@Override
	public void backButtonPressed() {
		if (mState == 0 && mScoreDisplay == 0) {
			mState = -1;
		}
	}

	/**
	 * Takes each step at most once per call, so large values shrink fast and values under 10 drop
	 * by 1; with scoreActual 0, 12345 goes 9845, 9595, 9570, 9565, 9564, and 0 stays 0.
	 */
	int scoreTick(int scoreDisplay, int scoreActual) {
		scoreDisplay -= scoreActual;
		if (scoreDisplay >= 5000000) {
			scoreDisplay -= 2500000;
		}
		if (scoreDisplay >= 500000) {
			scoreDisplay -= 250000;
		}
		if (scoreDisplay >= 50000) {
			scoreDisplay -= 25000;
		}
		if (scoreDisplay >= 5000) {
			scoreDisplay -= 2500;
		}
		if (scoreDisplay >= 500) {
			scoreDisplay -= 250;
		}
		if (scoreDisplay >= 50) {
			scoreDisplay -= 25;
		}
		if (scoreDisplay >= 10) {
			scoreDisplay -= 5;
		}
		if (scoreDisplay > 0) {
			scoreDisplay -= 1;
		}
		return scoreDisplay + scoreActual;
	}

}
