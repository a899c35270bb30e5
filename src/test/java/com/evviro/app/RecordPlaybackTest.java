/*
 * Covers recording, playback of recorded files, snapshots, opening the gallery, losing the camera
 * and the back key. It checks files under CameraRig's storage, along with the activity's views and
 * cameraView state. Recorded files are written as zero-filled blocks of FRAME_BYTES per frame, so
 * a file's frame count sets how long its playback lasts. idle moves the main looper's clock, so
 * elapsed-time labels follow looper time, not wall time.
 */
package com.evviro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.evviro.stubs.ShadowVideoGLSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowToast;

public class RecordPlaybackTest extends CameraRig
{
	@Test
	public void videoButtonHidesAndShowsTheVideo()
	{
		startApp();
		ImageButton video = (ImageButton) activity.findViewById(R.id.videoButton);
		video.performClick();
		// The first click covers the video with cam_bg. The icon shows the next action, video_on.
		assertEquals(View.VISIBLE, activity.cameraCoverView.getVisibility());
		assertEquals(R.drawable.cam_bg, shadowOf(activity.cameraCoverView.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.video_on, drawableOf(video));
		video.performClick();
		assertEquals(View.INVISIBLE, activity.cameraCoverView.getVisibility());
		assertEquals(R.drawable.video_off, drawableOf(video));
	}

	@Test
	public void recordShowsElapsedTimeUntilStopped()
	{
		startApp();
		ImageButton record = (ImageButton) activity.findViewById(R.id.recordButton);
		record.performClick();
		assertEquals(R.drawable.stop_2, drawableOf(record));
		assertEquals(View.VISIBLE, activity.recordingImageView.getVisibility());
		// Starting a recording creates exactly one .avi file right away.
		File[] files = recordFolder().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".avi"));
		// After 2199 ms of looper time the label reads "00:00:02", so it is counting whole
		// seconds.
		idle(2199);
		assertEquals("00:00:02", text(R.id.textViewRecordVideoFileName));
		long size = files[0].length();
		idle(200);
		assertTrue(files[0].length() > size);

