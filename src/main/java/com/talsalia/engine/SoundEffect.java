package com.talsalia.engine;

/**
 * Carries the sound's id and its own volume. A new instance starts at full volume, 1.0.
 */
public class SoundEffect {

    // Internal sound id
    private int mId;

    // Volume of the sound
    private float mVolume;

    // Package-private constructor, sounds are obtained through the Screen class.
    SoundEffect(int id) {
        mId = id;
        mVolume = 1.0f;
    }

    // Return the internal sound id
    public int getId() {
        return mId;
    }

    /**
     * Set the volume of the sound, capped at 1.0.
     * Volume is a value between 0.0 and 1.0, where 1.0 is the loudest volume and 0.0 is mute.
     * @param volume The volume to set for the sound.
     */
    public void setVolume(float volume) {
        // Only the upper bound is enforced. A negative value is stored as given.
        mVolume = Math.min(volume, 1.0f);
    }

    /**
     * Return the volume of the sound.
     * Volume is a value between 0.0 and 1.0, where 1.0 is the loudest volume and 0.0 is mute.
     * @return The volume of the sound.
     */
    public float getVolume() {
        return mVolume;
    }
}
