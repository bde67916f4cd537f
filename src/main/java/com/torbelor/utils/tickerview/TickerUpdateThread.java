/*
 * Runs the render loop while isThreadRunning is true. Each pass locks the canvas, advances the
 * view by the seconds since the previous pass, draws, and sleeps to cap the rate near 60 frames
 * per second before posting the canvas. The view sets the flag through setIsRunning and joins this
 * thread when its surface is destroyed.
 */
package com.torbelor.utils.tickerview;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

public class TickerUpdateThread extends Thread {
  // @formatter:off
  private final String TAG                         = TickerUpdateThread.class.getSimpleName();
  private final int    MAX_FPS                     = 60;
  /**
   * Integer division gives 16 ms per frame.
   */
  private final int    ALLOWED_RENDER_TIME_PER_FRAME = 1000 / MAX_FPS;
  // @formatter:on
  public    boolean           isThreadRunning;
  private TickerSurfaceView mSurfaceView;
  private   SurfaceHolder   mSurfaceHolder;
  private long mLastUpdateTime;


  public TickerUpdateThread(SurfaceHolder surfaceHolder, TickerSurfaceView surfaceView) {
    Log.d(TAG, "Creating instance of TickerUpdateThread");
    mSurfaceView = surfaceView;
    mSurfaceHolder = surfaceHolder;
    // The first frame's elapsed time is measured from construction.
    mLastUpdateTime = System.currentTimeMillis();
  }


  @Override
  @SuppressLint("WrongCall")
  public void run() {
    long frameTimeInMillis = 0;
    long startFrameTimeInMillis = 0;

    int currentMeasuredFps = 0;
    int fpsTimeElapsedInMillis = 0;
    int sleepTime = 0;

    Log.d(TAG, "Starting TickerUpdateThread on thread " + Thread.currentThread().getName());

    while (isThreadRunning) {
      Canvas c = null;
      try {

        c = mSurfaceHolder.lockCanvas();
        synchronized (mSurfaceHolder) {
          startFrameTimeInMillis = System.currentTimeMillis();
          long newTime = System.currentTimeMillis();
          // Elapsed milliseconds are passed as seconds; for example, 16 ms becomes 0.016.
          long deltaTime = newTime - mLastUpdateTime;
          mLastUpdateTime = System.currentTimeMillis();

          mSurfaceView.update(deltaTime / 1000.f);
          mSurfaceView.onDraw(c);

          frameTimeInMillis = System.currentTimeMillis() - startFrameTimeInMillis;
          // For example, a frame that took 5 ms sleeps 11 ms; frames that take 16 ms or more do
          // not sleep.
          sleepTime = (int) (ALLOWED_RENDER_TIME_PER_FRAME - frameTimeInMillis);
          if (sleepTime > 0) {
            Thread.sleep(sleepTime);
          }

          currentMeasuredFps += 1;
          // Counts the frames in the current second, and both counters reset once 1000 ms have
          // accumulated.
          fpsTimeElapsedInMillis += System.currentTimeMillis() - startFrameTimeInMillis;

          if (fpsTimeElapsedInMillis >= 1000) {
            currentMeasuredFps = 0;
            fpsTimeElapsedInMillis = 0;
          }
        }

      } catch (InterruptedException e) {
        Log.d(TAG, "TickerUpdateThread couldn't sleep", e);
      } catch (Exception e) {
        Log.d(TAG, "Exception", e);
        isThreadRunning = false;
      } finally {
        // A locked canvas is posted even when the frame threw, so the surface is not left locked.
        if (c != null) {
          mSurfaceHolder.unlockCanvasAndPost(c);
        }
      }
    }
  }


  public void setIsRunning(boolean isRunning) {
    // The loop checks the flag at the start of each pass, so clearing it ends the thread after the
    // current frame.
    isThreadRunning = isRunning;
  }
}
