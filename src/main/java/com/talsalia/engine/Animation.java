package com.talsalia.engine;

public class Animation
{
   private Image   mImage;
   private int     mFrame;
   private int     mFrameTimer;
   private boolean mDone;
   private boolean mLooped;
   private int     mPause;

   // protected so that anything derived from Animation can access them, too.
   protected double  mX;
   protected double  mY;

   // Frame delay - how many updates should pass before the next cel of the
   // animation is shown?  1 makes the animation advance every update, while
   // higher numbers slow it down.
   private int mFrameDelay;
   
   /**
    * Centering uses integer division, so an odd cel width of 33 shifts the position left by 16.
    */
   public Animation(Image image, int x, int y, int frameDelay, boolean centered)
   {
      mImage = image;
      mX = x;
      mY = y;
      
      if (centered)
      {
         // Shift the position of the animation to match the center of the cel.
         mX -= (mImage.getCelWidth() / 2);
         mY -= (mImage.getCelHeight() / 2);
      }
      
      mFrameDelay = frameDelay;
   }
   
   /**
    * Places the top-left corner at x, y, the same as passing false for centered.
    */
   public Animation(Image image, int x, int y, int frameDelay)
   {
      mImage = image;
      mX = x;
      mY = y;
      mFrameDelay = frameDelay;
   }
   
   public void setPosition(int x, int y, boolean centered)
   {
      if (centered)
      {
         setPosition(x - mImage.getCelWidth() / 2, y - mImage.getCelHeight() / 2);
      }
      else
      {
         setPosition(x, y);
      }
   }
   
   public void setPosition(int x, int y)
   {
      mX = x;
      mY = y;
   }
   
   public void setPause(int pause)
   {
      mPause = pause;
   }
   
   public void setLooped(boolean looped)
   {
      mLooped = looped;
   }
   
   public void setFrameDelay(int delay)
   {
      mFrameDelay = delay;
   }
   
   /**
    * Clears progress only; any remaining pause, the loop flag and the position are kept.
    */
   public void reset()
   {
      mFrame = 0;
      mFrameTimer = 0;
      mDone = false;
   }
   
   public void finish()
   {
      mDone = true;
   }
   
   
   /**
    * Returns false once finished. A pending pause is counted down first, one per update, without
    * advancing frames.
    */
   public boolean update()
   {
      if (mDone)
      {
         return false;
      }
      if (mPause > 0)
      {
         --mPause;
         return true;
      }
      
      // frameDelay must be at least 1, or the modulo throws. With a delay of 3 the cel advances on
      // every third update.
      mFrameTimer = (mFrameTimer + 1) % mFrameDelay;
      if (mFrameTimer == 0)
      {
         mFrame = (mFrame + 1) % mImage.getCels();
         // A non-looped animation ends when the frame wraps back to cel 0, so it stops after the
         // last cel's delay has run.
         if (mFrame == 0 && !mLooped)
         {
            mDone = true;
         }
      }
      
      return !mDone;
   }
   
   public void draw(Graphics graphics)
   {
      if (!mDone)
      {
         // Nothing is drawn while a pause is pending.
         if (mPause > 0)
         {
            return;
         }
         graphics.drawImageCel(mImage, (int)mX, (int)mY, mFrame);
      }
   }
}
