/*
 * Simulates and draws the player character as a 12x24 box with a velocity and a four-state
 * machine. Input methods such as walkLeft, jump and attack only act while PLAYING, and either set
 * a target speed or change the velocity directly. update() is meant to run once per frame. It
 * counts down timers, then dispatches on state: movement physics with tile collision, bounce
 * blocks, ice and riding an enemy; the exit dance; or the fall after death. Hits cost stamina,
 * drop a carried bomb and at zero stamina switch to DYING and tell the GameScreen. draw() is
 * called once for the shadow and once for the sprite, and chooses images from the same state and
 * timers.
 */
package com.talsalia.leprechaun;

import com.talsalia.engine.Bounds;
import com.talsalia.engine.Direction;
import com.talsalia.engine.Graphics;
import com.talsalia.engine.Image;
import com.talsalia.engine.Screen;
import com.talsalia.engine.SoundEffect;
import com.talsalia.engine.Tilemap;

public class Player
{
    /**
     * PLAYING takes input; MOVING_TO_EXIT walks on its own toward mExitX; EXIT_ANIMATION plays the
     * victory frames; DYING falls with no collision until it is off the view.
     */
    enum State { PLAYING, MOVING_TO_EXIT, EXIT_ANIMATION, DYING };

    private GameScreen mGameScreen;
    private State mState;

    private Image mLeftImage;
    private Image mRightImage;
    private Image mAttackLeftImage;
    private Image mAttackRightImage;
    private Image mLeftShadowImage;
    private Image mRightShadowImage;
    private Image mAttackLeftShadowImage;
    private Image mAttackRightShadowImage;
    private Image mVictoryImage;
    private Image mVictoryShadowImage;
    private Image mDeathImage;
    private Image mDeathShadowImage;
    private Image mBombImage;
    private Image mCrippledImage;

    private SoundEffect mJumpSound;
    private SoundEffect mShortJumpSound;
    private SoundEffect mLongJumpSound;
    private SoundEffect mHurtSound;
    private SoundEffect mCeilingSound;
    private SoundEffect mBoomerangSound;

    /**
     * The 12x24 box whose bottom centre is the player's foot point; every position setter converts
     * a foot point into this box's top-left corner.
     */
    private Bounds mBounds;
    /**
     * Bottom of the box the last time the player stood on the ground, bounced or was hit; exposed
     * through lastGroundY().
     */
    private double mLastGroundY;
    private Direction mDirection;
    private boolean mOnGround;
    private double mDX;
    /**
     * Target horizontal speed (-0.75, 0 or 0.75); updatePlaying eases mDX toward it instead of
     * setting it.
     */
    private double mWantedDX;
    private double mDY;
    /**
     * Scales acceleration. Hits, pushes and bounces set it to 0, and it climbs back by 0.025 per
     * frame, so full steering returns after 40 frames.
     */
    private double mAccelerationModifier;
    private int mWalkFrame, mWalkFrameTimer;
    private boolean mWalking;
    private boolean mOnIce;

    /**
     * Attack cooldown in frames, set to 20 after a boomerang is thrown.
     */
    private int mAttackTimer;
    /**
     * Invulnerability frames after a hit (150). While non-zero, further hits are ignored and the
     * sprite blinks.
     */
    private int mHitTimer;
    /**
     * Hit points from 0 to 3; reaching 0 through a hit starts DYING.
     */
    private int mStamina;
    private int mCrippleTimer;
    private double mExitX;
    private int mExitTimer;
    /**
     * Held item or null when empty; only BOMB has any behaviour in attack, dropCarry and draw.
     */
    private Item.Type mCarries;
    /**
     * Enemy being ridden; while set, its per-frame motion is added to the player's own.
     */
    private Enemy mCarrier;

