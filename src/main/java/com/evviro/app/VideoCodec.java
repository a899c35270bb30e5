/*
 * Wraps a native video decoder from the ffmpeg library. The constructor sets it up through init,
 * decodeFrame and the two buffer getters work on that native state, and finalize releases it
 * through freeResources.
 */
package com.evviro.app;

import java.nio.ByteBuffer;

public class VideoCodec 
{
	static
	{
		System.loadLibrary("ffmpeg");
		count = 0;
	}

	public VideoCodec(String codecName, int width, int height, int bufferLength)
	{
		// A false result from init aborts construction, so an instance never exists without its
		// native setup.
		if (!init(codecName, width, height, bufferLength))
			throw new RuntimeException("could not initialize ffmpeg codec");
	}
	
	public native int decodeFrame(int actualBufferSize);
	
	public native ByteBuffer getRawFrameBuffer();
	public native ByteBuffer getDecodedFrameBuffer(int actualBufferSize);

	@Override
	protected void finalize() 
	{
		freeResources();
	}
	
	// sequential id per created codec instance
	private final int uid = count++;
	
	static int count;
	
	private native boolean init(String codecName, int width, int height, int bufferLength);
	
	private native void freeResources();
}
