/*
 * Shared base for the Robolectric tests. Before each test it resets ELCamActivity's static flags,
 * starts the camera, mounts external storage with 2048 MB free and gives the phone a Wi-Fi
 * connection. After each test it cancels the activity's timer and stops its audio threads and the
 * camera. Subclasses call startApp or launchApp, drive the UI through the helpers and poll with
 * waitFor. waitFor steps the main looper while worker threads answer in real time.
 */
package com.evviro.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.evviro.stubs.CameraStandIn;
import com.evviro.stubs.ShadowVideoGLSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/** The host's part: the camera stand-in up, the phone's storage and Wi-Fi given, ELCamActivity built. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class CameraRig
{
	/**
	 * Static, so once the first activity has been built, later launches skip the warm-up.
	 */
	private static boolean frameworkLoaded;
	protected CameraStandIn camera = new CameraStandIn();
	protected ELCamActivity activity;
	protected File storage;

	@Before
	public void setUpPhoneAndCamera() throws Exception
	{
		// Static flags carry over between tests in the same JVM, so they are reset before each
		// one.
		ELCamActivity.isConnecting = false;
		ELCamActivity.isPlayingNow = false;
		camera.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		setFreeMegabytes(2048);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setSSID("ELCam-0001");
		shadowOf(connection).setBSSID("00:11:22:33:44:55");
		// The connection's SSID matches the network that the Wi-Fi tests save.
		shadowOf(wifiManager()).setConnectionInfo(connection);
	}

	@After
	public void stopApp() throws Exception
	{
		if (activity != null)
		{
			// Cancelled so its tasks cannot run on into the next test.
			activity.timer.cancel();
			if (activity.mSampleThread != null)
				activity.StopAudioThreads();
		}
		if (CameraStandIn.running != null)
			camera.stop();
	}

	protected void startApp()
	{
		launchApp();
		// Start-up counts as done once the camera view exists and the camera name field has text.
		waitFor(() -> activity.cameraView != null && !text(R.id.textViewCameraName).isEmpty());
	}

	protected void launchApp()
	{
		// The first activity in a sandbox loads the framework's classes: a plain one takes that time, so
		// the app's set-up stays well inside the 1.5 s before its real-time temperature timer fires.
		if (!frameworkLoaded)
			Robolectric.buildActivity(Activity.class).setup().get().setContentView(R.layout.main);
		frameworkLoaded = true;
		activity = Robolectric.buildActivity(ELCamActivity.class).setup().get();
	}

	protected void openSetting(int button)
	{
		activity.settingButtonOnClick(null);
		latestDialog().findViewById(button).performClick();
	}

	protected void setFreeMegabytes(int megabytes)
	{
		// Converts megabytes to blocks. With a 4096-byte block size there are 256 blocks per
		// megabyte, so 2048 MB becomes 524288 blocks.
		int blocks = megabytes * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		// Total is twice the free count; free and available blocks are equal.
		ShadowStatFs.registerStats(storage, blocks * 2, blocks, blocks);
	}

	protected WifiManager wifiManager()
	{
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	protected ShadowVideoGLSurfaceView nativeLibrary()
	{
		// The shadow of cameraView records the profile and frame rate that the app set on the
		// native side.
		return Shadow.extract(activity.cameraView);
	}

	protected static int drawableOf(ImageView view)
	{
		// Gives the resource id the drawable was made from, so icons can be compared with
		// R.drawable ids.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	protected static AlertDialog latestDialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void idle(long millis)
	{
		// Moves the main looper's clock forward and runs every task due in that span, timers
		// included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper in 50 ms steps, while the worker threads answer, until condition holds. */
	protected static void waitFor(BooleanSupplier condition)
	{
		// The whole wait has a 15 s real-time limit. Each pass runs 50 ms of looper time and then
		// sleeps 10 ms so worker threads can move on.
		for (long end = System.nanoTime() + Duration.ofSeconds(15).toNanos(); System.nanoTime() < end;)
		{
			idle(50);
			if (condition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(10);
			} catch (InterruptedException e)
			{
				// Restores the interrupt flag and keeps polling until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		fail("condition not met in time");
	}
}