    Player(GameScreen gameScreen, int x, int y)
    {
        mGameScreen = gameScreen;
        mState = State.PLAYING;

        mLeftImage = Screen.getImage("elf_left.png", 6, 1);
        mRightImage = Screen.getImage("elf_right.png", 6, 1);
        mAttackLeftImage = Screen.getImage("elf_attack_left.png", 6, 1);
        mAttackRightImage = Screen.getImage("elf_attack_right.png", 6, 1);
        mLeftShadowImage = Screen.getImage("elf_left_shadow.png", 6, 1);
        mRightShadowImage = Screen.getImage("elf_right_shadow.png", 6, 1);
        mAttackLeftShadowImage = Screen.getImage("elf_attack_left_shadow.png", 6, 1);
        mAttackRightShadowImage = Screen.getImage("elf_attack_right_shadow.png", 6, 1);
        mVictoryImage = Screen.getImage("elf_victory.png", 4, 1);
        mVictoryShadowImage = Screen.getImage("elf_victory_shadow.png", 4, 1);
        mDeathImage = Screen.getImage("elf_dead.png");
        mDeathShadowImage = Screen.getImage("elf_dead_shadow.png");
        mBombImage = Screen.getImage("bomb.png", 1, 2);
        mCrippledImage = Screen.getImage("crippled.png", 4, 1);

        mJumpSound = Screen.getSoundEffect("sfx/jump.ogg", 0.5f);
        mShortJumpSound = Screen.getSoundEffect("sfx/jump_short.ogg", 0.6f);
        mLongJumpSound = Screen.getSoundEffect("sfx/jump_long.ogg", 0.6f);
        mHurtSound = Screen.getSoundEffect("sfx/player_hit.ogg");
        mCeilingSound = Screen.getSoundEffect("sfx/ceiling.ogg", 0.25f);
        mBoomerangSound  = Screen.getSoundEffect("sfx/boomerang.ogg", 0.5f);

        // Converts the foot point to a top-left corner, e.g. x=100, y=200 gives a box spanning
        // 94..106 horizontally and 176..200 vertically.
        mBounds = new Bounds(x - 6, y - 24, 12, 24);
        mDirection = Direction.RIGHT;
        mAccelerationModifier = 1;
        mStamina = 3;
        mCarries = null;
    }

    void setDirection(Direction direction)
    {
        mDirection = direction;
    }

    void setPosition(int x, int y)
    {
        mBounds.mX = x - 6;
        mBounds.mY = y - 24;
    }

    void setTilePosition(int tileX, int tileY)
    {
        int celWidth = mGameScreen.getTilemap().getCelWidth();
        int celHeight = mGameScreen.getTilemap().getCelHeight();
        // Puts the feet at the bottom centre of the tile; with 16x16 cels, tile (3,5) gives
        // x=48+8-6=50 and y=96-24=72, so the box bottom sits at 96.
        mBounds.set(tileX * celWidth + celWidth / 2 - 6, (tileY + 1) * celHeight - 24);
    }

    Enemy getCarrier()
    {
        return mCarrier;
    }

    Item.Type carries()
    {
        return mCarries;
    }

    /**
     * Accepts an item only when the hands are empty; false means nothing changed and the caller
     * keeps the item.
     */
    boolean carry(Item.Type type)
    {
        if (mCarries == null)
        {
            mCarries = type;
            return true;
        }
        return false;
    }

    void setCarrier(Enemy carrier)
    {
        mCarrier = carrier;
        mOnIce = false;
        // Snaps the box so its bottom rests on the carrier's top. The carrier is dereferenced, so
        // it must not be null.
        mBounds.mY = mCarrier.getBounds().top() - mBounds.mHeight;
    }

    State getState()
    {
        return mState;
    }

    int getStamina()
    {
        return mStamina;
    }

    double getDeltaY()
    {
        return mDY;
    }

    double getDeltaX()
    {
        return mDX;
    }

    double centerX()
    {
        return mBounds.centerX();
    }

    double centerY()
    {
        return mBounds.centerY();
    }

    double top()
    {
        return mBounds.top();
    }

    double bottom()
    {
        return mBounds.bottom();
    }

    Bounds getBounds()
    {
        return mBounds;
    }

    boolean isOnGround()
    {
        return mOnGround;
    }

    double lastGroundY()
    {
        return mLastGroundY;
    }

    boolean isPlaying()
    {
        return mState == State.PLAYING;
    }

    boolean isDead()
    {
        return mState == State.DYING;
    }

