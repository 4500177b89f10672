/*
 * A boss that patrols between three columns at x 40, 136 and 232: it drifts sideways to the next
 * column, descends until the tilemap reports a downward collision, climbs back to its starting
 * height and then picks the next column. Each horizontal leg alternates between the centre column
 * and a side column, chosen by mMiddle and the player's side. A three-state attack cycle, advanced
 * by the animation frame counter in update, launches a BigFireBall at a stored target point, and
 * hitByBoomerang can start that cycle and reverse the current leg once per climb. Movement eases
 * velocity toward a speed cap, adds a sine wobble, and scales both by mSpeedEffect, which fades
 * toward zero while attacking. draw picks cels from the same frame and state.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class BigEye extends Boss
{
    /**
     * NORMAL until a shot is queued, WAITING_TO_SHOOT until the four-frame animation wraps to
     * frame 0, then SHOOTING for one full cycle: the fireball spawns at frame 2 and the state
     * returns to NORMAL at the next frame 0.
     */
    private enum State
    {
        NORMAL,
        WAITING_TO_SHOOT,
        SHOOTING
    }

    /**
     * draw indexes cels as frame 0 to 3, plus 4 while shooting, plus 8 while the hit timer runs,
     * so the body images are addressed up to cel 15 and the shadow images up to cel 7.
     */
    private Image mLeftImage = Screen.getImage( "boss3_left_3.png", 8, 2 );
    private Image mLeftShadowImage = Screen.getImage( "boss3_left_shadow.png", 8, 1 );
    private Image mRightImage = Screen.getImage( "boss3_right_3.png", 8, 2 );
    private Image mRightShadowImage = Screen.getImage( "boss3_right_shadow.png", 8, 1 );
    private SoundEffect mShootSound = Screen.getSoundEffect( "sfx/boss_shoot.ogg", 0.6f );
    private State mState;
    /**
     * The displayed facing only follows the wanted one when the NORMAL animation wraps to frame 0,
     * or at once on a hit in NORMAL state.
     */
    private Direction mWantedLookDirection;
    private Direction mLookDirection;
    /**
     * Starting height; every climb ends here.
     */
    private double mTopY;
    /**
     * True while the current leg targets or the boss sits at the centre column 136; it flips on
     * each horizontal leg, so legs alternate between centre and side.
     */
    private boolean mMiddle;
    /**
     * Set when a hit reverses a horizontal leg and cleared on reaching the top, so a hit reverses
     * at most one leg per climb.
     */
    private boolean mDidTurn;
    private double mDestinationX;
    private double mDestinationY;
    /**
     * Anchor lines for the wobble: mY is the base line during horizontal legs and mX the column
     * during vertical legs.
     */
    private double mX;
    private double mY;
    private double mDX;
    private double mDY;
    private int mFrame;
    private int mFrameTimer;
    private double mShotX;
    private double mShotY;
    /**
     * Knockback weight, set to 1 on a hit and lowered by 0.025 per update, so a push lasts 40
     * updates.
     */
    private double mPushParam;
    private double mPushDX;
    private double mPushDY;
    /**
     * Per-update speed cap, starting at 0.25 and growing by 0.05 with each hit that leaves the
     * boss alive.
     */
    private double mSpeed;
    private double mSpeedEffect;
    private double mVerticalAngle;
    private double mHorizontalAngle;
    /**
     * Amplitude weights from 0 to 1 that cross-fade between the vertical and horizontal wobble as
     * legs change.
     */
    private double mVerticalAngleEffect;
    private double mHorizontalAngleEffect;
    private Direction mDirection;
    /**
     * Countdown of 25 updates after a hit, during which further boomerang hits are ignored and the
     * hit cels are drawn.
     */
    private int mHitTimer;
    private int mSpawns;

    BigEye( GameScreen gameScreen, int centerX, int centerY )
    {
        super( gameScreen, 7 );

        // The bounds are one cel in size, with the top-left corner offset so the sprite is centred
        // on the given point.
        mBounds = new Bounds( mLeftImage, centerX - ( mLeftImage.getCelWidth() / 2 ), centerY - ( mLeftImage.getCelHeight() / 2 ) );
        mX = mBounds.mX;
        mY = mBounds.mY;
        mTopY = mY;
        mDirection = Direction.LEFT;
        // The first leg heads left with mMiddle set, so it ends at the centre column 136.
        mLookDirection = mWantedLookDirection = Direction.LEFT;
        mMiddle = true;
        mDestinationX = 136;
        mSpeed = 0.25;
        mSpeedEffect = 1;
        mState = State.NORMAL;
    }

    @Override
    void connectedEnemyRemoved( Enemy enemy )
    {
        mSpawns--;
    }

    @Override
    Enemy.BoomerangResult hitByBoomerang( Boomerang boomerang )
    {
        if ( mHitTimer > 0 )
        {
            return Enemy.BoomerangResult.NOTHING;
        }

        // The result of decStamina decides between the knockback path and die().
        boolean stillAlive = decStamina( 1 );
        Direction direction = boomerang.getDirection();
        boomerang.forceBack();

        if ( stillAlive )
        {
            mHitTimer = 25;
            mPushParam = 1;
            mSpeed += 0.05;

            // A boomerang moving LEFT pushes the boss by -1.5 horizontally, and any other
            // direction pushes it by +1.5.
            if ( direction == Direction.LEFT )
            {
                mPushDX = -1.5;
            }
            else
            {
                mPushDX = 1.5;
            }

            Player player = mGameScreen.getPlayer();

            if ( player != null )
            {
                // If the player is behind the boss on the current leg, the leg reverses toward the
                // column it left; for example, when leaving 232 for 136 with mMiddle set, a player
                // to the right flips the boss to RIGHT with destination 232 and clears mMiddle.
                if ( mDirection == Direction.LEFT )
                {
                    if ( !mDidTurn )
                    {
                        if ( player.centerX() > mBounds.centerX() )
                        {
                            mDidTurn = true;

                            if ( mMiddle )
                            {
                                mMiddle = false;
                                mDirection = Direction.RIGHT;
                                mDestinationX = 232;
                            }
                            else
                            {
                                mMiddle = true;
                                mDirection = Direction.RIGHT;
                                mDestinationX = 136;
                            }
                        }
                    }
                }
                else if ( mDirection == Direction.RIGHT )
                {
                    if ( !mDidTurn )
                    {
                        if ( player.centerX() < mBounds.centerX() )
                        {
                            mDidTurn = true;

                            if ( mMiddle )
                            {
                                mMiddle = false;
                                mDirection = Direction.LEFT;
                                mDestinationX = 40;
                            }
                            else
                            {
                                mMiddle = true;
                                mDirection = Direction.LEFT;
                                mDestinationX = 136;
                            }
                        }
                    }
                }

                // A hit in NORMAL state sets both look fields so the boss faces the player
                // immediately, and queues a shot at the player's current centre.
                if ( mState == State.NORMAL )
                {
                    if ( player.centerX() < mBounds.centerX() )
                    {
                        mLookDirection = mWantedLookDirection = Direction.LEFT;
                    }
                    else
                    {
                        mLookDirection = mWantedLookDirection = Direction.RIGHT;
                    }

                    mState = State.WAITING_TO_SHOOT;

                    mShotX = player.centerX();
                    mShotY = player.centerY();
                }
            }

            return Enemy.BoomerangResult.JUST_HIT;
        }

        die();

        return Enemy.BoomerangResult.WHACKED;
    }

    @Override
    boolean update( Player player )
    {
        Tilemap tilemap = mGameScreen.getTilemap();

        if ( mHitTimer > 0 )
        {
            mHitTimer--;
        }

        // The push decays every update, even while the hit timer has run out.
        mPushParam = Math.max( mPushParam - 0.025, 0 );

        if ( player != null )
        {
            Bounds playerBounds = player.getBounds();

            if ( playerBounds.intersects( mBounds ) )
            {
                // The player is knocked toward the side of the boss's centre they are on.
                player.hit( player.centerX() < mBounds.centerX() ? -1.25 : 1.25, -1.25 );
            }
        }

        // mSpeedEffect climbs by 0.01 per update in NORMAL and falls by 0.02 otherwise, so from 1
        // the boss stalls within 50 updates of starting an attack.
        if ( mState == State.NORMAL )
        {
            mSpeedEffect = Math.min( mSpeedEffect + 0.01, 1 );
        }
        else
        {
            mSpeedEffect = Math.max( mSpeedEffect - 0.02, 0 );
        }

        // Both phases advance by 0.05 times mSpeedEffect, so the wobble freezes along with the
        // movement; the wrap keeps each phase within one turn.
        mVerticalAngle += mSpeedEffect * 0.05;

        if ( mVerticalAngle > 2 * Math.PI )
        {
            mVerticalAngle -= 2 * Math.PI;
        }

        mHorizontalAngle += mSpeedEffect * 0.05;

        if ( mHorizontalAngle > 2 * Math.PI )
        {
            mHorizontalAngle -= 2 * Math.PI;
        }

        // The frame advances every 15 updates in NORMAL and every 10 while attacking, so a
        // shooting cycle lasts 40 updates and the fireball appears 20 updates in.
        mFrameTimer = ( mFrameTimer + 1 ) % ( ( mState == State.NORMAL ) ? 15 : 10 );

        if ( mFrameTimer == 0 )
        {
            mFrame = ( mFrame + 1 ) % 4;

            if ( mState == State.NORMAL )
            {
                // After a turn the frame is set to 3, so the next advance wraps to frame 0 and the
                // new facing starts its cycle cleanly.
                if ( mLookDirection != mWantedLookDirection && mFrame == 0 )
                {
                    mLookDirection = mWantedLookDirection;
                    mFrame = 3;
                }
            }

            if ( mState == State.WAITING_TO_SHOOT )
            {
                if ( mFrame == 0 )
                {
                    mState = State.SHOOTING;
                }
            }
            else if ( mState == State.SHOOTING )
            {
                if ( mFrame == 2 )
                {
                    // The fireball flies from the boss's centre toward the stored target point.
                    mGameScreen.addEnemy( new BigFireBall( mGameScreen, mBounds.centerX(), mBounds.centerY(), mShotX, mShotY ) );

                    Screen.playSoundAtX( mShootSound, (int)mGameScreen.getTilemap().toScreenX( mBounds.centerX() ) );
                }
                else if ( mFrame == 0 )
                {
                    mState = State.NORMAL;
                }
            }
        }

        if ( mDirection == Direction.LEFT || mDirection == Direction.RIGHT )
        {
            // On horizontal legs the eased vertical step is 0.1 times the gap between the current
            // Y and the wobble target, with an amplitude of up to 16 px times
            // mVerticalAngleEffect; for example, a gap of 10 px gives mDY = 1.
            mVerticalAngleEffect = Math.min( mVerticalAngleEffect + 0.01, 1 );
            mHorizontalAngleEffect = Math.max( mHorizontalAngleEffect - 0.02, 0 );

            // Ease the vertical position towards a sine wobble around the base line
            mDY = ( mBounds.mY * 0.9 + ( mY + ( 16 * Math.sin( mVerticalAngle ) * mVerticalAngleEffect ) ) * 0.1 ) - mBounds.mY;

            // mDX accelerates by 0.01 per update toward the cap, so from rest it reaches 0.25
            // after 25 updates.
            if ( mDirection == Direction.LEFT )
            {
                mDX = Math.max( mDX - 0.01, -mSpeed );
            }
            else
            {
                mDX = Math.min( mDX + 0.01, mSpeed );
            }
        }
        else
        {
            // On vertical legs the roles swap: the horizontal wobble fades in around mX while the
            // vertical wobble fades out.
            mHorizontalAngleEffect = Math.min( mHorizontalAngleEffect + 0.01, 1 );
            mVerticalAngleEffect = Math.max( mVerticalAngleEffect - 0.02, 0 );

            // Ease the horizontal position towards a sine wobble around the column
            mDX = ( mBounds.mX * 0.9 + ( mX + ( 16 * Math.sin( mHorizontalAngle ) * mHorizontalAngleEffect ) ) * 0.1 ) - mBounds.mX;

            if ( mDirection == Direction.UP )
            {
                mDY = Math.max( mDY - 0.01, -mSpeed );
            }
            else if ( mDirection == Direction.DOWN )
            {
                mDY = Math.min( mDY + 0.01, mSpeed );
            }

            // During vertical legs the wanted facing keeps tracking the player.
            if ( player != null )
            {
                mWantedLookDirection = ( player.centerX() < mBounds.centerX() ) ? Direction.LEFT : Direction.RIGHT;
            }
        }

        // The push term is not scaled by mSpeedEffect, so knockback still moves the boss while it
        // is stalled to shoot.
        tilemap.collisionTest( mBounds, ( mDX * mSpeedEffect ) + ( mPushDX * mPushParam ), mDY * mSpeedEffect );

        if ( mDirection == Direction.LEFT )
        {
            // Reaching the destination column starts the descent. The horizontal phase starts just
            // past pi when arriving leftward and just past 0 when arriving rightward, so the sine
            // first swings further in the direction of travel, from a tiny amplitude.
            if ( mBounds.mX <= mDestinationX )
            {
                mDirection = Direction.DOWN;
                mX = mDestinationX;
                mHorizontalAngle = Math.PI + 0.01;
                mHorizontalAngleEffect = 0.01;
            }
        }
        else if ( mDirection == Direction.RIGHT )
        {
            if ( mBounds.mX >= mDestinationX )
            {
                mDirection = Direction.DOWN;
                mX = mDestinationX;
                mHorizontalAngle = 0.01;
                mHorizontalAngleEffect = 0.01;
            }
        }
        else if ( mDirection == Direction.UP )
        {
            // At the top the boss re-anchors its base line, restarts the vertical phase and allows
            // one more hit reversal.
            if ( mBounds.mY <= mDestinationY )
            {
                mDidTurn = false;

                mY = mDestinationY;
                mVerticalAngle = 0;

                // From the centre column the boss heads to the side column on the player's side
                // and, unless already shooting, queues a shot at a fixed point on that side.
                if ( mMiddle )
                {
                    mMiddle = false;

                    if ( player.centerX() < mBounds.centerX() )
                    {
                        mDirection = Direction.LEFT;
                        mDestinationX = 40;
                        mWantedLookDirection = Direction.LEFT;

                        if ( mState != State.SHOOTING )
                        {
                            mState = State.WAITING_TO_SHOOT;

                            mShotX = 54;
                            mShotY = 120;
                        }
                    }
                    else
                    {
                        mDirection = Direction.RIGHT;
                        mDestinationX = 232;
                        mWantedLookDirection = Direction.RIGHT;

                        if ( mState != State.SHOOTING )
                        {
                            mState = State.WAITING_TO_SHOOT;

                            mShotX = 250;
                            mShotY = 120;
                        }
                    }
                }
                else
                {
                    // From a side column the boss always returns to the centre: an x below 136
                    // means the left column, so it heads right.
                    if ( mX < 136 )
                    {
                        mDirection = Direction.RIGHT;
                        mWantedLookDirection = Direction.RIGHT;
                    }
                    else
                    {
                        mDirection = Direction.LEFT;
                        mWantedLookDirection = Direction.LEFT;
                    }

                    mMiddle = true;
                    mDestinationX = 136;

                    if ( mState != State.SHOOTING )
                    {
                        mState = State.WAITING_TO_SHOOT;

                        mShotX = 152;
                        mShotY = 120;
                    }
                }
            }
        }
        else
        {
            // The descent ends on a downward collision from this update's move; only at the centre
            // column is a shot queued, aimed at a fixed point on the side the boss is looking
            // toward.
            if ( tilemap.collisionDown() )
            {
                mDirection = Direction.UP;
                mDestinationY = mTopY;

                if ( mMiddle )
                {
                    if ( mState != State.SHOOTING )
                    {
                        if ( mLookDirection == Direction.LEFT )
                        {
                            mState = State.WAITING_TO_SHOOT;

                            mShotX = 54;
                            mShotY = 86;
                        }
                        else
                        {
                            mState = State.WAITING_TO_SHOOT;

                            mShotX = 250;
                            mShotY = 86;
                        }
                    }
                }
            }
        }

        return true;
    }

    @Override
    void draw( Graphics graphics, boolean shadow )
    {
        // Shooting selects cels 4 to 7 in place of 0 to 3.
        int shootOffset = ( mState == State.SHOOTING ) ? 4 : 0;

        if ( shadow )
        {
            // The shadow is drawn 6 px right and 6 px down from the body.
            graphics.drawImageCel( ( mLookDirection == Direction.LEFT ) ? mLeftShadowImage : mRightShadowImage, (int)mBounds.mX + 6, (int)mBounds.mY + 6, mFrame + shootOffset );
        }
        else
        {
            graphics.drawImageCel( ( mLookDirection == Direction.LEFT ) ? mLeftImage : mRightImage, (int)mBounds.mX, (int)mBounds.mY, mFrame + shootOffset + ( ( mHitTimer > 0 ) ? 8 : 0 ) );
        }
    }
}
