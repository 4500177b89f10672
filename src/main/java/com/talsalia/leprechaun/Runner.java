/*
 * An enemy that walks left or right, optionally rises out of the ground when spawned, and turns at
 * walls too high to hop and at deep drops. It hurts the player on contact and survives one
 * ordinary boomerang hit; a fire boomerang or a second hit whacks it. While it is hit it is
 * knocked back and shows its hurt frames. update moves it either by the spawn rise or by walking
 * physics through Tilemap.collisionTest, and draw picks the image for its direction.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class Runner extends Enemy
{
	private Image mLeftImage, mRightImage;
	private Image mLeftShadowImage, mRightShadowImage;
	private Direction mDirection;
	/**
	 * Hits left; when it reaches 0, hitByBoomerang reports WHACKED.
	 */
	private int mStamina;
	
	private double mDX, mDY;
	private int mFrame, mFrameTimer;
	
	/**
	 * Fraction of the 6-pixel shadow offset; it is 0 right after spawn and grows by 0.02 per
	 * update, reaching full in 50 updates.
	 */
	private double mShadowOffset;
	private int mHitTimer;
	/**
	 * The knockback velocity is scaled by mPushParam, which decays from 1.0 by 0.025 per update
	 * and so lasts 40 updates.
	 */
	private double mPushParam, mPushDX, mPushDY;
	/**
	 * Pixels still to rise; a nonzero value means the enemy is still spawning.
	 */
	private int mSpawnY;
	private boolean mOnGround;
	
	Runner(GameScreen gameScreen, int centerX, int bottom)
	{
		super(gameScreen);
		
		mLeftImage = Screen.getImage("enemy_1_left.png", 4, 2);
		mRightImage = Screen.getImage("enemy_1_right.png", 4, 2);
		
		mLeftShadowImage = Screen.getImage("enemy_1_left_shadow.png", 4, 1);
		mRightShadowImage = Screen.getImage("enemy_1_right_shadow.png", 4, 1);
		
		mBounds = new Bounds(mLeftImage, centerX - mLeftImage.getCelWidth() / 2, bottom - mLeftImage.getCelHeight());
		
		mDirection = Screen.randomBoolean() ? Direction.LEFT : Direction.RIGHT;
		mStamina = 2;
		
		mShadowOffset = 1.0;
	}
	
	void setDirection(Direction direction)
	{
		mDirection = direction;
	}
	
	void spawn()
	{
		// Start hidden below the spawn point and rise up from there.
		mSpawnY = mLeftImage.getCelHeight();
		// Pushes the bounds down by one cel height; update then raises them one pixel per update.
		mBounds.mY += mSpawnY;
		mShadowOffset = 0.0;
	}
	
	@Override
	BoomerangResult hitByBoomerang(Boomerang boomerang)
	{
		Direction boomerangDirection = boomerang.getDirection();
		Player player = mGameScreen.getPlayer();
		
		// While hurt the enemy cannot be hit, and the boomerang is not forced back.
		if (mHitTimer > 0) return BoomerangResult.NOTHING;
		
		boomerang.forceBack();
		
		if (boomerang.getType() == Boomerang.Type.FIRE)
		{
			mStamina = 0;
		}
		else
		{
			mStamina--;
		}
		
		if (mStamina > 0)
		{
			mHitTimer = 25;
			
			// No knockback is applied while the enemy is still rising.
			if (mSpawnY == 0)
			{
				mPushParam = 1.0;
				
				if (boomerangDirection == Direction.LEFT)
				{
					// The push is stronger, away from the player, when the player is on the far
					// side of the enemy from where the boomerang is heading.
					mPushDX = player.centerX() > mBounds.centerX() ? -1.0 : -0.5;
				}
				else
				{
					mPushDX = player.centerX() < mBounds.centerX() ? 1.0 : 0.5;
				}
				
				// Lift is set only on the ground; in the air the previous mPushDY is kept.
				if (mOnGround) mPushDY = -0.5;
			}
			
			return BoomerangResult.JUST_HIT;
		}
		else return BoomerangResult.WHACKED;
	}
	
	@Override
	boolean hitByBomb(double dirX, double dirY)
	{
		return false;
	}
	
	@Override
	boolean update(Player player)
	{
		final double maxHorizontalSpeed = 0.5;
		final double maxVerticalSpeed = 2.5;
		final double horizontalAcceleration = 0.05;
		final double verticalAcceleration = 0.05;
		final double verticalAttack = -1.1;
		final double verticalGravity = 0.1;
		
		Tilemap tilemap = mGameScreen.getTilemap();
		
		if (mHitTimer > 0) mHitTimer--;
		
		if (player != null)
		{
			if (player.getBounds().intersects(mBounds))
			{
				// The player is knocked away from the enemy horizontally and upward.
				player.hit(player.centerX() < mBounds.centerX() ? -1.0 : 1.0, -1.0);
			}
		}
		
		if (mSpawnY > 0)
		{
			mBounds.mY--;
			mSpawnY--;
			
			if (mSpawnY == 0)
			{
				// Ends the rise with a small upward jump.
				mDY = verticalAttack;
				mOnGround = false;
			}
		}
		else
		{
			mShadowOffset = Math.min(mShadowOffset + 0.02, 1.0);
			
			mFrameTimer = (mFrameTimer + 1) % 10;
			
			if (mFrameTimer == 0)
			{
				mFrame = (mFrame + 1) % 4;
			}
			
			mPushParam = Math.max(mPushParam - 0.025, 0.0);
			
			if (mDirection == Direction.LEFT)
			{
				mDX = Math.max(mDX - horizontalAcceleration, -maxHorizontalSpeed);
			}
			else
			{
				mDX = Math.min(mDX + horizontalAcceleration, maxHorizontalSpeed);
			}
			
			if (mOnGround)
			{
				// A small constant downward speed keeps collisionDown reporting ground on later
				// updates.
				mDY = verticalGravity;
			}
			else
			{
				mDY = Math.min(mDY + verticalAcceleration, maxVerticalSpeed);
			}
			
			// Walking velocity plus the decaying knockback.
			tilemap.collisionTest(mBounds, mDX + mPushDX * mPushParam, mDY + mPushDY * mPushParam);
			
			mOnGround = tilemap.collisionDown();
			
			// Hitting a ceiling stops the upward movement.
			if (tilemap.collisionUp()) mDY = verticalAcceleration;
			
			if (mOnGround)
			{
				if (mDirection == Direction.LEFT)
				{
					if (tilemap.collisionLeft())
					{
						// A wall that also has a tile 8 pixels above the top is too high to hop,
						// so the enemy turns; otherwise it hops with -1.5.
						if (tilemap.obstacleAt(mBounds.left() - 8.0, mBounds.top() - 8.0))
						{
							mDirection = Direction.RIGHT;
							mDX = 0;
						}
						else
						{
							mDY = -1.5;
							mOnGround = false;
						}
					}
					else if (tilemap.obstacleAt(mBounds.centerX(), mBounds.bottom() + 8.0) &&
							(
									!tilemap.obstacleAt(mBounds.left() + 2.0, mBounds.bottom() + 8.0) &&
									!tilemap.obstacleAt(mBounds.left() + 2.0, mBounds.bottom() + 24.0)
							))
					{
						// Turns at a ledge: there is ground under the centre, but nothing 8 or 24
						// pixels below a point 2 pixels inside the leading edge.
						mDirection = Direction.RIGHT;
						mDX = 0;
					}
				}
				else
				{
					if (tilemap.collisionRight())
					{
						if (tilemap.obstacleAt(mBounds.right() + 8.0, mBounds.top() - 8.0))
						{
							mDirection = Direction.LEFT;
							mDX = 0;
						}
						else
						{
							mDY = -1.5;
							mOnGround = false;
						}
					}
					else if (tilemap.obstacleAt(mBounds.centerX(), mBounds.bottom() + 8.0) &&
							(
								!tilemap.obstacleAt(mBounds.right() - 2.0, mBounds.bottom() + 8.0) &&
								!tilemap.obstacleAt(mBounds.right() - 2.0, mBounds.bottom() + 24.0)
							))
					{
						mDirection = Direction.LEFT;
						mDX = 0;
					}
				}
			}
		}
		
		return true;
	}
	
	@Override
	void draw(Graphics g, boolean shadow)
	{
		Image image = null;
		int frameShift = 0;
		int shadowOffset = 0;
		
		if (shadow)
		{
			image = mDirection == Direction.LEFT ? mLeftShadowImage : mRightShadowImage;
			// The shadow is shifted by up to 6 pixels on both axes.
			shadowOffset = (int)(mShadowOffset * 6.0);
		}
		else
		{
			image = mDirection == Direction.LEFT ? mLeftImage : mRightImage;
			// While hurt, cels 4 to 7 are used instead of 0 to 3.
			frameShift = mHitTimer > 0 ? 4 : 0;
		}
		
		g.drawImageCel(image, (int)mBounds.mX + shadowOffset, (int)mBounds.mY + shadowOffset, mFrame + frameShift);
	}
}