    void forceWalkToExit(double exitX)
    {
        // Only a playing player can be sent to the exit. walkLeft/walkRight run before the state
        // changes because they return early outside PLAYING.
        if (mState == State.PLAYING)
        {
            mCrippleTimer = 0;
            mExitX = exitX;
            if (mExitX < mBounds.centerX())
            {
                walkLeft();
                // Keeps the current speed from pointing away from the exit and caps it at walking
                // speed, e.g. a leftward exit with mDX 1.2 becomes 0 and with -1.0 becomes -0.75.
                if (mDX > 0)
                    mDX = 0;
                else if (mDX < -0.75)
                    mDX = -0.75;
            }
            else
            {
                walkRight();
                if (mDX < 0)
                    mDX = 0;
                else if (mDX > 0.75)
                    mDX = 0.75;
            }
            mHitTimer = 0;
            mAttackTimer = 0;
            mAccelerationModifier = 1;
            mState = State.MOVING_TO_EXIT;
            mExitX = exitX;
        }
    }

    void walkLeft()
    {
        if (mState != State.PLAYING)
            return;

        mDirection = Direction.LEFT;
        mWantedDX = -0.75;
        // The walk animation restarts at frame 1 only when a walk starts, so holding a direction
        // does not reset it every frame.
        if (!mWalking)
        {
            mWalkFrame = 1;
            mWalkFrameTimer = 0;
            mWalking = true;
        }
    }

    void walkRight()
    {
        if (mState != State.PLAYING)
            return;

        mDirection = Direction.RIGHT;
        mWantedDX = 0.75;
        if (!mWalking)
        {
            mWalkFrame = 1;
            mWalkFrameTimer = 0;
            mWalking = true;
        }
    }

    void dontWalk()
    {
        if (mState != State.PLAYING)
            return;
        mWantedDX = 0;
        mWalking = false;
    }

    /**
     * Jumps only from the ground and returns whether it did. A crippled player gets half the
     * launch speed (-1.125 instead of -2.25).
     */
    boolean jump()
    {
        if (mState != State.PLAYING)
            return false;

        if (mOnGround)
        {
            mOnIce = false;
            mCarrier = null;

            if (mCrippleTimer > 0)
                mDY = -1.125;
            else
                mDY = -2.25;

            Screen.playSoundAtX(mJumpSound, (int) mGameScreen.getTilemap().toScreenX(mBounds.centerX()));
            return true;
        }
        return false;
    }

    void abortJump()
    {
        if (mState != State.PLAYING)
            return;

        // Releasing jump early caps the upward speed at 0.5, so a tap gives a short hop. A jump at
        // -2.25 is cut to -0.5, while falling speeds are left alone.
        if (mDY < 0)
            mDY = Math.max(mDY, -0.5);
    }

    void attack()
    {
        if (mState != State.PLAYING)
            return;

        // With a bomb in hand, attack throws it with extra speed (0.25 sideways, 0.75 up). The
        // hands are only emptied if addBomb accepts it.
        if (mCarries != null)
        {
            switch (mCarries)
            {
                case BOMB:
                    Screen.playSoundAtX(mBoomerangSound, (int) mGameScreen.getTilemap().toScreenX(centerX()));
                    if (mDirection == Direction.LEFT)
                    {
                        // The bomb spawns beside the sprite, at the box x minus 8 when facing left
                        // or plus 9 when facing right, 3 px below the top.
                        if (mGameScreen.addBomb((int)mBounds.mX - 2 - 6, (int)mBounds.mY + 3, mDX - 0.25, mDY - 0.75))
                            mCarries = null;
                    }
                    else
                    {
                        if (mGameScreen.addBomb((int)mBounds.mX - 2 + 11, (int)mBounds.mY + 3, mDX + 0.25, mDY - 0.75))
                            mCarries = null;
                    }
                    break;
            }
        }
        else
        {
            // Without an item, a boomerang is thrown only when the cooldown is over and GameScreen
            // accepts it; the cooldown and sound follow only a successful throw.
            if (mAttackTimer == 0)
            {
                if (mGameScreen.addBoomerang(mDirection, mBounds.centerX() + ((mDirection == Direction.LEFT) ? -6 : 6), mBounds.centerY()))
                {
                    mAttackTimer = 20;
                    Screen.playSoundAtX(mBoomerangSound, (int) mGameScreen.getTilemap().toScreenX(centerX()));
                }
            }
        }
    }

