/*
 * A floor switch the player can stand on: while carried, it sinks one pixel and one cel every 10
 * frames, and on reaching cel 4 it plays a sound and activates its connected enemy. If the player
 * steps off earlier it climbs back the same way. Cel 4 is final: update changes nothing after that
 * until setActive resets it.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class LiftSwitch extends Enemy {

	private Image mImage;
	private Image mShadowImage;

	private SoundEffect mPressedSound;

	private int mImageX;
	private int mImageY;
	
	private boolean mPushed;
	private int mFrame;
	private int mFrameTimer;

	LiftSwitch(GameScreen gameScreen, int tileX, int tileY) {
		super(gameScreen, tileX, tileY);

		Tilemap tilemap = gameScreen.getTilemap();

		// Lets the player stand on it, which update detects through getCarrier.
		mCanCarry = true;

		mImage = Screen.getImage("switch.png", 5, 1);
		mShadowImage = Screen.getImage("switch_shadow.png", 5, 1);

		mImageX = tileX * tilemap.getCelWidth();
		// Image bottom sits on the bottom of tile row tileY.
		mImageY = (tileY + 1) * tilemap.getCelHeight() - mImage.getCelHeight();

		mBounds = new Bounds(mImage, mImageX, mImageY);

		mPressedSound = Screen.getSoundEffect("sfx/press_switch.ogg");
	}

	@Override
	void setActive(boolean active) {
		super.setActive(active);
		
		if (!active) {
			// Inactive switches look fully pressed, with the box 4 pixels lower, matching the four
			// one-pixel steps of a full press.
			mBounds.mY = mImageY + 4;

			mFrame = 4;
			mPushed = false;
		} else {
			mBounds.mY = mImageY;

			mFrame = 0;
			mPushed = false;
		}

	}

	@Override
	boolean update(Player player) {

		if (player != null && player.getCarrier() == this) {
			// Restarting the timer makes every step, including the first, take the full 10 frames.
			if (!mPushed && mFrame < 4) {
				mFrameTimer = 0;
				mPushed = true;
			}
		} else {
			// Stepping off before the bottom reverses direction; at cel 4 the switch stays down.
			if (mFrame < 4) {
				if (mPushed) {
					mFrameTimer = 0;
					mPushed = false;
				}
			}
		}

		if (mPushed) {
			mFrameTimer = (mFrameTimer + 1) % 10;
			if (mFrameTimer == 0) {
				if (mFrame < 4) {
					mFrame++;

					mBounds.mY += 1;

					// Cel 4 is reached only once, so the enemy is activated at most once per
					// reset.
					if (mFrame == 4) {
						if (mConnectedEnemy != null) {
							Screen.playSoundAtX(mPressedSound, (int) mGameScreen.getTilemap().toScreenX(mBounds.centerX()));
							mGameScreen.activateEnemy(mConnectedEnemy, true);
						}
					}
				}
			}
		} else {
			if (mFrame < 4) {
				mFrameTimer = (mFrameTimer + 1) % 10;
				if (mFrameTimer == 0) {
					if (mFrame > 0) {
						mFrame--;

						mBounds.mY -= 1;
					}
				}
			}
		}

		storePosition();

		return true;
	}

	@Override
	void draw(Graphics graphics, boolean shadow) {
		if (shadow) {
			// The shadow is drawn 6 pixels right and down.
			graphics.drawImageCel(mShadowImage, mImageX + 6, mImageY + 6, mFrame);
		} else {
			graphics.drawImageCel(mImage, mImageX, mImageY, mFrame);
		}
	}

}