		record.performClick();
		assertEquals(R.drawable.record_2, drawableOf(record));
		assertEquals("", text(R.id.textViewRecordVideoFileName));
		size = files[0].length();
		idle(200);
		// Once stopped, the file no longer grows.
		assertEquals(size, files[0].length());
	}

	@Test
	public void recordNeedsMoreThan512MegabytesFree()
	{
		startApp();
		// Exactly 512 MB is refused: recording needs more than 512.
		setFreeMegabytes(512);
		activity.findViewById(R.id.recordButton).performClick();
		assertEquals("Free space of external storage is less than 512MB,please clean for more space before video record.",
				shadowOf(latestDialog()).getMessage());
		assertFalse(activity.cameraView.isRecording());

		setFreeMegabytes(600);
		activity.findViewById(R.id.recordButton).performClick();
		setFreeMegabytes(500);
		// Free space drops to 500 MB during recording, and within 5 s of looper time the app stops
		// the recording and says why.
		idle(5000);
		assertFalse(activity.cameraView.isRecording());
		assertEquals("Recording is stopped due to free space of external storage is less than 512MB,please clean for more space before video record.",
				shadowOf(latestDialog()).getMessage());
	}

	@Test
	public void playRecordedListsVideosNewestFirstPlaysAndStops() throws Exception
	{
		startApp();
		activity.playRecordedButtonOnClick(null);
		assertEquals("There is no file existing.", shadowOf(latestDialog()).getMessage());

		recorded("2026_01_01.avi", 50);
		recorded("2026_01_02.m4v", 50);
		// Only .avi and .m4v files are listed, so the .txt file is left out and the count is 2.
		recorded("notes.txt", 1);
		ListView videos = openVideoList();
		assertEquals(2, videos.getCount());
		assertEquals("2026_01_02.m4v", ((Map<?, ?>) videos.getItemAtPosition(0)).get("Name"));
		videos.performItemClick(null, 0, 0);
		ImageButton play = (ImageButton) activity.findViewById(R.id.playRecordButton);
		assertEquals(R.drawable.stop_2, drawableOf(play));
		idle(1100);
		// After 1100 ms the label shows the elapsed time, one second, followed by the file name.
		assertEquals("00:00:01 2026_01_02.m4v", text(R.id.textViewRecordVideoFileName));
		// 50 frames at 40 ms: the file ends after two seconds
		waitFor(() -> "Video Playback stops.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(R.id.textViewRecordVideoFileName));
		assertEquals(R.drawable.playback_2, drawableOf(play));
		assertFalse(activity.cameraView.isPlayingRecordVideoFile());

		// Row 1 is the .avi file.
		openVideoList().performItemClick(null, 1, 1);
		idle(100);
		assertTrue(activity.cameraView.isPlayingRecordVideoFile());
		// The play button stops a playback that is running.
		play.performClick();
		idle(100);
		assertFalse(activity.cameraView.isPlayingRecordVideoFile());
		assertEquals(R.drawable.playback_2, drawableOf(play));

		ListView list = openVideoList();
		// Row 1's view is built through the adapter to reach its delete button, and the deletion
		// is then confirmed.
		list.getAdapter().getView(1, null, list).findViewById(R.id.imageButtonDelete).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertFalse(new File(recordFolder(), "2026_01_01.avi").exists());
		// Only the chosen file is removed.
		assertTrue(new File(recordFolder(), "2026_01_02.m4v").exists());
	}

	@Test
	public void snapshotSavesTheCameraFrameAtTheProfileSize() throws Exception
	{
		startApp();
		activity.snapshotButtonOnClick(null);
		assertEquals("Image Saved in Album!", ShadowToast.getTextOfLatestToast());
		assertSnapshot(320, 240);

		// A new colour makes the second pixel check prove that a fresh frame was saved.
		camera.frameColour = 0xff1565c0;
		openSetting(R.id.buttonVideoSetting);
		((Spinner) latestDialog().findViewById(R.id.spinnerImageSourceProfile)).setSelection(1);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		// Marks the camera's own snapshot button as pressed, which the app must act on within 250
		// ms of looper time.
		camera.snapshotButtonPressed = true;
		idle(250);
		// The VGA profile saves at 640 by 480.
		assertSnapshot(640, 480);

		setFreeMegabytes(100);
		activity.snapshotButtonOnClick(null);
		assertEquals("Free space of external storage is less than 512MB,please clean for more space before take snapshot.",
				shadowOf(latestDialog()).getMessage());
		// assertSnapshot deleted the earlier files, so an empty folder shows the refused snapshot
		// saved nothing.
		assertEquals(0, snapshotFolder().listFiles().length);
	}

	@Test
	public void startedBeforeTheCameraItsButtonStillTakesASnapshot() throws Exception
	{
		camera.stop();
		launchApp();
		// The offline buttons are attached once the app gives up waiting for the camera.
		waitFor(() -> BaseActivity.offlineButtonLayout.getParent() != null);
		camera.start();
		waitFor(() -> activity.findViewById(R.id.textViewCameraName).isShown());
		camera.snapshotButtonPressed = true;
		// The app clears the flag when it handles the press.
		waitFor(() -> !camera.snapshotButtonPressed);
		assertSnapshot(320, 240);
	}

	@Test
	public void browsePhotosOpensTheGallery()
	{
		startApp();
		activity.browsePhotoButtonOnClick(null);
		// the gallery is the camera app's, not one of this app's activities
		assertEquals(new ComponentName("com.android.camera", "com.android.camera.ImageGallery"),
				shadowOf(activity).getNextStartedActivity().getComponent());
		// Opening the gallery also finishes this activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraLostWarnsAndComesBack() throws Exception
	{
		startApp();
		camera.stop();
		waitFor(() -> activity.tv_Connecting != null);
		assertEquals("Connecting", activity.tv_Connecting.getText().toString());
		View overlay = activity.tv_Connecting;
		idle(5000);
		// After 5 s of looper time still offline, the warning dialog appears.
		assertEquals("cann't connect to camera, please check your wifi settings.", shadowOf(latestDialog()).getMessage());
		camera.start();
		waitFor(() -> activity.tv_Connecting == null);
		// On reconnect the overlay leaves its parent and tv_Connecting goes back to null.
		assertNull(overlay.getParent());
	}

	@Test
	public void startedWithNoCameraTheOfflineButtonPlaysARecording() throws Exception
	{
		camera.stop();
		recorded("2026_01_03.avi", 10);
		launchApp();
		View loading = activity.findViewById(R.id.FrameLayoutLoading_1);
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipperMain);
		// Child 1 is the loading screen, which holds the offline buttons.
		waitFor(() -> BaseActivity.offlineButtonLayout.getParent() == loading && flipper.getDisplayedChild() == 1);

		BaseActivity.offlineButtonLayout.findViewById(R.id.playRecordButton).performClick();
		ListView videos = (ListView) latestDialog().findViewById(R.id.videoList);
		videos.performItemClick(null, 0, 0);
		waitFor(() -> activity.cameraView.isPlayingRecordVideoFile());
		waitFor(() -> "Video Playback stops.".equals(ShadowToast.getTextOfLatestToast()));
		// After playback with no camera, the black view remains and the list dialog is shown
		// again.
		assertNotNull(activity.blackView);
		assertTrue(latestDialog().isShowing());
	}

	@Test
	public void backKeyStopsTheRecordingAndExits()
	{
		startApp();
		activity.findViewById(R.id.recordButton).performClick();
		// Installed only around the key press and removed in finally, so an exit becomes a
		// catchable exception.
		System.setSecurityManager(new ExitTrap());
		try
		{
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Reached only if onKeyDown returns without calling System.exit.
			throw new AssertionError("no exit");
		} catch (SecurityException exit)
		{
			assertEquals("exit 0", exit.getMessage());
		} finally
		{
			System.setSecurityManager(null);
		}
		// The recording is stopped before the exit.
		assertFalse(activity.cameraView.isRecording());
	}

	/** Turns System.exit into an exception for this test's JVM; not instrumented, so its checks do not recurse. */
	@DoNotInstrument
	static class ExitTrap extends SecurityManager
	{
		@Override
		public void checkExit(int status)
		{
			throw new SecurityException("exit " + status);
		}

		/**
		 * Left empty so every other permission check passes and only exit throws.
		 */
		@Override
		public void checkPermission(java.security.Permission permission)
		{
		}
	}

	private File recordFolder()
	{
		return new File(storage, ELCamActivity.RecordVideoFolderName);
	}

	private File snapshotFolder()
	{
		return new File(storage, "ELCam");
	}

	private void recorded(String name, int frames) throws Exception
	{
		recordFolder().mkdirs();
		// Zero bytes, sized as frames times FRAME_BYTES.
		Files.write(new File(recordFolder(), name).toPath(), new byte[frames * ShadowVideoGLSurfaceView.FRAME_BYTES]);
	}

	private ListView openVideoList()
	{
		activity.playRecordedButtonOnClick(null);
		return (ListView) latestDialog().findViewById(R.id.videoList);
	}

	private void assertSnapshot(int width, int height) throws Exception
	{
		File[] snapshots = snapshotFolder().listFiles();
		assertEquals(1, snapshots.length);
		BufferedImage image = ImageIO.read(snapshots[0]);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		int expected = camera.frameColour;
		int actual = image.getRGB(width / 2, height / 2);
		// Compares blue, green and red at the centre pixel, each within 4. For 0xff1565c0, shift 8
		// takes green, 0x65.
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 4);
		// Deleted so the next call again expects exactly one file.
		snapshots[0].delete();
	}
}