    void hit(double newDX, double newDY)
    {
        if (mState != State.PLAYING)
            return;

        // Hits are ignored during invulnerability or at zero stamina. At stamina 1 a hit drops it
        // to 0 and skips the hurt timer: the player goes to DYING with an upward launch of -2.5,
        // and lifeLost() is called once.
        if (mHitTimer == 0 && mStamina > 0)
        {
            mStamina--;
            // A held bomb is released with the current velocity before the knockback replaces that
            // velocity.
            dropCarry();
            mLastGroundY = mBounds.bottom();
            mDX = newDX;
            mDY = newDY;
            if (mDY < 0)
            {
                mOnGround = false;
                mCarrier = null;
            }
            mAccelerationModifier = 0;
            if (mStamina > 0)
            {
                mHitTimer = 150;
                Screen.playSoundAtX(mHurtSound, (int) mGameScreen.getTilemap().toScreenX(centerX()));
            }
            else
            {
                mState = State.DYING;
                mDX = 0;
                mDY = -2.5;
                mGameScreen.lifeLost();
            }
        }
    }

    /**
     * Same stamina and death handling as hit(newDX, newDY), but the knockback goes through
     * push(direction, power), which sets only one axis.
     */
    void hit(Direction direction, double power)
    {
        if (mState != State.PLAYING)
            return;

        if (mHitTimer == 0 && mStamina > 0)
        {
            mStamina--;
            dropCarry();
            mLastGroundY = mBounds.bottom();
            push(direction, power);
            if (mStamina > 0)
            {
                mHitTimer = 150;
                Screen.playSoundAtX(mHurtSound, (int) mGameScreen.getTilemap().toScreenX(centerX()));
            }
            else
            {
                mState = State.DYING;
                mDX = 0;
                mDY = -2.5;
                mGameScreen.lifeLost();
            }
        }
    }

    void cripple()
    {
        if (mState != State.PLAYING)
            return;

        mCrippleTimer = 200;
    }

    void push(double newDX, double newDY)
    {
        if (mState != State.PLAYING)
            return;

        mDX = newDX;
        mDY = newDY;
        if (mDY < 0)
        {
            mOnGround = false;
            mCarrier = null;
        }
        mAccelerationModifier = 0;
    }

    void push(Direction direction, double power)
    {
        if (mState != State.PLAYING)
            return;

        // Only the axis for the given direction changes; the other axis keeps its speed. Only UP
        // detaches from the ground and carrier.
        switch (direction)
        {
        case LEFT:
            mDX = -power;
            break;
        case RIGHT:
            mDX = power;
            break;
        case UP:
            mDY = -power;
            mOnGround = false;
            mCarrier = null;
            break;
        case DOWN:
            mDY = power;
            break;
        }
        mAccelerationModifier = 0;
    }

    void dropCarry()
    {
        // Unlike attack, the bomb leaves with exactly the player's velocity and no throw boost; it
        // stays held if addBomb refuses it.
        if (mCarries == Item.Type.BOMB)
        {
            if (mDirection == Direction.LEFT)
            {
                if (mGameScreen.addBomb((int) mBounds.mX - 2 - 6, (int) mBounds.mY + 3, mDX, mDY))
                    mCarries = null;
            }
            else
            {
                if (mGameScreen.addBomb((int) mBounds.mX - 2 + 11, (int) mBounds.mY + 3, mDX, mDY))
                    mCarries = null;
            }
        }
    }

    /**
     * Caps stamina at 3; returns false when already full, so the caller can tell whether the
     * pickup was used.
     */
    boolean incStamina()
    {
        if (mStamina < 3)
        {
            mStamina++;
            return true;
        }
        return false;
    }

    boolean update()
    {
        // The cripple timer runs down in every state, not only while playing.
        if (mCrippleTimer > 0)
            mCrippleTimer--;

        // Returns false only when the exit animation or the death fall has ended; the playing
        // states always return true.
        if (mState == State.PLAYING || mState == State.MOVING_TO_EXIT)
            updatePlaying();
        else if (mState == State.DYING)
            return updateDying();
        else
            return updateExitAnimation();
        return true;
    }

