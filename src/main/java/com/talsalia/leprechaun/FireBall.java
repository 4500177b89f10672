/*
 * Runs a projectile that flies in a straight line with a sprite chosen by horizontal direction,
 * cycling 4 frames every 10 updates. update returns false when it hits the player, when its move
 * meets any tilemap collision, or after 150 updates; otherwise it returns true.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class FireBall extends Enemy {
	private Image mImage;
	private Image mShadowImage;

	private double mDX;
	private double mDY;
	
	private int mFrame;
	private int mFrameTimer;
	
	private int mLifeTime;
	
	FireBall(GameScreen gameScreen, double x, double y, double dx, double dy) {
		super(gameScreen);

		if (dx < 0) {
			mImage = Screen.getImage("fire_ball_left.png", 4, 1);
			mShadowImage = Screen.getImage("fire_ball_left_shadow.png", 4, 1);
		} else {
			mImage = Screen.getImage("fire_ball_right.png", 4, 1);
			mShadowImage = Screen.getImage("fire_ball_right_shadow.png", 4, 1);
		}
		
		// Centers the bounds on the given point.
		mBounds = new Bounds(mImage, x - mImage.getCelWidth() * 0.5, y - mImage.getCelHeight() * 0.5);
		
		mDX = dx;
		mDY = dy;
		
		mLifeTime = 150;
	}

	@Override
	boolean update(Player player) {
		Tilemap tilemap = mGameScreen.getTilemap();
		
		mFrameTimer = (mFrameTimer + 1) % 10;
		if (mFrameTimer == 0) {
			mFrame = (mFrame + 1) % 4;
		}
		
		if (player != null && player.getBounds().intersects(mBounds)) {
			// The first argument tells which side of the fireball the player is on.
			player.hit(player.centerX() < mBounds.centerX() ? -1: 1, -1);
			return false;
		}
		
		tilemap.collisionTest(mBounds, mDX, mDY);
		if (tilemap.anyCollision()) {
			return false;
		}
		
		// The 150-update lifetime counts down only on frames where it neither hit nor collided.
		--mLifeTime;
		if (mLifeTime <= 0) {
			return false;
		}
		
		return true;
	}

	@Override
	void draw(Graphics g, boolean shadow) {
		if (shadow) {
			g.drawImageCel(mShadowImage, (int)mBounds.mX + 6, (int)mBounds.mY + 6, mFrame);
		} else {
			g.drawImageCel(mImage, (int)mBounds.mX, (int)mBounds.mY, mFrame);
		}
	}
}
