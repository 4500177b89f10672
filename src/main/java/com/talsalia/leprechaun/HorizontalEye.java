/*
 * A flying eye enemy that drifts left or right on a sine wobble, turns at walls and shoots a
 * FireBall at a player in front of it. It takes two hits, or one from a fire boomerang, with 25
 * updates of no damage after a hit. It fires only when no earlier fireball is left, tracked
 * through mSpawns, and 200 updates have passed since the last shot. After spawn it drops into
 * place one pixel per update before it starts to move.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class HorizontalEye extends Enemy {

	enum State { NORMAL, ATTACKING };
	
	private State mState;
	private Image mLeftImage, mRightImage, mLeftShadowImage, mRightShadowImage;
	private int mFrame, mFrameTimer;
	private Direction mDirection;
	private double mAngle, mCenterY, mWobbleHeight, mSpeed;
	private double mPushDX, mPushParam;
	private double mDX, mDY;
	/**
	 * mSpawns counts its fireballs still in play: one is added per shot and connectedEnemyRemoved
	 * takes one away.
	 */
	private int mSpawnY, mSpawns;
	private double mShadowOffset;
	private int mStamina, mHitTimer;
	private int mAttackTimer;
	private double mAttackDX, mAttackDY;
	private SoundEffect mShootSound;
	
	HorizontalEye(GameScreen gameScreen, int x, int y, double wobbleHeight) {
		super(gameScreen);
		mState = State.NORMAL;
		mStamina = 2;
		mLeftImage = Screen.getImage("enemy_7_left.png", 8, 2);
		mRightImage = Screen.getImage("enemy_7_right.png", 8, 2);
		mLeftShadowImage = Screen.getImage("enemy_7_left_shadow.png", 8, 1);
		mRightShadowImage = Screen.getImage("enemy_7_right_shadow.png", 8, 1);
		mShootSound = Screen.getSoundEffect("sfx/enemy_shoot.ogg");
		mDirection = Screen.randomBoolean() ? Direction.LEFT : Direction.RIGHT;
		mBounds = new Bounds(mLeftImage, x - mLeftImage.getCelWidth() / 2, y - mLeftImage.getCelHeight() / 2);
		// mCenterY is the middle of the wobble and stays fixed; spawn only moves the bounds, not
		// this center.
		mCenterY = mBounds.centerY();
		mWobbleHeight = wobbleHeight;
		mShadowOffset = 1;
	}

	HorizontalEye(GameScreen gameScreen, int x, int y) {
		this(gameScreen, x, y, 12);
	}

	void setWobbleHeight(double wobbleHeight) {
		mWobbleHeight = wobbleHeight;
	}
	
	void spawn(int spawnY) {
		// The eye starts spawnY pixels higher and update moves it down one pixel per update until
		// it reaches its start point.
		mBounds.mY -= spawnY;
		mSpawnY = spawnY;
		mShadowOffset = 0;
	}
	
	@Override
	void connectedEnemyRemoved(Enemy enemy) {
		--mSpawns;
	}
	
	@Override
	BoomerangResult hitByBoomerang(Boomerang boomerang) {
		Direction d = boomerang.getDirection();
		if (mHitTimer > 0) {
			return BoomerangResult.NOTHING;
		}
		boomerang.forceBack();
		if (boomerang.getType() == Boomerang.Type.FIRE) {
			mStamina = 0;
		} else {
			--mStamina;
		}
		if (mStamina > 0) {
			mHitTimer = 25;
			if (mSpawnY == 0) {
				// The push of 1.5 in the boomerang's direction fades by 0.025 per update, so it
				// lasts 40 updates.
				mPushParam = 1;
				if (d == Direction.LEFT) {
					mPushDX = -1.5;
				} else {
					mPushDX = 1.5;
				}
				if (mGameScreen.getPlayer() != null) {
					if (mGameScreen.getPlayer().centerX() < mBounds.centerX()) {
						// When hit, it turns to face the player, starting from cel 3.
						if (mDirection == Direction.RIGHT) {
							mDirection = Direction.LEFT;
							mFrame = 3;
							mFrameTimer = 10;
						}
					} else {
						if (mDirection == Direction.LEFT) {
							mDirection = Direction.RIGHT;
							mFrame = 3;
							mFrameTimer = 10;
						}
					}
				}
			}
			return BoomerangResult.JUST_HIT;
		} else {
			return BoomerangResult.WHACKED;
		}
	}

	@Override
	boolean update(Player player) {
		Tilemap tilemap = mGameScreen.getTilemap();
		if (mHitTimer > 0) {
			--mHitTimer;
		}
		if (mAttackTimer > 0) {
			--mAttackTimer;
		}
		mPushParam = Math.max(mPushParam - 0.025, 0);
		if (player != null && player.getBounds().intersects(mBounds)) {
			player.hit(player.centerX() < mBounds.centerX() ? -1 : 1, -1);
		}
		if (mSpawnY > 0) {
			--mSpawnY;
			++mBounds.mY;
		} else {
			mShadowOffset = Math.min(mShadowOffset + 0.02, 1);
			if (mState == State.NORMAL) {
				mFrameTimer = (mFrameTimer + 1) % 15;
				if (mFrameTimer == 0) {
					mFrame = (mFrame + 1) % 4;
				}
				mSpeed = Math.min(mSpeed + 0.02, 1);
				// Check if player nearby
				if (mAttackTimer == 0 && mSpawns == 0 && (mFrame == 0 || mFrame == 2) && mFrameTimer == 0 && player != null && tilemap.visible(mBounds)) {
					double dx = player.centerX() - mBounds.centerX(), dy = player.centerY() - mBounds.centerY();
					// The player must be mostly level with it, for example dx 60 passes with dy 30
					// but fails with dy 45.
					if (Math.abs(dx) > 1.5 * Math.abs(dy)) {
						if (mDirection == Direction.LEFT) {
							if (dx < 0 && dx > -96 && canProbablySee(player.getBounds())) {
								mState = State.ATTACKING;
								mFrame = 4;
								mAttackDX = dx;
								mAttackDY = dy;
							}
						} else {
							if (dx > 0 && dx < 96 && canProbablySee(player.getBounds())) {
								mState = State.ATTACKING;
								mFrame = 4;
								mAttackDX = dx;
								mAttackDY = dy;
							}
						}
					}
				}
			} else if (mState == State.ATTACKING) {
				// While attacking it slows to a stop and plays cels 4 to 7, 10 updates each, then
				// fires when the cel wraps to 0.
				mSpeed = Math.max(mSpeed - 0.02, 0);
				mFrameTimer = (mFrameTimer + 1) % 10;
				if (mFrameTimer == 0) {
					mFrame = (mFrame + 1) % 8;
					if (mFrame == 0) {
						// Scales the aim to a speed of 0.75, for example dx -60 and dy 0 give a
						// fireball speed of -0.75 and 0.
						double multiplier = 0.75 / Math.sqrt(mAttackDX * mAttackDX + mAttackDY * mAttackDY);
						double fireX = mBounds.centerX() + (mDirection == Direction.LEFT ? -12 : 12);
						double fireY = mBounds.centerY();
						mAttackDX *= multiplier;
						mAttackDY *= multiplier;
						FireBall fireball = new FireBall(mGameScreen, fireX, fireY, mAttackDX, mAttackDY);
						fireball.setConnectedEnemy(this);
						mGameScreen.addEnemy(fireball);
						// The smoke appears 6 pixels along the shot direction from the muzzle.
						mGameScreen.addSmoke(fireX + 8 * mAttackDX, fireY + 8 * mAttackDY, true);
						++mSpawns;
						mAttackTimer = 200;
						mState = State.NORMAL;
						if (tilemap.visible(mBounds)) {
							Screen.playSoundAtX(mShootSound, (int)tilemap.toScreenX(mBounds.centerX()), 0.75f);
						}
					}
				}
			}
			// At full speed a wobble cycle takes about 126 updates.
			mAngle += mSpeed * 0.05;
			if (mAngle > 2 * Math.PI) {
				mAngle -= 2 * Math.PI;
			}
			if (mDirection == Direction.LEFT) {
				mDX = Math.max(mDX - 0.01, -0.25);
			} else {
				mDX = Math.min(mDX + 0.01, 0.25);
			}
			// This sets mDY to a tenth of the gap between the current top and the wobble target,
			// so it eases toward the target.
			mDY = 0.9 * mBounds.mY + 0.1 * (mCenterY + Math.sin(mAngle) * mWobbleHeight - 0.5 * mLeftImage.getCelHeight()) - mBounds.mY;
			// Movement is scaled by mSpeed, so the eye hovers in place while attacking, and the
			// boomerang push is added on top.
			tilemap.collisionTest(mBounds, mSpeed * mDX + mPushDX * mPushParam, mSpeed * mDY);
			if (tilemap.collisionLeft()) {
				mDirection = Direction.RIGHT;
				mDX = 0;
			} else if (tilemap.collisionRight()) {
				mDirection = Direction.LEFT;
				mDX = 0;
			}
		}
		return true;
	}

	@Override
	void draw(Graphics g, boolean shadow) {
		if (shadow) {
			// The shadow sits up to 6 pixels down and right, growing in after a spawn.
			g.drawImageCel(mDirection == Direction.LEFT ? mLeftShadowImage : mRightShadowImage, (int)mBounds.mX + (int)(6 * mShadowOffset), (int)mBounds.mY + (int)(6 * mShadowOffset), mFrame);
		} else {
			// The second row of cels is used while it is recovering from a hit.
			g.drawImageCel(mDirection == Direction.LEFT ? mLeftImage : mRightImage, (int)mBounds.mX, (int)mBounds.mY, mFrame + (mHitTimer > 0 ? 8 : 0));
		}
	}

	@Override
	boolean hitByBomb(double dirX, double dirY) {
		return false;
	}
	
}
