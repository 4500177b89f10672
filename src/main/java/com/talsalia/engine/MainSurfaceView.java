package com.talsalia.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;

/**
 * Surface view that runs the game loop on its own thread at a fixed UPS update rate and passes
 * queued touches to the current screen or dialog.
 */
public class MainSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	//
	// TOUCH EVENT TYPE
	//
	
	private enum TouchEventType {
		BEGAN,
		MOVED,
		ENDED,
	}
	
	//
	// TOUCH EVENT
	//
	
	private class TouchEvent {
		int mID;
		TouchEventType	mType;
		int				mX;
		int				mY;
		
		TouchEvent(int i, TouchEventType t, int x, int y) {
			mID = i;
			mType = t;
			mX = x;
			mY = y;
		}
	}
	
	//
	// MEMBER VARIABLES
	//
	
	// Constants
	private final String	TAG = "ENGINE";			// android log tag
	private final int		UPS = 100;				// Game updates per second
	private final int		MAX_UPDATES = 10;		// Max game updates per frame
	
	// Contexts
	private Context			mContext;
	private GameActivity	mGameActivity;
	
	// Screen dimensions
	private int	mScreenWidth;						// Device screen pixel width
	private int mScreenHeight;						// Device screen pixel height
	private int	mSurfaceWidth;						// Drawn game surface pixel width
	private int mSurfaceHeight;						// Drawn game surface pixel height
	private int	mWidth;								// Game screen pixel width
	private int mHeight;							// Game screen pixel height
	private int	mSetWidth;							// Game screen width (set by settings)
	private int mSetHeight;							// Game screen height (set by settings)
	private int	mSetMin;							// Min pixel dimension (width/height, depending on aspect mode)
	private int	mSetMax;							// Max pixel dimension
	private int	mDivider;							// Pixel dimensions gets rounded to multiples of this
	private float mFPS = 0.0f;						// Current frames per second
	
	private Screen mScreen = null;					// Current main screen
	private Screen mDialog = null;					// Dialog such as message box, alert, etc
	private Screen mTouchedScreen = null;			// Screen currently being touched
	private boolean	mDidCallViewCreated = false;	// True after first call to viewCreated
	private int	mAspectMode = GameActivity.ASPECT_FIXED;	// 0 = as set, 1 = fixed height, 2 = fixed width
	private	Rect mBitmapRect = null;				// Game screen drawing area (0, 0, mWidth, mHeight)
	private Rect mScreenRect = null;				// Draw surface drawing area (0, 0, mSurfaceWidth, mSurfaceHeight)
	private Graphics mGraphics = null;				// Cached graphics
	private Rect	mDrawRect = null;				// Temp
	private boolean mRunning = false;				// True when render thread is running
	private boolean mActive = false;				// True while the surface exists
	
	// Time played
	private int		mTimePlayed;					// Total seconds played
		
	// Objects
	private MainSurfaceViewThread mRenderThread;	// Render thread
	private SurfaceHolder mSurfaceHolder;			// Canvas holder
	private Paint mBitmapPaint;						// Used for drawing bitmaps
	final	LinkedList<TouchEvent> mTouchEvents;	// Linked list of all touch events
	private int	mTouchCount;						// Number of active touches
	
	//
	// CONSTRUCTOR
	//
	
	public MainSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		// Create graphics rect (used for drawing)
		mDrawRect = new Rect();
		
		// Create normal paint for drawing bitmaps
		mBitmapPaint = new Paint();
		// No filtering, so scaling the game bitmap onto the surface keeps hard pixel edges instead
		// of blurring.
		mBitmapPaint.setFilterBitmap(false);
		mBitmapPaint.setAntiAlias(false);
		
		// Reset screen
		mScreen = null;
		
		// Linked list with touches
		mTouchEvents = new LinkedList<TouchEvent>();
				
		// Get default device display
		Activity activity = (Activity) context;
		Display display = activity.getWindowManager().getDefaultDisplay();
		
		// Get device dimensions
		Point size = new Point();
		display.getSize(size);
		mScreenWidth = size.x;
		mScreenHeight = size.y;
		
		// Notify surface
		SurfaceHolder holder = getHolder();
		holder.setFormat(PixelFormat.RGB_565);
		holder.addCallback(this);

		// Render thread
		mRenderThread = new MainSurfaceViewThread(holder, context, new StaticHandler());
		
		// Enable touches
		setFocusable(true);
	}
	
	//
	// APPLY SETTINGS
	//
	
	public void setAspectMode(int w, int h, int mode, int min, int max, int divider) {
		// Screen size
		mSetWidth = w;
		mSetHeight = h;
		
		// Resizing settings
		mAspectMode = mode;
		mSetMin = min;
		mSetMax = max;
		mDivider = divider;
		
		// Check orientation change
		if (mSetWidth > mSetHeight && mScreenWidth < mScreenHeight || mSetHeight > mSetWidth && mScreenHeight < mScreenWidth) {
			int temp = mScreenWidth;
			mScreenWidth = mScreenHeight;
			mScreenHeight = temp;
		}		
	}
	
	public void setMainActivity(GameActivity a) {
		mGameActivity = a;
	}
	
	//
	// TIME PLAYED
	//
	
	public void loadTimePlayed() {
		mTimePlayed = Screen.loadInteger("_tp", 0);
	}
	
	protected int getTimePlayed() {
		return mTimePlayed;
	}
	
	public void setScreen(Screen s) {
		
		// Sync time played when leaving a screen that counts time
		if (mScreen != null && mScreen.shouldCountTime()) {
			Screen.saveInteger("_tp", mTimePlayed);
		}
		
		mScreen = null;
		mScreen = s;
		
		if (mScreen != null) {
			// The new screen gets one update at once, before its first draw.
			mScreen.update();
		}
	}
	
	public void setDialog(Screen s) {
		mDialog = null;
		mDialog = s;
		
		if (mDialog != null) {
			mDialog.update();
		}
	}
	
	public void close(Screen s, int result) {
		if (mScreen == s) {
			mScreen = null;
		} else if (mDialog == s) {
			mDialog = null;
			if (mScreen != null) {
				mScreen.dialogClosed(result);
			}
		}
	}
	
	public void close(Screen s) {
		if (mScreen == s) {
			mScreen = null;
		} else if (mDialog == s) {
			mDialog = null;
		}
	}
	
	int getFPS() {
		return (int) mFPS;
	}
	
	//
	// TERMINATE
	//
	
	public void terminate() {
		if (mRenderThread != null) {
			mRenderThread.setRunning(false);
		}
	}
	
	//
	// KEY EVENTS
	//
		
	public void onBackPressed() {
		if (mDialog != null) {
			mDialog.backButtonPressed();
			return;
		} else if (mScreen != null) {
			mScreen.backButtonPressed();
		}
	}

	//
	// TOUCH EVENTS
	//
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Shares this lock with the render thread, which drains the list while holding it.
		synchronized(mTouchEvents) {
			// Touches are dropped until surfaceChanged has set the game size.
			if (mSurfaceWidth > 0) {
				
				int actionIndex = event.getActionIndex();
				int pointerID = event.getPointerId(actionIndex);
				
				switch(event.getActionMasked()) {
					
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					mTouchCount++;
					// Pointer IDs are shifted by one, so the first finger is 1. Coordinates are
					// scaled from device pixels to game pixels. For example, x = 540 on a 1080
					// wide screen with mWidth 320 gives 540 * 320 / 1080 = 160.
					mTouchEvents.addLast(new TouchEvent(pointerID + 1, TouchEventType.BEGAN, (int)event.getX(actionIndex) * mWidth / mScreenWidth, (int)event.getY(actionIndex) * mHeight / mScreenHeight));
					break;
				
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					mTouchCount--;
					mTouchEvents.addLast(new TouchEvent(pointerID + 1, TouchEventType.ENDED, (int)event.getX(actionIndex) * mWidth / mScreenWidth, (int)event.getY(actionIndex) * mHeight / mScreenHeight));
					break;
					
				case MotionEvent.ACTION_MOVE:
					// A move event carries every active pointer, so one MOVED entry is queued for
					// each pointer.
					for (int i = 0; i < event.getPointerCount(); i++) {
						mTouchEvents.addLast(new TouchEvent(event.getPointerId(i) + 1, TouchEventType.MOVED, (int)event.getX(i) * mWidth / mScreenWidth, (int)event.getY(i) * mHeight / mScreenHeight));
					}
					break;
				}		
			}
		}
			
		return true;
	}
	
	//
	// TOUCH COUNT
	//
	
	int getTouchCount() {
		return mTouchCount;
	}

	//
	// SURFACE PREPARATION EVENTS
	//
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int pixelFormat, int winWidth, int winHeight) {
		    
		Log.d(TAG, "surfaceChanged " + winWidth + " x " + winHeight);
	    
	    if (winWidth != mSurfaceWidth || winHeight != mSurfaceHeight) {

	    	// Fix screen size based on aspect preference
	    	if (mAspectMode == GameActivity.ASPECT_RELATIVE_HEIGHT) {
		    	mWidth = mSetWidth;
		    	// Width is fixed and height follows the window's aspect. The height is clamped to
		    	// [mSetMin, mSetMax] and then rounded to the nearest multiple of mDivider. For
		    	// example, a 1080x1920 window with width 320 gives 568; with divider 16 this
		    	// becomes (568 + 8) / 16 * 16 = 576. Rounding comes after the clamp, so the result
		    	// can fall up to mDivider / 2 outside the range.
		    	mHeight = (winHeight * mWidth) / winWidth;
		    	if (mHeight < mSetMin) mHeight = mSetMin;
		    	if (mHeight > mSetMax) mHeight = mSetMax;
		    	if (mDivider > 0) {
		    		mHeight = (mHeight + mDivider / 2) / mDivider * mDivider;
		    	}
	    	} else if (mAspectMode == GameActivity.ASPECT_RELATIVE_WIDTH) {
		    	mHeight = mSetHeight;
		    	mWidth = (winWidth * mHeight) / winHeight;
		    	if (mWidth < mSetMin) mWidth = mSetMin;
		    	if (mWidth > mSetMax) mWidth = mSetMax;
		    	if (mDivider > 0) {
		    		mWidth = (mWidth + mDivider / 2) / mDivider * mDivider;
		    	}	    		
	    	} else {	// Screen as set
	    		mWidth = mSetWidth;
	    		mHeight = mSetHeight;
	    	}
		    
		    // Prepare drawing
			mBitmapRect = new Rect(0, 0, mWidth, mHeight);
			mGraphics = new Graphics(mWidth, mHeight);		
		    Screen.setSize(mWidth, mHeight);

		    // Double size as long as not too big?
		    if (winWidth >= mWidth * 2 && winHeight >= mHeight * 2) {
			    mSurfaceWidth = mWidth * 2;
			    mSurfaceHeight = mHeight * 2;
		    } else {
			    // Maximize screen
		    	mSurfaceWidth = Math.min(winWidth, mWidth);
		    	mSurfaceHeight = Math.min(winHeight, mHeight);
		    }
		 		    
			// Fix surface size and set screen rect to use
			surfaceHolder.setFixedSize(mSurfaceWidth, mSurfaceHeight);
			mScreenRect = new Rect(0, 0, mSurfaceWidth, mSurfaceHeight);
		    
			// Init first state
		    if (!mDidCallViewCreated) {
		    	mDidCallViewCreated = true;
		    	mGameActivity.viewCreated();
		    }	
	    }    

	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		mRenderThread.setActive(true);
		// The thread is started only once. A surface that is created again later only reactivates
		// it.
		if (mRenderThread.getState() == Thread.State.NEW) {
			mRenderThread.setRunning(true);
			mRenderThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		mRenderThread.setActive(false);
	}
	
	//
	// GET UPDATE FRAME COUNT
	//
	
	private long getUpdateFrame() {
		// Index of the current 1000 / UPS = 10 ms update slot.
		return SystemClock.elapsedRealtime() / (1000 / UPS);
	}
	
	//
	// GAME UPDATE THREAD
	//
	
	class MainSurfaceViewThread extends Thread {

		//
		// CONSTRUCTOR
		//
		
		private MainSurfaceViewThread(SurfaceHolder holder, Context context, Handler handler) {
			mSurfaceHolder = holder;
			mContext = context;
		}

		//
		// RUN
		//
		
		@Override
		public void run() {
			
			// Info
			int tickCount = 0;				// Update counter, wraps around every second
			int	updatesPerformed = 0;		// Number of update performed (this frame)
			int framesToUpdate = 0;			// Game updates needed up to current frame
			
			// Last update frame
			long lastUpdateFrame = getUpdateFrame();			// Last update frame
			long currentUpdateFrame = lastUpdateFrame;			// Current update frame
			long lastTime = SystemClock.elapsedRealtime();
			long currentTime = lastTime;
			
			// Loop while updating
			while (mRunning) {
				
				// Loop while game running (running or paused)
				while (mActive) {
					
					// Wait until the next update frame is reached
					while (mRunning && mActive) {
						
						// Get current update frame
						currentUpdateFrame = getUpdateFrame();
						
						// Check finish
						if (currentUpdateFrame == lastUpdateFrame) {
							// Time has passed but not enough for the next update, sleep 1 ms
							try {
								Thread.sleep(1);
							} catch (InterruptedException e) {
								// ignore
							}
						} else {
							break;
						}
					}
					
					// Perform update
					framesToUpdate = (int) (currentUpdateFrame - lastUpdateFrame);
					// At most MAX_UPDATES run per frame. Since lastUpdateFrame then jumps to the
					// current slot, any excess is dropped, not caught up. For example, a 250 ms
					// stall leaves 25 pending updates, and only 10 of them run.
					updatesPerformed = framesToUpdate > MAX_UPDATES ? MAX_UPDATES : framesToUpdate;
										
					// Update screens
					int updateCount = updatesPerformed;
								
					// Handle touches
					synchronized(mTouchEvents) {
						// All queued touches are delivered before this frame's updates. The UI
						// thread blocks on the lock while they drain.
						while (true) {
							TouchEvent e = mTouchEvents.pollFirst();
							if (e != null) {
								switch(e.mType) {
								case BEGAN:
									// Select active screen, each read once as for the updates below
									Screen dialog = mDialog, screen = mScreen;
									if (dialog != null) {
										mTouchedScreen = dialog;
										mTouchedScreen.touchBegan(e.mX, e.mY, e.mID);
									} else if (screen != null) {
										mTouchedScreen = screen;
										mTouchedScreen.touchBegan(e.mX, e.mY, e.mID);
									}
									break;
									
								case MOVED:
									if (mTouchedScreen != null) {
										if (mDialog != null && mTouchedScreen == mDialog || mDialog == null && mTouchedScreen == mScreen) {
											mTouchedScreen.touchMoved(e.mX, e.mY, e.mID);										
										}
									}
									break;
																
								case ENDED:
									if (mTouchedScreen != null) {
										if (mDialog != null && mTouchedScreen == mDialog || mDialog == null && mTouchedScreen == mScreen) {
											mTouchedScreen.touchEnded(e.mX, e.mY, e.mID);										
										}
									}
									break;
								}
							} else {
								break;
							}
						}
					}	
					
					// Update the game
					while (updateCount-- > 0) {
						
						// Tick every second
						tickCount = (tickCount + 1) % UPS;
																		
						// Update current screens. The UI thread may close or set them meanwhile,
						// so each is read once.
						Screen dialog = mDialog, screen = mScreen;
						if (dialog != null) {
							
							// Dialog open, update it and the main screen's idle code
							if (tickCount == 0 && dialog.shouldCountTime()) mTimePlayed++;
							dialog.update();

							if (screen != null) {
								screen.updateIdle();
							}
							
						} else if (screen != null) {
							
							// Update main screen
							if (tickCount == 0 && screen.shouldCountTime()) mTimePlayed++;						
							screen.update();						
							
						}
					}
					
					// Time since last frame
					currentTime = SystemClock.elapsedRealtime();
					long deltaTime = currentTime - lastTime;
					
					// Smoothed FPS
					if (deltaTime > 0) mFPS = mFPS * 0.95f + 50.0f / (deltaTime);
										
					// Draw current screen and dialog
					if (mGraphics != null) {
						mGraphics.clearClipRect();
						mGraphics.clearTranslate();
							
						Screen screen = mScreen, dialog = mDialog;
						if (screen != null) {
							screen.draw(mGraphics);
						}
						
						if (dialog != null) {
							dialog.draw(mGraphics);
						}
						
						// Draw scene
						if (mRunning && mActive) {
							Canvas c = null;
							try {														
								c = mSurfaceHolder.lockCanvas();
									
								if (c != null) {
									c.drawBitmap(mGraphics.getBitmap(), null, mScreenRect, mBitmapPaint);
								}
							} finally {
								if (c != null) {
									mSurfaceHolder.unlockCanvasAndPost(c);
								}
							}
						}
					}
					
					// Save previous update frame and time
					lastUpdateFrame = currentUpdateFrame;
					lastTime = currentTime;
										
				} // Paused
					
				// Game not active
				try {
					// While inactive, the state is checked every 500 ms.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
						
		}
		
		//
		// SET RUNNING
		//
		
		void setRunning(boolean r) {
			mRunning = r;
		}
		
		boolean isRunning() {
			return mRunning;
		}

		//
		// SET ACTIVE
		//
		
		void setActive(boolean r) {
			// Only the topmost screen is told about a pause or resume.
			mActive = r;
			
			// Notify current screen, etc
			if (mActive) {
				if (mDialog != null) {
					mDialog.unpaused();
				} else if (mScreen != null) {
					mScreen.unpaused();
				}
			} else {
				if (mDialog != null) {
					mDialog.paused();
				} else if (mScreen != null) {
					mScreen.paused();					
				}
			}
		}
		
		boolean isActive() {
			return mActive;
		}
	}
	
	//
	// STATIC HANDLER
	//
	
	private static class StaticHandler extends Handler {
		@Override
		public void handleMessage(Message m) {}
	}

}
