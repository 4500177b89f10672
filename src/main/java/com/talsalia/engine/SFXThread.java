/*
 * Plays sound effects on their own thread through a SoundPool. playSound queues each effect with
 * its left and right volumes, run takes entries one at a time in order and plays them, and
 * terminate clears the running flag and queues a stopper entry so that a run blocked waiting on
 * the queue wakes up and ends.
 */
package com.talsalia.engine;

import android.media.SoundPool;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

public class SFXThread extends Thread {

	//
	// PRIVATE CLASS SFX
	//
	
	private class SFX {

		private SoundEffect	mSoundEffect;
		private float		mLeftVolume;
		private float		mRightVolume;
		/**
		 * Marks the terminate sentinel, whose effect is null, so run must test it before touching
		 * the effect.
		 */
		private boolean		mStopper;

		SFX(SoundEffect effect, float left, float right, boolean stopper) {
			mSoundEffect = effect;
			mLeftVolume = left;
			mRightVolume = right;
			mStopper = stopper;
		}

		boolean	isStopper() {
			return mStopper;
		}

		SoundEffect getSoundEffect() {
			return mSoundEffect;
		}

		float getLeftVolume() {
			return mLeftVolume;
		}

		float getRightVolume() {
			return mRightVolume;
		}
	}
	
	//
	// MEMBER VARIABLES
	//
	
	private SoundPool		mSoundPool;
	private LinkedBlockingQueue<SFX> mSoundQueue;
	private volatile boolean	mRunning;
	
	//
	// CONSTRUCTOR
	//
	
	public SFXThread(SoundPool pool) {
		// Save soundpool
		mSoundPool = pool;
		
		// Create queue
		mSoundQueue = new LinkedBlockingQueue<SFX>();
	}
	
	//
	// ADD SOUND TO QUEUE
	//
	
	public void playSound(SoundEffect effect, float left, float right) {
		try {
			mSoundQueue.put(new SFX(effect, left, right, false));
		} catch (InterruptedException e) {
			Log.w("ENGINE", "Could not add sfx to queue");
		}
	}
	
	public void terminate() {
		mRunning = false;
		try {
			// Clearing mRunning alone cannot wake a thread blocked in take; this entry does.
			mSoundQueue.put(new SFX(null, 0, 0, true));
		} catch (InterruptedException e) {
			Log.w("ENGINE", "Could not add stopper to queue");
		}		
	}

	//
	// RUN
	//
	
	@Override
	public void run() {
		// If terminate ran before start, this overrides its false flag, but the queued stopper
		// still ends the loop on the first take.
		mRunning = true;
		while (mRunning) {
			try {
				SFX sfx = mSoundQueue.take();
				
				if (sfx.isStopper()) {
					mRunning = false;
					continue;
				}
				
				// Priority 1, loop 0 plays once, rate 1.0 is normal speed.
				mSoundPool.play(sfx.getSoundEffect().getId(), sfx.getLeftVolume(), sfx.getRightVolume(), 1, 0, 1.0f);
			} catch (InterruptedException e) {
				// An interrupt is only logged; the loop continues while mRunning holds.
				Log.w("ENGINE", "Could not get sfx from queue");
			}
		}
		
		Log.d("ENGINE", "SFXThread terminated");
	}

}
