/*
 * Checks the start-up result. It looks at which image profile and frame rate the app settles on,
 * with and without a stored currentImageProfile, and at the camera name it shows. It also checks
 * how soon a new temperature appears on screen.
 */
package com.evviro.app;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends CameraRig
{
	@Test
	public void profileQueryPicksMpeg4QvgaThenCameraScreenShowsSsid()
	{
		startApp();
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipperMain);
		waitFor(() -> flipper.getDisplayedChild() == 0);
		// With nothing stored, the app picks profile 0 at 15 fps and stores "0".
		assertEquals("0", activity.getPreferenceString("currentImageProfile"));
		assertEquals(0, nativeLibrary().native_getImageSourceProfile());
		assertEquals(15, nativeLibrary().getFrameRate());
		assertEquals(camera.param("Root.Network.Interface1.WiFi.SSID"), text(R.id.textViewCameraName));
	}

	@Test
	public void storedProfilePreferenceWins()
	{
		// Stored before launch, so the app uses profile 1 at 25 fps.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("currentImageProfile", "1").commit();
		startApp();
		assertEquals(1, nativeLibrary().native_getImageSourceProfile());
		assertEquals(25, nativeLibrary().getFrameRate());
	}

	@Test
	public void temperatureRefreshesEveryOneAndAHalfSeconds()
	{
		startApp();
		waitFor(() -> text(R.id.tempetureText).equals("24.5"));
		camera.temperature = 30.25;
		long start = System.nanoTime();
		waitFor(() -> text(R.id.tempetureText).equals("30.25"));
		// Integer division gives 0 only when the new value showed within 2 s of wall time, which
		// covers the 1.5 s refresh plus margin.
		assertEquals(0, (System.nanoTime() - start) / 2_000_000_000L);
	}
}
