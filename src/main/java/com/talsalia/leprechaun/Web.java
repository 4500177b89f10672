/*
 * A web enemy that plays a four-cel animation, then holds its last cel, and tests the tilemap
 * along a fixed velocity on each update. Update returns false when the web touches the player,
 * which also cripples the player and leaves smoke, or when it meets any tile collision.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.Tilemap;

public class Web extends Enemy {
    private Image mImage = Screen.getImage("web.png",4,1);
    private Image mShadowImage = Screen.getImage("web_shadow.png",4,1);
    private double mDX, mDY;
    
    private int mFrame = 0;
    private int mFrameTimer = 0;
    
    Web (GameScreen gameScreen, double x, double y, double dx, double dy) {
        super(gameScreen);
        
        // Offsetting by half a cel makes (x, y) the centre of the web rather than its top-left
        // corner.
        mBounds = new Bounds(mImage,x-0.5*mImage.getCelWidth(),y-0.5*mImage.getCelHeight());
        
        mDX = dx;
        mDY = dy;
        
        mShouldExplode = false;
    }
    
    @Override
    BoomerangResult hitByBoomerang (Boomerang boomerang) {
        if (boomerang.getType() == Boomerang.Type.FIRE) {
            mGameScreen.addExplosion(mBounds.centerX(),mBounds.centerY(),false);
        } else {
            mGameScreen.addSmoke(mBounds.centerX(),mBounds.centerY(),false);
        }
        
        return BoomerangResult.WHACKED;
    }
    
    @Override
    boolean update (Player player) {
        final Tilemap tilemap = mGameScreen.getTilemap();
        
        // The frame advances once every 10 updates and stops at cel 3, the last of the four cels
        // loaded, so the animation runs for 30 updates and then holds.
        if (mFrame < 3) {
            mFrameTimer = (mFrameTimer + 1)%10;
            if (mFrameTimer == 0) {
                mFrame++;
            }
        }
        
        // If player touches it
        if (player != null && player.getBounds().intersects(mBounds)) {
            // The player is checked before the tilemap, so a web touching the player ends without
            // a tilemap test on that update.
            player.cripple();
            
            // Puff of smoke where the web hit
            mGameScreen.addSmoke(mBounds.centerX(), mBounds.centerY(),true);
            
            return false;
        }
        
        tilemap.collisionTest(mBounds,mDX,mDY);
        
        // Any tilemap collision along this step's velocity ends the web with a puff of smoke.
        if (tilemap.anyCollision()) {
            mGameScreen.addSmoke(mBounds.centerX(),mBounds.centerY(),false);
            return false;
        }
        
        return true;
        
    }
    
    @Override
    void draw (Graphics g, boolean shadowPass) {
        if (shadowPass) {
            // The shadow uses the same frame, drawn 6 pixels right and down.
            g.drawImageCel(mShadowImage,(int) mBounds.mX+6,(int) mBounds.mY+6,mFrame);
        } else {
            g.drawImageCel(mImage,(int) mBounds.mX,(int) mBounds.mY,mFrame);
        }
    }
}
