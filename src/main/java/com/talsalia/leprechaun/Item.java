/*
 * Runs a collectible with a looping animation, in one of two states. Hovering items circle a
 * centre point until a boomerang hits them, which turns them free. Free items fall, bounce and
 * slide against the tilemap. update returns false when the item should be removed, either because
 * its time ran out or because it was collected. A respawnable bomb is the exception: it hides and
 * drops back in once no bombs are live. draw hides the item while it respawns, blinks it before
 * expiry, and paints its shadow from the image's second row.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class Item {

	enum Type {KEY, COIN, HEART, CHECKPOINT, GREEN_JEWEL, RED_JEWEL, YELLOW_JEWEL, BOMB};

	enum State {HOVERING, FREE};

	private GameScreen mGameScreen;

	private Type mType;
	private Image mImage;
	private int mFrameCount;
	private Bounds mBounds;

	private double mDX;
	private double mDY;

	private int mFrameTimer;
	private int mFrame;

	private int mId;
	private int mTimeLeft;

	private State mState;
	private double mHoverCenterX;
	private double mHoverCenterY;
	private double mHoverAngle;
	private int mHoverDistance;
	private boolean mHoverClockwize;

	private int mRespawnOffset;
	private double mShadowOffset;

	private boolean mCanRespawn;

	Item(GameScreen gameScreen, Type type, int x, int y) {
		init(gameScreen, type);
		mState = State.FREE;
		// Anchors the item by its bottom centre at x, y.
		mBounds.set(x - mImage.getCelWidth() / 2, y - mImage.getCelHeight());
		mCanRespawn = true;
		mShadowOffset = 1;
	}

	Item(GameScreen gameScreen, Type type, double centerX, double centerY, int hoverAngleInDegrees, int hoverDistance, boolean clockwize) {
		init(gameScreen, type);
		mState = State.HOVERING;
		// Stores the hover centre as the image's top-left position.
		mHoverCenterX = centerX - 0.5 * mImage.getCelWidth();
		mHoverCenterY = centerY - 0.5 * mImage.getCelHeight();
		mHoverAngle = hoverAngleInDegrees * Math.PI / 180;
		mHoverDistance = hoverDistance;
		mHoverClockwize = clockwize;
		setHoverPos();
		mCanRespawn = true;
		mShadowOffset = 1;
	}

	Item(GameScreen gameScreen, Type type, double centerX, double centerY, double dx, double dy) {
		init(gameScreen, type);
		mState = State.FREE;
		mBounds.set(centerX - 0.5 * mImage.getCelWidth(), centerY - 0.5 * mImage.getCelHeight());
		mDX = dx;
		mDY = dy;
		// Thrown items never respawn, and their shadow grows from offset 0 to 1 at 0.02 per
		// update.
		mCanRespawn = false;
	}

	private void init(GameScreen gameScreen, Type type) {
		mId = -1;
		mGameScreen = gameScreen;
		mType = type;
		switch (mType) {
			case KEY:
				// Each image has one column per animation frame; the second row holds the matching
				// shadow frames.
				mImage = Screen.getImage("key.png", 12, 2);
				break;
			case COIN:
				mImage = Screen.getImage("coin.png", 6, 2);
				break;
			case HEART:
				mImage = Screen.getImage("heart.png", 8, 2);
				break;
			case CHECKPOINT:
				mImage = Screen.getImage("checkpoint2.png", 12, 2);
				break;
			case GREEN_JEWEL:
				mImage = Screen.getImage("jewel_green.png", 8, 2);
				break;
			case RED_JEWEL:
				mImage = Screen.getImage("jewel_red.png", 8, 2);
				break;
			case YELLOW_JEWEL:
				mImage = Screen.getImage("jewel_yellow.png", 8, 2);
				break;
			case BOMB:
				mImage = Screen.getImage("bomb.png", 1, 2);
				break;
		}
		mFrameCount = mImage.getCols();
		// A random start frame and timer keep items from animating in step.
		mFrame = Screen.randomInt(mFrameCount);
		mFrameTimer = Screen.randomInt(10);
		mBounds = new Bounds(mImage);
	}

	void setId(int id) {
		mId = id;
	}

	int getId() {
		return mId;
	}

	void setTimeLeft(int timeLeft) {
		mTimeLeft = timeLeft;
	}

	private void setHoverPos() {
		if (mHoverDistance > 0) {
			// Angle 0 puts the item left of the centre, and 90 degrees puts it above.
			mBounds.mX = mHoverCenterX - mHoverDistance * Math.cos(mHoverAngle);
			mBounds.mY = mHoverCenterY - mHoverDistance * Math.sin(mHoverAngle);
		} else {
			mBounds.mX = mHoverCenterX;
			mBounds.mY = mHoverCenterY;
		}
	}

	Type getType() {
		return mType;
	}

	Bounds getBounds() {
		return mBounds;
	}

	void hitByBoomerang(Boomerang boomerang) {
		if (mState == State.HOVERING) {
			double dx = boomerang.getDX();
			double dy = boomerang.getDY();
			double length = Math.sqrt(dx * dx + dy * dy);
			if (length > 0) {
				// Launches at speed 0.5 along the boomerang's direction: dx 3 and dy 4 give length
				// 5, so the speeds are 0.3 and 0.4.
				double scale = 0.5 / length;
				mDX = dx * scale;
				mDY = scale * dy;
			} else {
				mDX = 0;
				mDY = 0;
			}
			mState = State.FREE;
		}
	}

	boolean update(Player player) {
		// A time of 0 means no limit; otherwise the item is removed on the update where it reaches
		// 0.
		if (mTimeLeft > 0) {
			mTimeLeft--;
			if (mTimeLeft == 0) {
				return false;
			}
		}
		// Advances one frame every 10 updates.
		mFrameTimer = (mFrameTimer + 1) % 10;
		if (mFrameTimer == 0) {
			mFrame = (mFrame + 1) % mFrameCount;
		}
		if (mRespawnOffset > 0) {
			// Respawn offset counts down from 16 only while no bombs are live. After that the
			// shadow regrows in 50 updates.
			if (mType == Type.BOMB && mGameScreen.liveBombs() == 0) { // Wait until all bombs are cleared
				mRespawnOffset--;
			}
		} else if (mShadowOffset < 1) {
			mShadowOffset = Math.min(mShadowOffset + 0.02, 1);
		}
		if (mState == State.HOVERING) {
			if (mHoverClockwize) {
				mHoverAngle += 0.02;
			} else {
				mHoverAngle -= 0.02;
			}
			setHoverPos();
		} else {
			Tilemap tilemap = mGameScreen.getTilemap();
			tilemap.collisionTest(mBounds, mDX, mDY);
			boolean onGround = tilemap.collisionDown();
			if (tilemap.collisionUp()) {
				mDY = 0;
			}
			if (tilemap.collisionLeft() || tilemap.collisionRight()) {
				// Hitting a wall reverses the horizontal speed.
				mDX = -mDX;
			}
			if (onGround) {
				// Landing faster than 1 hops up at -0.5; otherwise 0.1 keeps the item pressed onto
				// the ground.
				if (mDY > 1) {
					mDY = -0.5; // Jump
				} else {
					mDY = 0.1;
				}
			} else {
				// Gravity adds 0.05 per update, capped at 2.5. Sideways speed then loses 5% each
				// update.
				mDY = Math.min(mDY + 0.05, 2.5);
			}
			mDX *= 0.95;
		}
		// The item can't be picked up while respawning or when there is no player.
		if (player != null && mRespawnOffset <= 0) {
			if (mBounds.intersects(player.getBounds())) {
				// If itemCollected refuses the item, it stays in play.
				boolean pickedUp = mGameScreen.itemCollected(this);
				if (pickedUp) {
					if (mType == Type.BOMB && mCanRespawn) {
						// At offset 16 the bomb is hidden. It then slides down 16 pixels into
						// place as the offset counts to 0.
						mRespawnOffset = 16;
						mShadowOffset = 0;
					} else {
						return false;
					}
				}
			}
		}
		return true;
	}

	void draw(Graphics graphics, boolean shadowLayer) {
		if (mRespawnOffset >= 16) {
			return;
		}
		// Blink when about to disappear
		if (mTimeLeft > 0) {
			// With under 250 updates left the item is hidden 15 of every 30 updates; between 250
			// and 499 it is hidden 15 of every 60.
			if (mTimeLeft < 250) {
				if (mTimeLeft % 30 < 15) {
					return;
				}
			} else if (mTimeLeft < 500) {
				if (mTimeLeft % 60 < 15) {
					return;
				}
			}
		}
		if (shadowLayer) {
			if (mType == Type.BOMB) {
				// The bomb's shadow offset scales with mShadowOffset, so the shadow separates as
				// the bomb drops back in.
				graphics.drawImageCel(mImage, (int)mBounds.mX + mShadowOffset * 6, (int)mBounds.mY + mRespawnOffset + mShadowOffset * 6, mFrame + mFrameCount);
			} else {
				graphics.drawImageCel(mImage, (int)mBounds.mX + 6, (int)mBounds.mY + mRespawnOffset + 6, mFrame + mFrameCount);
			}
		} else {
			graphics.drawImageCel(mImage, (int)mBounds.mX, (int)mBounds.mY + mRespawnOffset, mFrame);
		}
	}

}
