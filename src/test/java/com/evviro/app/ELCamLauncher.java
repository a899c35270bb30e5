package com.evviro.app;

import android.widget.ViewFlipper;

import org.junit.Test;

/** The start: ELCamActivity against the camera stand-in; prints what the main screen shows. */
public class ELCamLauncher extends CameraRig
{
	@Test
	public void run()
	{
		startApp();
		// The temperature appears only after the timer has fired, so the printed line includes it.
		waitFor(() -> !text(R.id.tempetureText).isEmpty());
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipperMain);
		System.out.println("ELCam main screen: " + (flipper.getDisplayedChild() == 0 ? "camera" : "loading") + ", camera name: "
				+ text(R.id.textViewCameraName) + ", temperature: " + text(R.id.tempetureText));
	}
}
