/*
 * A platform that the player can ride, moving up and down in one tile column between two stops
 * found at construction. It waits 100 updates at each stop and then reverses. The constructor
 * scans up and down for obstacle tiles, or tiles with flag A equal to 1, to set the stops. update
 * moves it only while activated, easing speed by 0.01 per update toward ±1 pixel.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class VerticalLift extends Enemy {

    static final double SPEED = 1.0;

    private Image mImage;
    private Image mShadowImage;
    private boolean mActive;

    private Direction mDirection;
    private double mSpeed;
    private double mTopStop;
    private double mBottomStop;
    private int mPause;


    VerticalLift(GameScreen screen, int tileX, int tileY, boolean longVersion, Direction d) {
        super(screen, tileX, tileY);
        mCanCarry = true;
        mDirection = d;
        if (longVersion) {
            mImage = Screen.getImage("lift_large.png");
            mShadowImage = Screen.getImage("lift_large_shadow.png");
        } else {
            mImage = Screen.getImage("lift_small.png");
            mShadowImage = Screen.getImage("lift_small_shadow.png");
        }
        Tilemap t = screen.getTilemap();
        // Centred horizontally in its tile, with its top on the tile's top edge.
        mBounds = new Bounds(mImage,
            tileX * t.getCelWidth() + (t.getCelWidth() - mImage.getCelWidth())/2,
            tileY * t.getCelHeight());

        int topRow = tileY;
        // Climbs while the tile above is free and is not marked with flag A 1, so mTopStop is the
        // top of the highest free row.
        while (!t.hasObstacle(tileX, topRow - 1) && t.getFlagA(tileX, topRow - 1) != 1) {
            --topRow;
        }
        mTopStop = topRow * t.getCelHeight();

        int bottomRow = tileY;
        while (!t.hasObstacle(tileX, bottomRow + 1) && t.getFlagA(tileX, bottomRow + 1) != 1) {
            ++bottomRow;
        }
        // The lift's bottom rests on the lowest free row's bottom edge. E.g. row 10 with 16-pixel
        // cells and an 8-pixel image gives 160 + 16 - 8 = 168.
        mBottomStop = bottomRow * t.getCelHeight() + t.getCelHeight() - mImage.getCelHeight();

        mSpeed = (mDirection == Direction.UP ? -SPEED : SPEED);
    }

    @Override
    void setActive(boolean active) {
        super.setActive(active);
        // Speed restarts from 0, so the lift eases up to speed after activation.
        mSpeed = 0.0;
    }

    @Override
    boolean update(Player player) {
        if (mPause > 0) {
            --mPause;
        } else if (mActivated) {
            if (mDirection == Direction.UP) {
                // The 0.01 change per update means 100 updates from rest to full speed.
                mSpeed = Math.max(mSpeed - 0.01, -SPEED);
            } else {
                mSpeed = Math.min(mSpeed + 0.01, SPEED);
            }
            mBounds.mY += mSpeed;

            if (mDirection == Direction.UP) {
                // Snaps to the stop, waits 100 updates, then heads back from rest.
                if (mBounds.mY <= mTopStop){
                    mBounds.mY = mTopStop;
                    mPause = 100;
                    mDirection = Direction.DOWN;
                    mSpeed = 0.0;
                }
            } else {
                if (mBounds.mY >= mBottomStop){
                    mBounds.mY = mBottomStop;
                    mPause = 100;
                    mDirection = Direction.UP;
                    mSpeed = 0.0;
                }
            }
        }
        // Runs every update, including during pauses and while not activated.
        storePosition();
        return true;
    }

    @Override
    void draw(Graphics g, boolean shadow) {

        if (shadow) {
            // The shadow is drawn 6 pixels down and to the right.
            g.drawImage(mShadowImage,
                (int) mBounds.mX + 6,
                (int) mBounds.mY + 6);
        } else {
            g.drawImage(mImage,
                (int) mBounds.mX,
                (int) mBounds.mY);
        }
    }

}
