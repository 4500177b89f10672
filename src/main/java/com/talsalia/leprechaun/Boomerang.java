/*
 * Flies a thrown boomerang along a cubic Bezier curve from the throw point, out past the thrower,
 * and back to the player's current center. Each update advances the curve parameter and ends the
 * flight when the boomerang comes within 8 pixels of the player. It also tests four corner points
 * against the tilemap. A hit calls forceBack, which rebuilds the curve to head straight to the
 * player. A second forceBack explodes the boomerang and sets mKill, so the next update returns
 * false.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.BezierCurve;
import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

/**
 * A boomerang that can be thrown by the player.
 * Follows a Bezier curve as it moves.
 */
public class Boomerang {
	/** Number of boomerangs created so far, used as an id. */
	private static int sId;

	enum Type {
		NORMAL,
		FIRE
	}

	private boolean mKill;
	private GameScreen mGameScreen;
	private Type mType;
	private double mDX, mDY;
	private boolean mForceBack;
	private double mCurveParam, mCurveSpeed;

	/** Bezier curve followed by this boomerang. */
	private BezierCurve mCurve;


	private Bounds mBounds;
	private int mFrame, mFrameTimer;
	private Image mImage, mShadowImage, mFireImage, mFireShadowImage, mForceBackImage;
	private Direction mDirection;

	/** If true, the next broken brick plays its sound. Reset on every update. */
	private boolean mPlayBrickSound;

	/** Cleared after the first wall hit sound, so it only plays once. */
	private boolean mPlayWallSound;
	
	Boomerang(Type type, GameScreen gameScreen, double x, double y, Direction direction) {
		// The counter grows with each construction, so getId returns the number created so far.
		sId++;

		mType = type;
		mGameScreen = gameScreen;
		Player player = mGameScreen.getPlayer();
		double startOffsetX;
		// Fire boomerangs reach 96 pixels out instead of 72.
		if (mType == Type.FIRE) {
			startOffsetX = 96;
		}
		else {
			startOffsetX = 72;
		}
		// A speed of 0.01 per update gives 100 updates for a full flight without a force-back.
		mCurve = new BezierCurve();
		mCurveParam = 0;
		mCurveSpeed = 0.01;
		mCurve.setPoint(0, x, y);
		if (player != null) {
			mCurve.setPoint(3, player.centerX(), player.centerY());
		}
		else {
			mCurve.setPoint(3, x, y);
		}

		mDirection = direction;
		mForceBackImage = Screen.getImage("forceback.png", 2, 1);
		if (mDirection == Direction.LEFT) {
			mImage = Screen.getImage("boomerang_small_left.png", 4, 1);
			mShadowImage = Screen.getImage("boomerang_small_left_shadow.png", 4, 1);
			mFireImage = Screen.getImage("fire_boomerang_left.png", 4, 1);
			mFireShadowImage = Screen.getImage("fire_boomerang_left_shadow.png", 4, 1);
			// Both inner control points sit beside the start, 16 pixels above and below, shifted
			// by 25 times the player's x delta, so throwing while moving carries the arc further.
			mCurve.setPoint(1, x - startOffsetX + player.getDeltaX() * 100 * 0.25, y - 16);
			mCurve.setPoint(2, x - startOffsetX + player.getDeltaX() * 100 * 0.25, y + 16);
		}
		else {
			mImage = Screen.getImage("boomerang_small_right.png", 4, 1);
			mShadowImage = Screen.getImage("boomerang_small_right_shadow.png", 4, 1);
			mFireImage = Screen.getImage("fire_boomerang_right.png", 4, 1);
			mFireShadowImage = Screen.getImage("fire_boomerang_right_shadow.png", 4, 1);
			mCurve.setPoint(1, x + startOffsetX + player.getDeltaX() * 100 * 0.25, y - 16);
			mCurve.setPoint(2, x + startOffsetX + player.getDeltaX() * 100 * 0.25, y + 16);
		}
		mBounds = new Bounds(mImage, x - mImage.getCelWidth() * 0.5, y - mImage.getCelHeight() * 0.5);
		
		mPlayWallSound = true;
	}
	
	static int getId() {
		return sId;
	}
	
	Type getType() {
		return mType;
	}
	
	Bounds getBounds() {
		return mBounds;
	}
	
	double getDX() {
		return mCurve.dx(mCurveParam);
	}
	
	double getDY() {
		return mCurve.dy(mCurveParam);
	}
	
	Direction getDirection() {
		// A zero x slope counts as right.
		return (mCurve.dx(mCurveParam) < 0) ? Direction.LEFT : Direction.RIGHT;
	}
	
	void ignite() {
		// Only a normal boomerang is converted; a fire one stays fire.
		if (mType == Type.NORMAL)
			mType = Type.FIRE;
	}
	
