/*
 * A horizontal fireball that moves one pixel per tick and alternates two frames. update returns
 * false when a side collision occurs or the player is touched, and true otherwise.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class SpitterFire extends Enemy {

	private static final double SPEED = 1.0;

	/** X velocity */
	private double mDX;

	private int mFrame;
	private int mFrameTimer;

	private Image mImage;
	private Image mShadowImage;
	
	/**
	 * Creates new instance of SpitterFire
	 */
	SpitterFire(GameScreen gameScreen, double x, double y, Direction direction) {
		super(gameScreen);
		
		if (direction == Direction.LEFT) {
			mDX = -SPEED;
			mImage = Screen.getImage("fire_left.png", 2, 1);
			mShadowImage = Screen.getImage("fire_left_shadow.png", 2, 1);
		} else {
			mDX = SPEED;
			mImage = Screen.getImage("fire_right.png", 2, 1);
			mShadowImage = Screen.getImage("fire_right_shadow.png", 2, 1);
		}
		
		// Centres the sprite on the point the spawner passes, for example the spitter's edge.
		mBounds = new Bounds(mImage, x - mImage.getCelWidth() * 0.5, 
				y - mImage.getCelHeight() * 0.5);
	}
	
	@Override
	BoomerangResult hitByBoomerang(Boomerang boomerang) {
		// The boomerang is ignited rather than stopped, and no hit sound is requested.
		boomerang.ignite();
		return BoomerangResult.JUST_HIT_NO_SFX;
	}

	@Override
	boolean update(Player player) {
		Tilemap tilemap = mGameScreen.getTilemap();
		
		// Each of the two frames shows for 10 ticks.
		mFrameTimer = (mFrameTimer + 1) % 10;
		if (mFrameTimer == 0) {
			mFrame = (mFrame + 1) % 2;
		}

		// Only left and right collisions are checked, because there is no vertical step.
		tilemap.collisionTest(mBounds, mDX, 0);
		if (tilemap.collisionLeft() || tilemap.collisionRight()) {
			return false;
		} else {
			if (player != null) {
				if (player.getBounds().intersects(mBounds)) {
					// Knocks the player along the fireball's travel sign, with −1 as the vertical
					// argument.
					player.hit(mDX, -1);
					return false;
				}
			}
			return true;
		}
	}

	@Override
	void draw(Graphics graphics, boolean shadow) {
		if (shadow) {
			graphics.drawImageCel(mShadowImage, (int) mBounds.mX + 6, 
					(int) mBounds.mY + 6, mFrame);
		} else {
			graphics.drawImageCel(mImage, (int) mBounds.mX, 
					(int) mBounds.mY, mFrame);
		}
	} 

}
