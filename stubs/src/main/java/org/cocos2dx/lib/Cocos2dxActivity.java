package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is the host and is not rebuilt): it
 * shows the engine's surface view and runs GL-thread work, later, on the main looper, as the
 * engine queues it on its GL thread.
 */
public class Cocos2dxActivity extends Activity {
	private SurfaceView mSurfaceView;
	private final Handler mGLThread = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSurfaceView = new SurfaceView(this);
		setContentView(mSurfaceView);
	}

	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}

	public void runOnGLThread(Runnable runnable) {
		mGLThread.post(runnable);
	}
}