    private void updatePlaying()
    {
        final double ACCELERATION = 0.10;
        final double AIR_ACCEL_SCALE = 0.3;
        final double ICE_FRICTION_SCALE = 0.10;

        Tilemap tilemap = mGameScreen.getTilemap();
        // Effective acceleration per frame at full control: 0.10 on ground, 0.03 in the air, 0.01
        // walking on ice, and 0.0025 coasting on ice, so ice keeps the player sliding.
        double acceleration = ACCELERATION * mAccelerationModifier;
        if (mAttackTimer > 0)
            mAttackTimer--;
        if (mHitTimer > 0)
            mHitTimer--;
        if (mOnGround)
        {
            if (mOnIce)
            {
                if (mWalking)
                    acceleration *= ICE_FRICTION_SCALE;
                else
                    acceleration *= 0.25 * ICE_FRICTION_SCALE;
            }
        }
        else
        {
            acceleration *= AIR_ACCEL_SCALE;
        }

        // Crippled players aim for half the wanted speed, e.g. 0.375 instead of 0.75. The min/max
        // clamps stop mDX overshooting the target.
        if (mCrippleTimer > 0)
        {
            if (mDX < mWantedDX * 0.5)
                mDX = Math.min(mDX + acceleration, mWantedDX * 0.5);
            else if (mDX > mWantedDX * 0.5)
                mDX = Math.max(mDX - acceleration, mWantedDX * 0.5);
        }
        else
        {
            if (mDX < mWantedDX)
                mDX = Math.min(mDX + acceleration, mWantedDX);
            else if (mDX > mWantedDX)
                mDX = Math.max(mDX - acceleration, mWantedDX);
        }
        mAccelerationModifier = Math.min(mAccelerationModifier + 0.025, 1);

        // Gravity adds 0.05 per frame in the air up to a terminal speed of 2.5.
        if (!mOnGround)
            mDY = Math.min(mDY + 0.05, 2.5);

        if (mCarrier != null)
        {
            // Adds the carrier's motion to the collision move so the player rides along. Touching
            // solid ground while riding drops the carrier.
            tilemap.collisionTest(mBounds, mDX + mCarrier.getDeltaX(), mCarrier.getDeltaY());
            if (tilemap.collisionDown())
            {
                mCarrier = null;
            }
            else
            {
                // Keeps the feet glued to the carrier's top and leaves it once the boxes no longer
                // overlap horizontally.
                mBounds.mY = mCarrier.getBounds().top() - mBounds.mHeight;
                if (!(mBounds.right() > mCarrier.getBounds().left() && mBounds.left() < mCarrier.getBounds().right()))
                    mCarrier = null;
            }
        }
        else
        {
            tilemap.collisionTest(mBounds, mDX, mDY);
        }

        // Cel 150 is a bounce block, cel 144 is ice.
        if (tilemap.collisionDown())
        {
            // Probes 8 px below the feet at both bottom corners to find the tiles stood on; the
            // left tile is checked first.
            int tileY = tilemap.toTileY(mBounds.bottom() + 8);
            int leftTileX = tilemap.toTileX(mBounds.left());
            int rightTileX = tilemap.toTileX(mBounds.right());
            int leftCel = tilemap.getCel(leftTileX, tileY);
            int rightCel = tilemap.getCel(rightTileX, tileY);

            // Landing on a bounce block launches the player: -2.75 with the jump button held, -1.5
            // without. Steering is removed and mLastGroundY marks the launch height.
            if (leftCel == 150)
            {
                mGameScreen.addBounceBlockAnim(leftTileX, tileY);
                mOnGround = false;
                mOnIce = false;
                mCarrier = null;
                mLastGroundY = mBounds.bottom();
                if (mGameScreen.jumpButtonPressed())
                {
                    mDY = -2.75;
                    Screen.playSoundAtX(mLongJumpSound, (int) mGameScreen.getTilemap().toScreenX(mBounds.centerX()));
                }
                else
                {
                    mDY = -1.5;
                    Screen.playSoundAtX(mShortJumpSound, (int) mGameScreen.getTilemap().toScreenX(mBounds.centerX()));
                }
                mAccelerationModifier = 0;
            }
            else if (rightCel == 150)
            {
                mGameScreen.addBounceBlockAnim(rightTileX, tileY);
                mOnGround = false;
                mOnIce = false;
                mCarrier = null;
                mLastGroundY = mBounds.bottom();
                if (mGameScreen.jumpButtonPressed())
                {
                    mDY = -2.75;
                    Screen.playSoundAtX(mLongJumpSound, (int) mGameScreen.getTilemap().toScreenX(mBounds.centerX()));
                }
                else
                {
                    mDY = -1.5;
                    Screen.playSoundAtX(mShortJumpSound, (int) mGameScreen.getTilemap().toScreenX(mBounds.centerX()));
                }
                mAccelerationModifier = 0;
            }
            else
            {
                // A small downward speed of 0.1 keeps the box pressed into the floor, so
                // collisionDown stays true on the next frame while standing.
                mOnIce = (leftCel == 144 || rightCel == 144);
                mOnGround = true;
                mDY = 0.10;
            }
        }
        else
        {
            // Riding a carrier counts as being on the ground even without tile contact, so jump()
            // works from an enemy's back.
            if (mCarrier != null)
            {
                mOnGround = true;
                mDY = 0.1;
            }
            else
            {
                mOnGround = false;
            }
        }
        if (mOnGround)
            mLastGroundY = mBounds.bottom();

        // A bounce block overhead throws the player down at 1.5. Any other ceiling just stops
        // upward motion. The ceiling sound plays in both cases.
        if (tilemap.collisionUp())
        {
            int tileY = tilemap.toTileY(mBounds.top() - 8);
            int leftTileX = tilemap.toTileX(mBounds.left());
            int rightTileX = tilemap.toTileX(mBounds.right());
            if (tilemap.getCel(leftTileX, tileY) == 150)
            {
                mGameScreen.addBounceBlockAnim(leftTileX, tileY);
                mDY = 1.5;
                mAccelerationModifier = 0;
            }
            else if (tilemap.getCel(rightTileX, tileY) == 150)
            {
                mGameScreen.addBounceBlockAnim(rightTileX, tileY);
                mDY = 1.5;
                mAccelerationModifier = 0;
            }
            else
            {
                mDY = Math.max(mDY, 0);
            }
            Screen.playSoundAtX(mCeilingSound, (int) mGameScreen.getTilemap().toScreenX(mBounds.centerX()));
        }

        // Checks the tile column 8 px beside the box at 0, 12 and 24 px below its top, which
        // covers the whole 24 px height. A bounce block there knocks the player away at speed 1.0.
        // Only one side is checked per frame.
        if (tilemap.collisionLeft())
        {
            int tileX = tilemap.toTileX(mBounds.left() - 8);
            for (int i = 0; i < 3; i++)
            {
                int tileY = tilemap.toTileY(mBounds.mY + (i * 12));
                if (tilemap.getCel(tileX, tileY) == 150)
                {
                    mGameScreen.addBounceBlockAnim(tileX, tileY);
                    mDX = 1.0;
                    mAccelerationModifier = 0;
                    Screen.playSoundAtX(mShortJumpSound, (int) mGameScreen.getTilemap().toScreenX(mBounds.centerX()));
                    break;
                }
            }
        }
        else if (tilemap.collisionRight())
        {
            int tileX = tilemap.toTileX(mBounds.right() + 8);
            for (int i = 0; i < 3; i++)
            {
                int tileY = tilemap.toTileY(mBounds.mY + (i * 12));
                if (tilemap.getCel(tileX, tileY) == 150)
                {
                    mGameScreen.addBounceBlockAnim(tileX, tileY);
                    mDX = -1.0;
                    mAccelerationModifier = 0;
                    Screen.playSoundAtX(mShortJumpSound, (int) mGameScreen.getTilemap().toScreenX(mBounds.centerX()));
                    break;
                }
            }
        }

        // ANIMATION
        mWalkFrameTimer = (mWalkFrameTimer + 1) % 10;
        // The walk frame advances every 10 frames and wraps through 0..3 even when not walking;
        // draw uses it only while walking.
        if (mWalkFrameTimer == 0)
            mWalkFrame = (mWalkFrame + 1) % 4;

        if (mState == State.MOVING_TO_EXIT)
        {
            // The exit counts as reached once the centre passes mExitX in the facing direction;
            // the centre is then snapped onto it. The dance starts only once grounded, so a player
            // still in the air keeps falling in MOVING_TO_EXIT.
            if ((mDirection == Direction.LEFT && mBounds.centerX() <= mExitX)
                    || (mDirection == Direction.RIGHT && mBounds.centerX() >= mExitX))
            {
                mBounds.mX = mExitX - mBounds.mWidth * 0.5;
                if (mOnGround)
                {
                    mGameScreen.playerExitDance();
                    mState = State.EXIT_ANIMATION;
                    mExitTimer = 225;
                    mWalkFrame = 0;
                    mWalkFrameTimer = 0;
                }
            }
        }
    }

