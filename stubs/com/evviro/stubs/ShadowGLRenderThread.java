/*
 * Stand-in for GLSurfaceView's GL render thread (a renderer: not rebuilt). It keeps the Renderer
 * given to setRenderer, calls onSurfaceCreated and onSurfaceChanged, then onDrawFrame on the main
 * looper every 40 ms while the render mode is continuous, and once per requestRender when dirty.
 */
package com.evviro.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLRenderThread extends ShadowGLSurfaceView
{
	private static final long FRAME_MILLIS = 40;

	@RealObject
	private GLSurfaceView view;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private GLSurfaceView.Renderer renderer;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

	private final Runnable drawFrame = new Runnable()
	{
		public void run()
		{
			renderer.onDrawFrame(null);
			if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
				mainHandler.postDelayed(this, FRAME_MILLIS);
		}
	};

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer)
	{
		this.renderer = renderer;
		// Renderer calls run on the main looper with null GL arguments, unlike GLSurfaceView,
		// which uses its own GL thread.
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
				mainHandler.postDelayed(drawFrame, FRAME_MILLIS);
			}
		});
	}

	@Implementation
	protected void setRenderMode(int renderMode)
	{
		boolean resume = renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY && this.renderMode != renderMode;
		this.renderMode = renderMode;
		if (resume)
		{
			mainHandler.removeCallbacks(drawFrame);
			mainHandler.postDelayed(drawFrame, FRAME_MILLIS);
		}
	}

	@Implementation
	protected int getRenderMode()
	{
		return renderMode;
	}

	@Implementation
	protected void requestRender()
	{
		if (renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY)
			mainHandler.post(drawFrame);
	}
}
