/*
 * Stand-in for the native library "ffmpeg" behind VideoGLSurfaceView's native_* methods (the
 * camera's device client, decoder, GL renderer and recorder: not rebuilt). It reads the camera's
 * state from CameraStandIn, records one fixed-size frame per rendered live frame into a new
 * <time>.avi, and plays such a file back one frame per render until its end.
 */
package com.evviro.stubs;

import android.graphics.Bitmap;

import com.evviro.app.VideoGLSurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers the native calls from CameraStandIn.running; with no camera up, it reports disconnected,
 * temperature 0 and a black snapshot. Each render either reads one FRAME_BYTES block of the file
 * given to native_init, and a short read ends playback, or, while recording, writes a block
 * holding the frame colour big-endian in its first four bytes to a timestamped .avi. Start, resize
 * and the offline switch do nothing.
 */
@Implements(VideoGLSurfaceView.class)
public class ShadowVideoGLSurfaceView extends ShadowGLRenderThread
{
	public static final int FRAME_BYTES = 1024;

	private int imageSourceProfile;
	private int frameRate;
	private OutputStream recording;
	private InputStream playing;

	@Implementation
	protected static void __staticInitializer__()
	{
		// System.loadLibrary("ffmpeg"): this class stands in for it
	}

	@Implementation
	protected void native_start()
	{
	}

	@Implementation
	protected synchronized void native_destroy()
	{
		closePlaying();
	}

	@Implementation
	protected boolean native_isConnected()
	{
		return CameraStandIn.running != null;
	}

	@Implementation
	protected double native_getTemperature()
	{
		CameraStandIn camera = CameraStandIn.running;
		return camera == null ? 0 : camera.temperature;
	}

	@Implementation
	protected boolean native_isLightOn()
	{
		CameraStandIn camera = CameraStandIn.running;
		return camera != null && camera.lightOn;
	}

	@Implementation
	protected boolean native_shouldDoSnapshot()
	{
		CameraStandIn camera = CameraStandIn.running;
		if (camera == null || !camera.snapshotButtonPressed)
			return false;
		camera.snapshotButtonPressed = false;
		return true;
	}

	@Implementation
	protected boolean native_isAudioDataAvailable()
	{
		CameraStandIn camera = CameraStandIn.running;
		return camera != null && camera.hasAudio();
	}

	@Implementation
	protected void native_getAudioData(byte[] buffer)
	{
		CameraStandIn camera = CameraStandIn.running;
		int n = camera == null ? 0 : camera.takeAudio(buffer);
		java.util.Arrays.fill(buffer, n, buffer.length, (byte) 0);
	}

	@Implementation
	protected void native_getSnapshot(Bitmap targetBitmap)
	{
		CameraStandIn camera = CameraStandIn.running;
		targetBitmap.eraseColor(camera == null ? 0xff000000 : camera.frameColour);
	}

	@Implementation
	protected synchronized void native_gl_render()
	{
		CameraStandIn camera = CameraStandIn.running;
		try
		{
			if (playing != null)
			{
				if (playing.readNBytes(FRAME_BYTES).length < FRAME_BYTES)
					closePlaying();
			} else if (recording != null && camera != null)
			{
				byte[] frame = new byte[FRAME_BYTES];
				int colour = camera.frameColour;
				for (int i = 0; i < 4; i++)
					frame[i] = (byte) (colour >> (24 - 8 * i));
				recording.write(frame);
				recording.flush();
			}
		} catch (IOException e)
		{
			closePlaying();
		}
	}

	@Implementation
	protected void native_gl_resize(int width, int height)
	{
	}

	@Implementation
	protected synchronized void native_init(String filePathName, boolean bTargetHighEndDevice)
	{
		closePlaying();
		if (filePathName != null)
		{
			try
			{
				playing = new FileInputStream(filePathName);
			} catch (IOException e)
			{
				playing = null;
			}
		}
	}

	@Implementation
	public int native_getImageSourceProfile()
	{
		return imageSourceProfile;
	}

	@Implementation
	protected boolean native_setImageSourceProfile(int targetColorProfileID, int targetFPSSettings)
	{
		imageSourceProfile = targetColorProfileID;
		frameRate = targetFPSSettings;
		return true;
	}

	public int getFrameRate()
	{
		return frameRate;
	}

	@Implementation
	protected synchronized boolean native_isRecording()
	{
		return recording != null;
	}

	@Implementation
	protected synchronized void native_startRecord(String filePathName)
	{
		String name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date()) + ".avi";
		try
		{
			recording = new FileOutputStream(new File(filePathName, name));
		} catch (IOException e)
		{
			recording = null;
		}
	}

	@Implementation
	protected synchronized void native_stopRecord()
	{
		try
		{
			if (recording != null)
				recording.close();
		} catch (IOException ignored)
		{
		}
		recording = null;
	}

	@Implementation
	protected synchronized boolean native_isPlayingRecordVideoFile()
	{
		return playing != null;
	}

	@Implementation
	protected synchronized void native_setIsPlayingRecordVideoFileToFalse()
	{
		closePlaying();
	}

	@Implementation
	protected void native_setIsOffLinePlayBack(boolean isOffLinePlayBack)
	{
		// nothing to switch: this stand-in reads the camera's state straight from CameraStandIn
	}

	private void closePlaying()
	{
		try
		{
			if (playing != null)
				playing.close();
		} catch (IOException ignored)
		{
		}
		playing = null;
	}
}
