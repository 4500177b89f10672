/*
 * Plays the end-of-game screen: the headline and text slide in, a sparkle appears at random spots
 * on the headline, and the credits then scroll up before everything slides out and the main menu
 * is opened. mState chooses the phase: 1 slides in, 0 holds and scrolls, and -1 slides out.
 * mTransitionParam goes from 1 to 0 and back and drives both the headline cel and the slide offset
 * in draw(), and mScrollY shifts everything drawn.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Animation;
import com.talsalia.engine.BitmapFont;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;

public class GameCompleteScreen extends Screen {
	private Image mHeadlineImage;
	private Image mBlingImage;
	private BitmapFont mFont;
	private BitmapFont mDarkFont;
	private int mHeadlineX;
	private int mHeadlineY;
	private int mState;
	private double mTransitionParam;
	private int mBlingTimer;
	private Animation mBlingAnimation;
	private int mTimer;
	private int mScrollY;

	GameCompleteScreen() {
		mHeadlineImage = getImage("game_complete.png", 1, 5);
		mBlingImage = getImage("bling_1.png", 13, 1);
		mFont = getBitmapFont("font8b");
		mDarkFont = getBitmapFont("font8b_dark");

		mHeadlineX = (getWidth() - mHeadlineImage.getCelWidth()) / 2;
		mHeadlineY = getHeight() / 2 - mHeadlineImage.getCelHeight() - 16;
		// Snap
		mHeadlineY = (mHeadlineY / 8) * 8;

		mState = 1;
		mTransitionParam = 1.0;

		mBlingTimer = 100;
		mBlingAnimation = null;

		mTimer = 0;

		playMusic("music/game_complete.ogg", false);
	}

	@Override
	public void update() {
		if (mState == 1) {
			// At 0.01 per update, each slide takes 100 updates.
			mTransitionParam -= 0.01;
			if (mTransitionParam <= 0.0) {
				mTransitionParam = 0.0;
				mState = 0;
			}
		} else if (mState == -1) {
			mTransitionParam += 0.01;
			if (mTransitionParam >= 1.0) {
				mTransitionParam = 1.0;
				setScreen(new MainMenuScreen(false));
				return;
			}
		} else {
			if (--mBlingTimer <= 0) {
				// The next sparkle waits 100, 150, 200 or 250 updates.
				mBlingTimer = (int)(Math.random() * 4.0) * 50 + 100;
				addBling();
			}

			// Scrolling starts after about 200 updates and then moves 1 pixel every second update;
			// once mScrollY passes 740 the slide out begins.
			if (mTimer++ > 200 && mTimer % 2 == 0) {
				mScrollY++;
				if (mScrollY > 740) {
					mState = -1;
				}
			}
		}

		// Keeps running in every phase, so a sparkle plays to its end during the slides.
		if (mBlingAnimation != null) {
			mBlingAnimation.update();
		}
	}

	private void addBling() {
		int x, y;

		// Picks one of 13 fixed points, given relative to the headline's top left corner.
		switch (randomInt(13)) {
			case 0:
				x = 7;
				y = 7;
				break;
			case 1:
				x = 18;
				y = 10;
				break;
			case 2:
				x = 26;
				y = 10;
				break;
			case 3:
				x = 39;
				y = 11;
				break;
			case 4:
				x = 53;
				y = 7;
				break;
			case 5:
				x = 64;
				y = 10;
				break;
			case 6:
				x = 72;
				y = 10;
				break;
			case 7:
				x = 86;
				y = 10;
				break;
			case 8:
				x = 94;
				y = 7;
				break;
			case 9:
				x = 100;
				y = 11;
				break;
			case 10:
				x = 110;
				y = 8;
				break;
			case 11:
				x = 117;
				y = 11;
				break;
			default:
				x = 126;
				y = 7;
				break;
		}

		// A single animation is reused, so a new sparkle replaces the one before.
		if (mBlingAnimation == null) {
			mBlingAnimation = new Animation(mBlingImage, mHeadlineX + x, mHeadlineY + y, 8, true);
		} else {
			mBlingAnimation.setPosition(mHeadlineX + x, mHeadlineY + y, true);
			mBlingAnimation.reset();
		}
	}

	@Override
	public void draw(Graphics gfx) {
		// Left column text starts off to the left and right column text off to the right by this
		// amount, rounded down to 8 pixels; with a width of 320 and mTransitionParam at 0.25 it is
		// 160, and it is 0 once the slide is done.
		int offset = (int)(Math.min(mTransitionParam * 2.0, 1.0) * getWidth()) / 8 * 8;

		gfx.setColor(0, 0, 0);
		gfx.fill();

		// Shifts everything up by the scroll amount until clearTranslate() below.
		gfx.translate(0, -mScrollY);

		// The headline cel follows the transition value and reaches cel 0 when the slide in ends.
		gfx.drawImageCel(mHeadlineImage, mHeadlineX, mHeadlineY, (int)(mTransitionParam * mHeadlineImage.getCels()));

		if (mBlingAnimation != null) {
			mBlingAnimation.draw(gfx);
		}

		gfx.write(mFont, "You have completed", getWidth() / 2 - offset, mHeadlineY + 32, 0);
		gfx.write(mFont, "Leprechaun's Secret Castle", getWidth() / 2 + offset, mHeadlineY + 48, 0);

		// The credits start just below the first screen height, so they only come into view as
		// mScrollY grows.
		int y = (getHeight() / 8) * 8 + 8;
		// The spaces pad each heading so that, after centring, the headings sit to one side.
		gfx.write(mFont, "Code            ", getWidth() / 2 - offset, y, 0);
		gfx.write(mDarkFont, "Elias Strandberg", getWidth() / 2 + offset, y + 16, 0);
		y += 80;
		gfx.write(mFont, "        Graphics", getWidth() / 2 - offset, y, 0);
		gfx.write(mDarkFont, "Elias Strandberg", getWidth() / 2 + offset, y + 16, 0);
		y += 80;
		gfx.write(mFont, "Music           ", getWidth() / 2 - offset, y, 0);
		gfx.write(mDarkFont, "Elias Strandberg", getWidth() / 2 + offset, y + 16, 0);
		y += 80;
		gfx.write(mFont, "    Level design", getWidth() / 2 - offset, y, 0);
		gfx.write(mDarkFont, "Elias Strandberg", getWidth() / 2 + offset, y + 16, 0);
		y += 80;
		gfx.write(mFont, "Testing         ", getWidth() / 2 - offset, y, 0);
		gfx.write(mDarkFont, "Elias Strandberg", getWidth() / 2 + offset, y + 16, 0);
		y += 80;
		gfx.write(mFont, "Created with", getWidth() / 2 - offset, y, 0);
		gfx.write(mDarkFont, "Android Studio", getWidth() / 2 + offset, y + 16, 0);
		gfx.write(mDarkFont, "TalsaLia", getWidth() / 2 + offset, y + 32, 0);
		gfx.write(mDarkFont, "The GIMP", getWidth() / 2 + offset, y + 48, 0);
		gfx.write(mDarkFont, "Open ModPlug Tracker", getWidth() / 2 + offset, y + 64, 0);
		gfx.write(mDarkFont, "BFXR", getWidth() / 2 + offset, y + 80, 0);
		// The larger step makes room for the five-line list above.
		y += 144;
		gfx.write(mFont, "Well played!", getWidth() / 2 - offset, y, 0);

		gfx.clearTranslate();
	}
}
