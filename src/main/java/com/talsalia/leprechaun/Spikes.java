/*
 * A spike trap that sits retracted for a countdown, then pushes out and pulls back over an
 * eleven-frame cycle, hurting the player while it is out. The constructor turns tile coordinates
 * into pixels, shifts them slightly by direction and picks the matching image strips. In frame 0,
 * update counts down; in the other frames it steps the animation every 5 ticks. Each frame change
 * calls updateBounds, which resizes the hit box to match. mFrame also drives the drawn cel and
 * whether a boomerang bounces off.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class Spikes extends Enemy {

	/**
	 * Idle ticks between later cycles; it is also added to the first delay.
	 */
	private static final int ATTACK_DELAY = 100;
	
	private int mFrame;
	private int mFrameTimer;
	
	private Direction mDirection;
	private int mX;
	private int mY;
	
	private int mTimer;

	private Image mImage;
	private Image mShadowImage;
	
	Spikes(GameScreen gameScreen, int tileX, int tileY, Direction direction, 
	int delay) {
		super(gameScreen);
		Tilemap tilemap = gameScreen.getTilemap();
		mDirection = direction;
		mX = tileX * tilemap.getCelWidth();
		mY = tileY * tilemap.getCelHeight();
		// The level's delay is scaled by 50 ticks, so a delay of 2 gives 200 + 100 = 300 ticks
		// before the first strike.
		mTimer = delay * 50 + ATTACK_DELAY;

		// Each image has 11 cels in one row, one per frame. The one- or two-pixel nudges line each
		// sprite up inside its tile.
		switch (mDirection) {
		case LEFT :
			mX += 2;
			++mY;
			mImage = Screen.getImage("spikes_left.png", 11, 1);
			mShadowImage = Screen.getImage("spikes_left_shadow.png", 11, 1);
			break;
		case RIGHT :
			++mY;
			mImage = Screen.getImage("spikes_right.png", 11, 1);
			mShadowImage = Screen.getImage("spikes_right_shadow.png", 11, 1);
			break;
		case UP :
			mY += 2;
			++mX;
			mImage = Screen.getImage("spikes_up.png", 11, 1);
			mShadowImage = Screen.getImage("spikes_up_shadow.png", 11, 1);
			break;
		case DOWN :
			++mX;
			mImage = Screen.getImage("spikes_down.png", 11, 1);
			mShadowImage = Screen.getImage("spikes_down_shadow.png", 11, 1);
			break;
		default : break;
		}
		
		// Bounds must exist before updateBounds calls set on it. Frame 0 gives only a two-pixel
		// sliver.
		mBounds = new Bounds();
		updateBounds();
	}
	
	/**
	 * Maps the frame to a hit box that grows along the spike axis up to 13 pixels at frames 5 and
	 * 6, then shrinks. Frame pairs 1/10, 2/9 and so on mirror each other. LEFT and UP keep the far
	 * edge fixed at mX + 14 or mY + 14 and grow back toward the origin. For example, LEFT frame 0
	 * spans x+12 to x+14, and frame 5 spans x+1 to x+14.
	 */
	private void updateBounds() {
		switch (mDirection) {
		case LEFT :
			switch (mFrame) {
			case 0 : mBounds.set(mX + 12, mY, 2, 14); break;
			case 1 : case 10 : mBounds.set(mX + 9, mY, 5, 14); break;
			case 2 : case 9 : mBounds.set(mX + 7, mY, 7, 14); break;
			case 3 : case 8 : mBounds.set(mX + 5, mY, 9, 14); break;
			case 4 : case 7 : mBounds.set(mX + 3, mY, 11, 14); break;
			case 5 : case 6 : mBounds.set(mX + 1, mY, 13, 14); break;
			default : break;
			}
			break;
		case RIGHT :
			// RIGHT and DOWN anchor at mX or mY and grow outward from there.
			switch (mFrame) {
			case 0 : mBounds.set(mX, mY, 2, 14); break;
			case 1 : case 10 : mBounds.set(mX, mY, 5, 14); break;
			case 2 : case 9 : mBounds.set(mX, mY, 7, 14); break;
			case 3 : case 8 : mBounds.set(mX, mY, 9, 14); break;
			case 4 : case 7 : mBounds.set(mX, mY, 11, 14); break;
			case 5 : case 6 : mBounds.set(mX, mY, 13, 14); break;
			default : break;
			}
			break;
		case UP :
			switch (mFrame) {
			case 0 : mBounds.set(mX, mY + 12, 14, 2); break;
			case 1 : case 10 : mBounds.set(mX, mY + 9, 14, 5); break;
			case 2 : case 9 : mBounds.set(mX, mY + 7, 14, 7); break;
			case 3 : case 8 : mBounds.set(mX, mY + 5, 14, 9); break;
			case 4 : case 7 : mBounds.set(mX, mY + 3, 14, 11); break;
			case 5 : case 6 : mBounds.set(mX, mY + 1, 14, 13); break;
			default : break;
			}
			break;
		case DOWN :
			switch (mFrame) {
			case 0 : mBounds.set(mX, mY, 14, 2); break;
			case 1 : case 10 : mBounds.set(mX, mY, 14, 5); break;
			case 2 : case 9 : mBounds.set(mX, mY, 14, 7); break;
			case 3 : case 8 : mBounds.set(mX, mY, 14, 9); break;
			case 4 : case 7 : mBounds.set(mX, mY, 14, 11); break;
			case 5 : case 6 : mBounds.set(mX, mY, 14, 13); break;
			default : break;
			}
			break;
		default : break;
		}
	}

	@Override
	BoomerangResult hitByBoomerang(Boomerang boomerang) {
		// Any frame other than 0 means the spikes are out and deflect the boomerang. When
		// retracted they let it pass.
		if (mFrame != 0) {
			boomerang.forceBack();
			return BoomerangResult.JUST_HIT;
		}
		return BoomerangResult.NOTHING;
	}

	@Override
	boolean update(Player player) {
		if (mFrame == 0) {
			--mTimer;
			// The check is < 0, so a timer of 100 waits 101 ticks before frame 1.
			if (mTimer < 0) {
				mTimer = ATTACK_DELAY;
				mFrame = 1;
				mFrameTimer = 0;
				updateBounds();
			}
		} else {
			if (player != null) {
				if (player.getBounds().intersects(mBounds)) {
					// An UP spike passes 1.5 instead of 1 as the second argument to hit.
					player.hit(mDirection, mDirection == Direction.UP ? 
							1.5 : 1);
				}
			}
			// Each of frames 1 to 10 lasts 5 ticks. The wrap from 10 back to 0 ends the strike, so
			// one strike lasts 50 ticks.
			mFrameTimer = (mFrameTimer + 1) % 5;
			if (mFrameTimer == 0) {
				mFrame = (mFrame + 1) % 11;
				updateBounds();
			}
		}
		
		return true;
	}

	@Override
	void draw(Graphics graphics, boolean shadow) {
		if (shadow) {
			// The shadow uses the same frame, drawn 6 pixels right and down.
			graphics.drawImageCel(mShadowImage, mX + 6, mY + 6, mFrame);
		} else {
			graphics.drawImageCel(mImage, mX, mY, mFrame);
		}
	}

}
