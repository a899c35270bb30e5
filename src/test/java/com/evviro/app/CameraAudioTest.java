/*
 * Checks that audio the camera sends reaches an AudioTrack, and that the audio button stops and
 * restarts playback. A ShadowAudioTrack listener keeps a running total of the bytes written, so
 * each wait compares against the cumulative count.
 */
package com.evviro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ImageButton;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

public class CameraAudioTest extends CameraRig
{
	@Test
	public void cameraAudioPlaysAndTheAudioButtonTurnsItOffAndOn()
	{
		AtomicInteger written = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> written.addAndGet(audioData.length));
		camera.sendAudio(new byte[8192]);
		startApp();
		waitFor(() -> written.get() == 8192);

		ImageButton audioButton = (ImageButton) activity.findViewById(R.id.audioButton);
		audioButton.performClick();
		assertEquals(R.drawable.audio_on, drawableOf(audioButton));
		// After the first click the button shows audio_on and the sample thread has ended.
		assertFalse(activity.mSampleThread.isAlive());

		// no audio from the camera yet: the button tries again until there is
		audioButton.performClick();
		// audio_zz is the icon for retrying while no audio has arrived.
		assertEquals(R.drawable.audio_zz, drawableOf(audioButton));
		camera.sendAudio(new byte[4096]);
		// 8192 earlier bytes plus the 4096 new ones gives a total of 12288.
		waitFor(() -> written.get() == 12288);
	}
}
