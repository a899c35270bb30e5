/*
 * Shows live camera video or a recorded file through OpenGL, handing decoding, connection,
 * recording and drawing to native code. The constructor starts the native loop on its own thread
 * and installs GLRenderer. Methods that change the source (profile change, restart, start or stop
 * file playback) tear down native state under JNIControlLock and set bShouldInitGL, so the next
 * onDrawFrame runs doInitJob on the GL thread instead of drawing. While such a change is waiting
 * for or holding the lock, bIsSettingImageSourceProfile makes the renderer skip frames rather than
 * block.
 */
package com.evviro.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoGLSurfaceView extends GLSurfaceView{

	/**
	 * Kept so doInitJob can read the display size.
	 */
	private Activity theContextActivity;
	/**
	 * Filled in place by getSnapshot. It is null until the first doInitJob, and each doInitJob
	 * replaces it with a bitmap sized for the current profile.
	 */
	private Bitmap currentSnapshotBitmap;	
	/**
	 * File passed to the next native_init. Null selects the live source.
	 */
	private String playbackTargetFilePathname;
	/**
	 * The payload and audio getters return these same arrays on every call (1024 and 4096 bytes),
	 * so the next call overwrites what a caller holds.
	 */
	private byte[] currentPayLoadBuffer = new byte[1024];
	private byte[] currentAudioBuffer = new byte[1024*4];
	/**
	 * Starts true, so the first drawn frame initializes the native side instead of rendering.
	 */
	private boolean bShouldInitGL = true;
	/**
	 * Serializes native teardown, init, rendering and snapshots between the UI thread and the GL
	 * thread.
	 */
	private Object JNIControlLock = new Object();
	private boolean bIsSettingImageSourceProfile = false;
	public boolean isNormalPlayBack = false;
	public boolean isOffLinePlayBack = false;
	public boolean isOffLinePlayBack() {
		return isOffLinePlayBack;
	}

	public void setOffLinePlayBack(boolean isOffLinePlayBack) {
		this.isOffLinePlayBack = isOffLinePlayBack;
		
		// Offline playback draws only on requestRender, not continuously; live playback draws
		// continuously again.
		setRenderMode(isOffLinePlayBack ? RENDERMODE_WHEN_DIRTY : RENDERMODE_CONTINUOUSLY);
		
		native_setIsOffLinePlayBack(isOffLinePlayBack);
	}
	
	native void native_start();
	native void native_destroy();
	native boolean native_isConnected();
	native double native_getTemperature();
	native boolean native_isLightOn();
	native boolean native_shouldDoSnapshot();
	native void native_getCurrentPayLoad(byte[] buffer);
	native boolean native_isAudioDataAvailable();
	native void native_getAudioData(byte[] buffer);
	native void native_getSnapshot(Bitmap targetBitmap);
	native void native_gl_render();
	native void native_gl_resize(int i , int j);
	native void native_init(String filePathName,boolean bTargetHighEndDevice);
	native int native_getImageSourceProfile();
	native boolean native_setImageSourceProfile(int targetColorProfileID, int targetFPSSettings);
	native boolean native_isRecording();
	native void native_startRecord(String filePathName);
	native void native_stopRecord();
	native boolean native_isPlayingRecordVideoFile();
	native int native_getFPS();
	native void native_reconnectSocket();
	native void native_setIsPlayingRecordVideoFileToFalse();
	native void native_setIsOffLinePlayBack(boolean isOffLinePlayBack);
	static 
	{
		System.loadLibrary("ffmpeg");
	}
	
	public VideoGLSurfaceView(Activity context , String filename)
	{
		super(context);
		theContextActivity = context;
		// Begins on the live source. A file is chosen later with startPlayingRecordedFile.
		playbackTargetFilePathname = null;
		// native_start runs on a separate thread, so the constructor returns without waiting for
		// it.
		new Thread()
		{
			@Override
			public void run()
			{
				native_start();
			}
		}.start();
		
		// Starts the GL thread. Drawing then goes through GLRenderer.onDrawFrame.
		setRenderer(new GLRenderer());
	}

	public void destroyView()
	{
		// Holding the lock keeps teardown from interleaving with a frame being rendered or
		// initialized.
		synchronized(JNIControlLock)
		{
			native_destroy();
		}
		
		// Before doInitJob has run once, there is no bitmap yet.
		if (currentSnapshotBitmap != null)
			currentSnapshotBitmap.recycle();
		
	}
	
	public boolean isConnected()
	{
		return native_isConnected();
	}
	
	public double getTemperature()
	{
		return native_getTemperature();
	}
	
	public boolean isLightOn()
	{
		return native_isLightOn();
	}
	
	public boolean shouldDoSnapshot()
	{
		return native_shouldDoSnapshot();
	}
	
	public byte[] getCurrentPayLoad()
	{
		native_getCurrentPayLoad(currentPayLoadBuffer);
		return currentPayLoadBuffer;
	}
	
	public boolean isAudioDataAvailable()
	{
		return native_isAudioDataAvailable();
	}
	
	public byte[] getAudioData()
	{
		native_getAudioData(currentAudioBuffer);
		return currentAudioBuffer;
	}
	
	/**
	 * Native code writes into the existing bitmap, and the same object is returned. Its size
	 * follows the profile that was current at the last doInitJob.
	 */
	public Bitmap getSnapshot()
	{
		bIsSettingImageSourceProfile = true;
		synchronized(JNIControlLock)
		{
			native_getSnapshot(currentSnapshotBitmap);
		}
		bIsSettingImageSourceProfile = false;
		return currentSnapshotBitmap;
	}
	
	/**
	 * The new profile takes effect only when the GL thread next draws a frame and runs doInitJob.
	 */
	public void setImageSourceProfile(int targetProfile,int targetFPS)
	{
		bIsSettingImageSourceProfile = true;
		synchronized(JNIControlLock)
		{
			
			native_destroy();
			native_setImageSourceProfile(targetProfile,targetFPS);
			bShouldInitGL = true;
		}
		bIsSettingImageSourceProfile = false;
	}
	
	public void restartCameraVideo()
	{
		bIsSettingImageSourceProfile = true;
		synchronized(JNIControlLock)
		{
			native_destroy();
			bShouldInitGL = true;
		}
		bIsSettingImageSourceProfile = false;
	}
	
	public boolean isRecording()
	{
		return native_isRecording();
	}
	
	public void startRecord()
	{
		// Recordings go to a folder under external storage, which is created before recording
		// starts.
		String targetFolderPath = Environment.getExternalStorageDirectory() + "/" + ELCamActivity.RecordVideoFolderName;
		ELCamActivity.FileUtil.createFolder(targetFolderPath);
		native_startRecord(targetFolderPath);
	}
	
	public void stopRecord()
	
	{
		native_stopRecord();
	}
	
	public boolean isPlayingRecordVideoFile()
	{
		return native_isPlayingRecordVideoFile();
	}
	
	public int getFPS()
	{
		return native_getFPS();
	}
	
	/**
	 * The path is used once: the next doInitJob passes it to native_init and then clears it, so a
	 * later reinit without a new path goes back to the live source.
	 */
	public void startPlayingRecordedFile(String targetFilePathName)
	{
		bIsSettingImageSourceProfile = true;
		synchronized(JNIControlLock)
		{
			native_destroy();
			playbackTargetFilePathname = targetFilePathName;
			bShouldInitGL = true;
		}
		bIsSettingImageSourceProfile = false;
	}
	
	public void stopPlayingRecordedFile()
	{
		bIsSettingImageSourceProfile = true;
		synchronized(JNIControlLock)
		{
			native_destroy();
			// Null makes the next init select the live source again.
			playbackTargetFilePathname = null;
			bShouldInitGL = true;
		}
		bIsSettingImageSourceProfile = false; 
	}
	
	/**
	 * Renderer that only sets the viewport and clears the colour and depth buffers on each frame.
	 */
	class ClearRenderer implements GLSurfaceView.Renderer { 
	      	 
		    public void onSurfaceCreated(GL10 g, EGLConfig config) 
		    { 

		    }
	 
		    public void onSurfaceChanged(GL10 g, int w, int h) 
		    { 
		        g.glViewport(0, 0, w, h); 
	    	} 
	 
		    public void onDrawFrame(GL10 g) 
		    { 
		        g.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT); 
	    	} 
	} 
	
	class GLRenderer implements GLSurfaceView.Renderer 
	{

		/**
		 * Runs on the GL thread. Frames are drawn continuously, or only on request in offline
		 * playback.
		 */
		@Override
		public void onDrawFrame(GL10 gl) 
		{
			// skip the frame while the native side is being reconfigured
			if(!bIsSettingImageSourceProfile)
				synchronized(JNIControlLock)
				{
					// Init takes one frame. The frames after it render.
					if(bShouldInitGL)
					{
						doInitJob();
						bShouldInitGL = false;

					}else
					{
						native_gl_render();
					}
				}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) 
		{
			// Passes the new surface size to native code.
			native_gl_resize(width,height);
			
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) 
		{
		}

	}
	
	/**
	 * Called only from onDrawFrame while it holds JNIControlLock. It therefore runs on the GL
	 * thread with no concurrent teardown.
	 */
	private void doInitJob()
	{
		DisplayMetrics dm = new DisplayMetrics();
        theContextActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        int densityDpi = dm.densityDpi;
        boolean bTargetHighEndDevice = false;
        Display display = theContextActivity.getWindowManager().getDefaultDisplay(); 
        int displayHeight = display.getHeight();
        int displayWidth = display.getWidth();
        // Either dimension of 800 or more counts as high end. For example, 480x800 gives true and
        // 480x640 gives false.
        if(displayHeight>= 800 || displayWidth >=800)
        	bTargetHighEndDevice = true;
        
        
        native_init(playbackTargetFilePathname,bTargetHighEndDevice);
        // Clearing the path here makes file playback one-shot per request.
        if(playbackTargetFilePathname!=null)
	        playbackTargetFilePathname = null;
        
        // The old bitmap is freed before a new one sized for the profile chosen by native_init is
        // created.
        if(currentSnapshotBitmap!=null && !currentSnapshotBitmap.isRecycled())
        {
        	currentSnapshotBitmap.recycle();
        	currentSnapshotBitmap = null;
        }
        
		int nCurrentImageSoureProfile = native_getImageSourceProfile();
		// profiles 3 and 1 use a 640x480 snapshot bitmap, all others 320x240
		if(nCurrentImageSoureProfile == 3 || nCurrentImageSoureProfile == 1)
		{
			currentSnapshotBitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		}
		else
		{
			currentSnapshotBitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);	
		}
	}
	
	public void reconnectSocket()
	{
		native_reconnectSocket();
	}
	
	public void setIsPlayingRecordVideoFileToFalse()
	{
		native_setIsPlayingRecordVideoFileToFalse();
	}
	
	// consume all touch events on the video surface
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{		
		   return true;
	}
	
}
