package com.talsalia.engine;

/**
 * A zone is an invisible rectangular area on the screen that only monitors pointer presses passed on by the Screen class.
 * This can be useful when you want to implement actions that don't need buttons.
 */
public class Zone {

    // Zone ID
    private int mId;

    // Zone coordinates and size
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;

    // Zone pressed event and position
    private boolean mEnabled;
    /**
     * 0 means not pressed. Any other value is the index of the pointer holding the zone, and
     * isPressed tests for values above 0.
     */
    private int mPressedIndex;
    private int mPressedDX;
    private int mPressedDY;

    /**
     * Create a new zone with the given id. The position and the size of the zone are zero and must be set.
     * @param id The id of the new zone.
     */
    public Zone(int id) {
        // Position and size keep their default of 0. A zero-size zone makes isOver false for every
        // point until setSize is called.
        super();
        mId = id;
        mEnabled = true;
    }

    /**
     * Create a new zone with the given id and position. The size of the zone is zero and must be set.
     * @param id The id of the new zone.
     * @param x The X coordinate of the screen in the pixels of the device.
     * @param y The Y coordinate of the screen in the pixels of the device.
     */
    public Zone(int id, int x, int y) {
        super();
        mId = id;
        setPosition(x, y);
        mEnabled = true;
    }

    /**
     * Create a new zone with the given id, position and size.
     * @param id The id of the new zone.
     * @param x The X coordinate of the screen in the pixels of the device.
     * @param y The Y coordinate of the screen in the pixels of the device.
     * @param width The width of the new zone, in pixels of the device.
     * @param height The height of the new zone, in pixels of the device.
     */
    public Zone(int id, int x, int y, int width, int height) {
        super();
        mId = id;
        setPosition(x, y);
        setSize(width, height);
        mEnabled = true;
    }

    public int getId() {
        return mId;
    }

    /**
     * The zone X coordinate on the screen, in pixels of the device.
     * @return The X position of the zone.
     */
    public int getX() {
        return mX;
    }

    /**
     * The zone Y coordinate on the screen, in pixels of the device.
     * @return The Y position of the zone.
     */
    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setPosition(int x, int y) {
        mX = x;
        mY = y;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        // Disabling drops any current press and makes isOver false, so no pointer can take the
        // zone until it is enabled again.
        if (! mEnabled) {
            mPressedIndex = 0;
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setPressedIndex(int index) {
        mPressedIndex = index;
    }

    public int getPressedIndex() {
        return mPressedIndex;
    }

    public boolean isPressed() {
        return mPressedIndex > 0;
    }

    /**
     * Return true if the zone is enabled and the given screen position is over the zone.
     * The screen position is the pixel position in the screen, which has Y growing down, and X growing right.
     */
    public boolean isOver(int x, int y) {
        if (! mEnabled) {
            return false;
        }
        // Bounds are half-open. For example, x = 10 with width 20 covers pixels 10 to 29, so
        // adjacent zones never share an edge pixel.
        return  (x >= mX) &&
                (x < mX + mWidth) &&
                (y >= mY) &&
                (y < mY + mHeight);
    }

    public void setPressedPosition(int x, int y) {
        // Offsets are taken from the zone's top-left corner. For example, a zone at x = 100
        // pressed at x = 130 gives DX = 30.
        mPressedDX = x - mX;
        mPressedDY = y - mY;
    }

    /**
     * Get the position in x coordinate where the zone was last pressed.
     * This is the x coordinate, in pixels of the device, relative to the zone, not the whole screen.
     * @return The x difference between where the zone was pressed and the zone X screen position.
     */
    public int getDX() {
        return mPressedDX;
    }

    /**
     * Get the position in y coordinate where the zone was last pressed.
     * This is the y coordinate, in pixels of the device, relative to the zone, not the whole screen.
     * @return The y difference between where the zone was pressed and the zone Y screen position.
     */
    public int getDY() {
        return mPressedDY;
    }

    public float getNormalizedDX() {
        // A touch inside the zone gives 0 up to just under 1. For example, DX 30 in a width of 120
        // gives 0.25.
        return ((float) mPressedDX) / mWidth;
    }

    public float getNormalizedDY() {
        return ((float) mPressedDY) / mHeight;
    }

    /**
     * Return the horizontal offset, in pixels, of the touch position from the center of the zone.
     */
    public int getCenterDX() {
        // Integer halving rounds down, so for an odd width of 21 the center is taken at offset 10.
        int halfWidth = mWidth / 2;
        return mPressedDX - halfWidth;
    }

    /**
     * Return the vertical offset, in pixels, of the touch position from the center of the zone.
     */
    public int getCenterDY() {
        int halfHeight = mHeight / 2;
        return mPressedDY - halfHeight;
    }

    /**
     * Return the normalized dX of the touch position with the center of the zone.
     * A value of zero correspond to press at the center of the zone, -1 being far left and +1 being far right.
     * If the zone is pressed outside of its bounds, values can be below -1 or above +1.
     */
    public float getNormalizedCenterDX() {
        int halfWidth = mWidth / 2;
        // For example, width 200 gives a half of 100: DX 0 yields -1, DX 100 yields 0, and DX 199
        // yields 0.99. Because the right bound is exclusive, +1 is never reached inside the zone.
        return ((float) (mPressedDX - halfWidth)) / halfWidth;
    }

    /**
     * Return the normalized dY of the touch position with the center of the zone.
     * A value of zero correspond to press at the center of the zone, -1 being far top and +1 being far bottom.
     * If the zone is pressed outside of its bounds, values can be below -1 or above +1.
     */
    public float getNormalizedCenterDY() {
        int halfHeight = mHeight / 2;
        // Same scale vertically. With height 50 the half is 25, so DY 0 gives -1 and DY 49 gives
        // 0.96.
        return ((float) (mPressedDY - halfHeight)) / halfHeight;
    }
}