    /**
     * Falls straight down under gravity with no sideways motion. From 225 down to 175 the pose
     * holds frame 0; after that the frame advances every 20 ticks, and each odd frame adds a 0.5
     * hop when standing. Returns false once the timer runs out.
     */
    private boolean updateExitAnimation()
    {
        Tilemap tilemap = mGameScreen.getTilemap();
        mExitTimer--;
        mDY = Math.min(mDY + 0.05, 2.5);
        tilemap.collisionTest(mBounds, 0, mDY);

        if (mExitTimer <= 0)
        {
            return false;
        }
        else if (mExitTimer < 175)
        {
            mWalkFrameTimer = (mWalkFrameTimer + 1) % 20;
            if (mWalkFrameTimer == 0)
            {
                mWalkFrame = (mWalkFrame + 1) % 4;
                if (mWalkFrame % 2 == 1 && tilemap.collisionDown())
                    mDY = -0.5;
            }
        }
        return true;
    }

    boolean shouldFocusCamera()
    {
        return (mState == State.PLAYING || mState == State.MOVING_TO_EXIT);
    }

    /**
     * Moves the box directly, without tile collision, so the dead player falls through the level.
     * Returns false once the box top is more than 8 px below the bottom of the view.
     */
    private boolean updateDying()
    {
        Tilemap tilemap = mGameScreen.getTilemap();

        mDY = Math.min(mDY + 0.05, 2.5);
        mBounds.mY += mDY;

        return (mBounds.mY < tilemap.getCameraY() + tilemap.getViewHeight() + 8);
    }

