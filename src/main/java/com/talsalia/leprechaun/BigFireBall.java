/*
 * A projectile aimed at a point: the constructor scales the offset to a fixed speed of 0.75 per
 * update and records the straight-line distance. update then moves it through the tilemap and, on
 * any tile collision or once that distance is covered, spawns four diagonal FireBalls and ends by
 * returning false. Touching the player knocks them back and ends the ball without splitting, and a
 * boomerang hit splits it on the spot. The sprite faces left or right by the sign of its
 * horizontal velocity.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class BigFireBall extends Enemy
{
    private final static double SPEED = 0.75;

    private Image mImage;
    private Image mShadowImage;
    private int mFrame;
    private int mFrameTimer;
    private double mDX;
    private double mDY;
    private double mTraveled;
    private double mDistance;
    SoundEffect mSplitSound;

    BigFireBall( GameScreen gameScreen, double x, double y, double tx, double ty )
    {
        super( gameScreen );

        // For example, from (100, 50) toward (103, 54) the offset is (3, 4), the distance is 5,
        // the factor is 0.15 and the velocity is (0.45, 0.6).
        mDX = tx - x;
        mDY = ty - y;
        mDistance = Math.sqrt( ( mDX * mDX ) + ( mDY * mDY ) );

        double factor = SPEED / mDistance;

        mDX *= factor;
        mDY *= factor;

        // A purely vertical shot, where mDX is 0, uses the right-facing images.
        if ( mDX < 0 )
        {
            mImage = Screen.getImage( "big_fire_ball_left.png", 4, 1 );
            mShadowImage = Screen.getImage( "big_fire_ball_left_shadow.png", 4, 1 );
        }
        else
        {
            mImage = Screen.getImage( "big_fire_ball_right.png", 4, 1 );
            mShadowImage = Screen.getImage( "big_fire_ball_right_shadow.png", 4, 1 );
        }

        mSplitSound = Screen.getSoundEffect( "sfx/enemy_shoot.ogg" );

        mBounds = new Bounds( mImage, x - ( mImage.getCelWidth() * 0.5 ), y - ( mImage.getCelHeight() * 0.5 ) );
    }

    // Spawns four small fire balls flying off diagonally
    private void split()
    {
        // Dividing by the square root of 2 gives each diagonal FireBall a total speed of 0.75, the
        // same as this ball.
        double factor = SPEED / Math.sqrt( 2 );

        mGameScreen.addEnemy( new FireBall( mGameScreen, mBounds.centerX(), mBounds.centerY(), -factor, -factor ) );
        mGameScreen.addEnemy( new FireBall( mGameScreen, mBounds.centerX(), mBounds.centerY(), factor, -factor ) );
        mGameScreen.addEnemy( new FireBall( mGameScreen, mBounds.centerX(), mBounds.centerY(), factor, factor ) );
        mGameScreen.addEnemy( new FireBall( mGameScreen, mBounds.centerX(), mBounds.centerY(), -factor, factor ) );
    }

    @Override
    Enemy.BoomerangResult hitByBoomerang( Boomerang boomerang )
    {
        // Unlike the split in update, a boomerang split plays no sound.
        mShouldExplode = false;

        split();

        return Enemy.BoomerangResult.WHACKED;
    }

    @Override
    boolean update( Player player )
    {
        Tilemap tilemap = mGameScreen.getTilemap();

        mFrameTimer = ( mFrameTimer + 1 ) % 10;

        if ( mFrameTimer == 0 )
        {
            mFrame = ( mFrame + 1 ) % 4;
        }

        tilemap.collisionTest( mBounds, mDX, mDY );

        // Travel is counted at the nominal speed, so a distance of 5 splits on the 7th update,
        // when 5.25 is reached.
        mTraveled += SPEED;

        // The split check runs before player contact, so on the same update a split takes
        // precedence over hitting the player.
        if ( tilemap.anyCollision() || mTraveled >= mDistance )
        {
            mShouldExplode = false;

            split();

            Screen.playSoundAtX( mSplitSound, (int)tilemap.toScreenX( mBounds.centerX() ), 0.6f );

            return false;
        }

        if ( player != null )
        {
            Bounds playerBounds = player.getBounds();

            if ( playerBounds.intersects( mBounds ) )
            {
                player.hit( player.centerX() < mBounds.centerX() ? -1.0 : 1.0, -1.0 );
                return false;
            }
        }

        return true;
    }

    @Override
    void draw( Graphics graphics, boolean shadow )
    {
        if ( shadow )
        {
            // The shadow uses the same frame, offset 6 px right and 6 px down.
            graphics.drawImageCel( mShadowImage, (int)mBounds.mX + 6, (int)mBounds.mY + 6, mFrame );
        }
        else
        {
            graphics.drawImageCel( mImage, (int)mBounds.mX, (int)mBounds.mY, mFrame );
        }
    }
}