	boolean update() {
		Player player = mGameScreen.getPlayer();

		if (mKill)
			return false;

		mFrameTimer = (mFrameTimer + 1) % 10;
		if (mFrameTimer == 0)
			mFrame = (mFrame + 1) % 4;
		// The parameter is clamped at 1, where the curve ends on the player's center, so while a
		// player exists the catch test below then succeeds.
		mCurveParam = Math.min(mCurveParam + mCurveSpeed, 1.0);
		double boomX = mCurve.x(mCurveParam);
		double boomY = mCurve.y(mCurveParam); 
		if (player != null) {
			double dx = boomX - player.centerX();
			double dy = boomY - player.centerY();
			// The catch counts only on the return half or after a force-back, so the boomerang is
			// not caught just after leaving the player.
			if ((mForceBack || mCurveParam >= 0.5) && Math.sqrt(dx * dx + dy * dy) < 8) {
				return false;
			}
		}
		double halfWidth = mImage.getCelWidth() / 2;
		// Only the first brick broken in this update plays its sound.
		mPlayBrickSound = true;
		boolean obstacle = false;
		// Hits are ORed, so any of the four corners blocking triggers forceBack.
		obstacle |= brickCollision(boomX - halfWidth, boomY - halfWidth);
		obstacle |= brickCollision(boomX + halfWidth, boomY - halfWidth);
		obstacle |= brickCollision(boomX + halfWidth, boomY + halfWidth);
		obstacle |= brickCollision(boomX - halfWidth, boomY + halfWidth);
		if (obstacle) {
			forceBack();
		}

		mBounds.set(boomX - mBounds.mWidth * 0.5, boomY - mBounds.mHeight * 0.5);
		if (player != null) {
			// Endpoint 3 tracks the player each update, so the return path homes in on a moving
			// player.
			mCurve.setPoint(3, player.centerX(), player.centerY());
		}

		return true;
	}

	/** Handles boomerang collision with a brick. Returns true if collision occured. */
	private boolean brickCollision(double x, double y) {
		Tilemap tilemap = mGameScreen.getTilemap();
		if (tilemap.obstacleAt(x, y, false)) {
			int tileX = tilemap.toTileX(x);
			int tileY = tilemap.toTileY(y);
			// A brick tile is removed, and two other tile values call setInvisibleBlocks with
			// different first arguments. Any other obstacle plays the wall sound once per
			// boomerang. Every obstacle counts as a collision.
			int tile = tilemap.getCel(tileX, tileY);
			if (tile == 151) {  // Brick
				mGameScreen.removeTile(tileX, tileY, true, true, mPlayBrickSound);
				mPlayBrickSound = false;
			}
			else if (tile == 155) {
				mGameScreen.setInvisibleBlocks(true, true, false, tileX);
			}
			else if (tile == 156) {
				mGameScreen.setInvisibleBlocks(false, true, false, tileX);
			}
			else if (mPlayWallSound) {
				mGameScreen.playWallSound(mBounds.centerX());
				mPlayWallSound = false;
			}
			return true;
		}
		return false;
	}
	
	void forceBack() {
		// A boomerang already forced back is destroyed on its next hit.
		if (mForceBack) {
			mGameScreen.addExplosion(mCurve.x(mCurveParam), mCurve.y(mCurveParam), false);
			mKill = true;
		}
		else {
			Player player = mGameScreen.getPlayer();
			double x = mCurve.x(mCurveParam);
			double y = mCurve.y(mCurveParam);
			mGameScreen.addSmoke(x, y, true);
			// The new curve starts at the previous step's point, just outside the obstacle. Its
			// first control point coincides with the start, and the second lies midway to the
			// target.
			x = mCurve.x(mCurveParam - mCurveSpeed);
			y = mCurve.y(mCurveParam - mCurveSpeed);
			double targetX, targetY;
			if (player != null) {
				targetX = player.centerX();
				targetY = player.centerY();
			}
			else {
				targetX = mCurve.x(3);
				targetY = mCurve.y(3);
			}
			double controlX = (x + targetX) * 0.5;
			double controlY = (y + targetY) * 0.5;
			mForceBack = true;
			mCurve.setPoint(0, x, y);
			mCurve.setPoint(1, x, y);
			mCurve.setPoint(2, controlX, controlY);
			mCurve.setPoint(3, targetX, targetY);
			// Speed is rescaled so the return takes as many updates as were spent or remain. At
			// parameter 0.3, 0.01 becomes 0.0333, about 30 updates; at 0.8 it becomes 0.05, about
			// 20 updates.
			if (mCurveParam < 0.5) {
				mCurveSpeed = mCurveSpeed / mCurveParam;
			}
			else {
				mCurveSpeed = mCurveSpeed / (1 - mCurveParam);
			}
			mForceBack = true;
			mCurveParam = 0;
		}
	}

	void draw(Graphics g, boolean shadow) {
		Image sprite;
		// Fire type picks the fire images; the shadow pass is drawn 6 pixels down and right.
		if (mType == Type.FIRE) {
			sprite = shadow ? mFireShadowImage : mFireImage;
		}
		else {
			sprite = shadow ? mShadowImage : mImage;
		}
		int x = (int)mBounds.mX;
		int y = (int)mBounds.mY;
		if (shadow) {
			x += 6;
			y += 6;
			g.drawImageCel(sprite, x, y, mFrame);
		} else {
			g.drawImageCel(sprite, x, y, mFrame);
		}
	}
}