    void draw(Graphics graphics, boolean shadow)
    {
        Image img;
        // The sprite is drawn 2 px left of the box; the shadow pass shifts it by 6 px right and 6
        // px down.
        int x = (int) mBounds.mX - 2 + ((shadow) ? 6 : 0);
        int y = (int) mBounds.mY + ((shadow) ? 6 : 0);
        int cel = 0;

        if (mState != State.PLAYING && mState != State.MOVING_TO_EXIT)
        {
            if (mState == State.DYING)
                img = ((shadow) ? mDeathShadowImage : mDeathImage);
            else
            {
                img = ((shadow) ? mVictoryShadowImage : mVictoryImage);
                cel = mWalkFrame;
            }
        }
        else
        {
            // During invulnerability, drawing is skipped 10 frames out of every 20 to make the
            // sprite blink, e.g. mHitTimer 145 draws (145%20=5) and 135 is skipped (15).
            if (mHitTimer % 20 < 10)
            {
                if (shadow)
                    img = (mAttackTimer > 0 || mCarries != null) ? ((mDirection == Direction.LEFT) ? mAttackLeftShadowImage : mAttackRightShadowImage) : ((mDirection == Direction.LEFT) ? mLeftShadowImage : mRightShadowImage);
                else
                    img = (mAttackTimer > 0 || mCarries != null) ? ((mDirection == Direction.LEFT) ? mAttackLeftImage : mAttackRightImage) : ((mDirection == Direction.LEFT) ? mLeftImage : mRightImage);

                if (mOnGround)
                {
                    // Cel 4 is the standing pose. In the air, fast rising uses cel 1, slow rising
                    // (above -0.5) uses cel 0, and falling uses cel 3.
                    cel = mWalking ? mWalkFrame : 4;
                }
                else
                {
                    if (mDY < 0)
                        cel = (mDY > -0.5) ? 0 : 1;
                    else
                        cel = 3;
                }

                if (mCarries != null)
                {
                    switch (mCarries)
                    {
                        case BOMB:
                            // The held bomb sits beside the sprite and moves 1 px up on cels 1 and
                            // 3; its cel 1 is the shadow version.
                            graphics.drawImageCel(mBombImage, x + ((mDirection == Direction.LEFT) ? -6 : 11), y + ((cel == 1 || cel == 3) ? 2 : 3), shadow ? 1 : 0);
                            break;
                    }
                }
                // The crippled marker is drawn only in the sprite pass, centred above the head;
                // its frame steps every 10 ticks through 4 cels as the timer counts down.
                if (!shadow && mCrippleTimer > 0)
                    graphics.drawImageCel(mCrippledImage, (int) mBounds.centerX() - 6, (int) mBounds.mY - 5, (mCrippleTimer / 10) % 4);
            }
            else
                return;
        }
        graphics.drawImageCel(img, x, y, cel);
    }
}
