/*
 * Builds a video display area around a VideoGLSurfaceView and runs a polling loop on it every 200
 * ms. The loop turns the view's connection, playback and recording state into callbacks that
 * subclasses override, and it refreshes the elapsed-time text. prepareVideoGLSurfaceView must run
 * after the layout holding the display-area views is set, because every later method and onDestroy
 * use the cameraView it creates. Starting a recording also starts a check every 5 seconds that
 * stops recording once free external storage drops below 512 MiB. Recording and playback share one
 * start timestamp, which the loop reads to show elapsed time.
 */
package com.evviro.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class BaseActivity extends CommBaseActivity
{

	/**
	 * Mode codes passed to onWillSwitchDisplayMode; UNKNOWN makes the first loop tick issue
	 * LOADING once.
	 */
	public class DisplayMode
	{
		public static final int DISPLAYMODE_UNKNOWN = -1;
		public static final int DISPLAYMODE_CAMERA = 0;
		public static final int DISPLAYMODE_LOADING = 1;
		public static final int DISPLAYMODE_GMAP = 3;
	}

	public class Constants
	{
		public static final int CommunicationInterval = 200; // every 200ms,
																// UI thread do
																// communication
																// with remote
																// device
		public static final double MinimumFreeSpace = 512 * 1024 * 1024; // unit:bytes
	}

	/**
	 * These view fields are static, so every instance of this activity reads and replaces the same
	 * four references.
	 */
	public static View buttonLayout = null;
	public static FrameLayout frameLayout = null;
	public static View offlineButtonLayout = null;
	public static FrameLayout offlineFrameLayout = null;
	/**
	 * Starts false, so a device already connected on the first tick still triggers
	 * onConnectedDevice.
	 */
	protected boolean previousIsConnected = false;
	private boolean previousIsPlayingRecordVideoFile = false;
	/**
	 * Only the polling loop changes this, and only from UNKNOWN to LOADING on its first tick.
	 */
	private int previousDisplayMode = DisplayMode.DISPLAYMODE_UNKNOWN; // means
																		// unknown
	protected int currentDisplayMode = DisplayMode.DISPLAYMODE_UNKNOWN; // means
																		// unknown

	private EPayloadInfo updatePayloadInfo = new EPayloadInfo();
	protected VideoGLSurfaceView cameraView;
	protected View cameraCoverView;
	protected TextView recordVideoFileTextView;
	protected TextView fpsTextView;
	protected ImageView recordingImageView;
	private long startTimeOfRecordingOrPlayback;
	private String currentPlaybackFileName;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	public void onDestroy()
	{
		super.onDestroy();
		// Requires prepareVideoGLSurfaceView to have run, since cameraView is only created there.
		cameraView.destroyView();
	}

	protected void prepareVideoGLSurfaceView()
	{
		// capture those UI objects
		frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(R.id.frameLayoutDisplayArea);
		LinearLayout layout = (LinearLayout) getWindow().getDecorView().findViewById(R.id.LinearLayoutBottomControls);
		recordVideoFileTextView = (TextView) frameLayout.findViewById(R.id.textViewRecordVideoFileName);
		fpsTextView = (TextView) frameLayout.findViewById(R.id.textViewVideoFPS);
		recordingImageView = (ImageView) frameLayout.findViewById(R.id.imageViewRecording);

		// Initialize VideoGLSurfaceView
		cameraView = new VideoGLSurfaceView(this, "");

		Rect visibleFrame = new Rect();
		Window window = getWindow();
		// The visible frame's top edge is taken as the status bar height and subtracted from the
		// display height below.
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		int StatusBarHeight = visibleFrame.top;
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop() - StatusBarHeight;
		Display display = getWindowManager().getDefaultDisplay();

		int bottomLayoutHeight = 120;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.densityDpi == 240)
		{
			bottomLayoutHeight = bottomLayoutHeight;
		} else if (dm.densityDpi == 160)
		{
			bottomLayoutHeight = (int) (bottomLayoutHeight * 0.66);
		} else if (dm.densityDpi == 120)
		{
			bottomLayoutHeight = (int) (bottomLayoutHeight * 0.50);
		}
		bottomLayoutHeight = 0;
		// With bottomLayoutHeight at 0 here, a display 800 high with a 38-pixel status bar gives
		// viewHeight 762.
		int viewHeight = display.getHeight() - bottomLayoutHeight - StatusBarHeight;
		// Width keeps a 4:3 ratio: 762 * 1.3333 truncates to 1015.
		int viewWidth = (int) (viewHeight * 1.3333);

		cameraView.setLayoutParams(new Gallery.LayoutParams(viewWidth, viewHeight));
		frameLayout.addView(cameraView);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because a root is passed, main_button is attached into LinearLayoutSideControls and that
		// root is returned, so the next params apply to the side-controls container.
		buttonLayout = inflater.inflate(R.layout.main_button, (ViewGroup) findViewById(R.id.LinearLayoutSideControls));
		int buttonViewHeight = viewHeight;
		// The side controls get whatever width the 4:3 video leaves, e.g. 1280 - 1015 = 265, and
		// sit at the right edge.
		int buttonViewWidth = display.getWidth() - viewWidth;
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonViewWidth, buttonViewHeight, Gravity.RIGHT);
		buttonLayout.setLayoutParams(lp);

		LayoutInflater offline_inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		offlineButtonLayout = offline_inflater.inflate(R.layout.offline_button, null);
		// The offline buttons reuse the same size and right gravity so they occupy the same slot
		// when moved between containers.
		offlineButtonLayout.setLayoutParams(lp);

		offlineFrameLayout = (FrameLayout) getWindow().getDecorView().findViewById(R.id.FrameLayoutLoading_1);

		// prepare coverView of cameraView for fast display of cached bitmap
		// when disconnected
		cameraCoverView = new View(this);
		// An opaque black view, added after cameraView so it lies above it in the FrameLayout when
		// made visible.
		cameraCoverView.setBackgroundColor(0xff000000);
		cameraCoverView.setLayoutParams(new Gallery.LayoutParams(viewWidth, viewHeight));
		cameraCoverView.setVisibility(View.INVISIBLE);
		frameLayout.addView(cameraCoverView);

		recordVideoFileTextView.setText("");
		// Bringing children to the front in this order leaves fpsTextView topmost, then the
		// recording icon, then the file-name text.
		frameLayout.bringChildToFront(recordVideoFileTextView);
		recordingImageView.setVisibility(View.INVISIBLE);
		frameLayout.bringChildToFront(recordingImageView);
		frameLayout.bringChildToFront(fpsTextView);

		// Switch to ScreenModeCamera
		onWillSwitchDisplayMode(DisplayMode.DISPLAYMODE_CAMERA);

		// One tick of the loop; it reposts itself at the end, so it keeps running every 200 ms
		// after the first tick at 50 ms.
		Runnable r = new Runnable()
		{
			Boolean bFirstRunDone = false;

			public void run()
			{
				// track connection state changes and notify the subclass
				boolean currentIsConnected = cameraView.isConnected();
				if (previousDisplayMode == DisplayMode.DISPLAYMODE_UNKNOWN)
				{
					onWillSwitchDisplayMode(DisplayMode.DISPLAYMODE_LOADING);
					previousDisplayMode = DisplayMode.DISPLAYMODE_LOADING;
				}

				// Connect and disconnect callbacks fire only on a change from the previous tick,
				// not on every tick.
				if (!currentIsConnected)
				{
					if (previousIsConnected)
					{
						onDisConnectedDevice();
						if (cameraView.isNormalPlayBack)
						{
							Log.i("bird", "not lost connection is PlayBack lost connection");
						} else
						{
							Log.i("bird", "connection lost really!");
						}
					}
				} else
				{
					if (!previousIsConnected)
					{
						onConnectedDevice(DisplayMode.DISPLAYMODE_CAMERA);
						if (cameraView.isNormalPlayBack)
						{
							// A reconnect clears the view's isNormalPlayBack flag, so it only
							// marks the disconnect that came before it.
							cameraView.isNormalPlayBack = false;
							Log.i("bird", "is playback back online");
						} else
						{
							Log.i("bird", "is realy connection back online");
						}
					}
					// refresh light status on every tick while connected
					onUpdateLightStatus(cameraView.isLightOn());
					// Snapshot requests from the device are only checked while connected.
					if (cameraView.shouldDoSnapshot())
					{
						onShouldDoSnapshotFromRemote();
					}
				}
				previousIsConnected = currentIsConnected;

				boolean currentIsPlayingRecordVideoFile = isPlayingRecordVideoFile();
				// In offline playback, onStopPlayingRecordedFile also fires on every tick while
				// ELCamActivity.isPlayingNow is false; otherwise it only fires on the tick where
				// playback ends.
				if (cameraView.isOffLinePlayBack)
				{
					if (!ELCamActivity.isPlayingNow || (!currentIsPlayingRecordVideoFile && previousIsPlayingRecordVideoFile))
					{
						onStopPlayingRecordedFile();
					}
				} else
				{
					if (!currentIsPlayingRecordVideoFile && previousIsPlayingRecordVideoFile)
					{
						onStopPlayingRecordedFile();
					}
				}

				previousIsPlayingRecordVideoFile = currentIsPlayingRecordVideoFile;

				// The file name is cleared by stopPlayingRecordedFile, which stops this text from
				// updating.
				if (currentIsPlayingRecordVideoFile && (currentPlaybackFileName != null))
				{
					long currentTime = System.currentTimeMillis();
					long secondsPlayed = (currentTime - startTimeOfRecordingOrPlayback) / 1000;
					// Elapsed seconds become hh:mm:ss, e.g. 3725 s gives 01:02:05.
					String playedTimeString = String.format("%02d:%02d:%02d", secondsPlayed / 3600, (secondsPlayed % 3600) / 60, (secondsPlayed % 60));
					recordVideoFileTextView.setText(playedTimeString + " " + currentPlaybackFileName);
				}

				// show elapsed recording time
				if (isRecording() && (startTimeOfRecordingOrPlayback != 0))
				{
					// A start time of 0 means stopRecord has run; if both recording and playback
					// are active, this text overwrites the playback text.
					long currentTime = System.currentTimeMillis();
					long secondsPlayed = (currentTime - startTimeOfRecordingOrPlayback) / 1000;
					String playedTimeString = String.format("%02d:%02d:%02d", secondsPlayed / 3600, (secondsPlayed % 3600) / 60, (secondsPlayed % 60));
					recordVideoFileTextView.setText(playedTimeString);
				}

				fpsTextView.setText("");

				bFirstRunDone = true;
				cameraView.postDelayed(this, Constants.CommunicationInterval);
			}
		};
		cameraView.postDelayed(r, 50);
	}

	protected boolean isAudioAvailalbe()
	{
		return (cameraView.isAudioDataAvailable());
	}

	protected byte[] getAudioData()
	{
		return (cameraView.getAudioData());
	}

	private void parsePayloadAsEBikeInfo(byte[] payload, EPayloadInfo theEBikeInfo)
	{
		return;
	}

	/**
	 * Combines two bytes big-endian; masking b2 keeps its sign bits from filling the high byte, so
	 * 0x01, 0xFF gives 511.
	 */
	private static short twoBytesToShort(byte b1, byte b2)
	{
		return (short) ((b1 << 8) | (b2 & 0xff));
	}

	private static long fourBytesToLong(byte b1, byte b2, byte b3, byte b4)
	{
		int temp0 = b1 & 0xff;
		int temp1 = b2 & 0xff;
		int temp2 = b3 & 0xff;
		int temp3 = b4 & 0xff;

		// Casting the first byte to long before shifting keeps the result unsigned: FF 00 00 01
		// gives 4278190081, not a negative value.
		return ((long) temp0 << 24) + (temp1 << 16) + (temp2 << 8) + temp3;
	}

	public void onConnectingDevice()
	{

	}

	public void onConnectedDevice(int NewDisplayMode)
	{
		// While ELCamActivity.isConnecting is set, the offline buttons stay where they are;
		// otherwise they move from the offline layout into the display area.
		if (!ELCamActivity.isConnecting)
		{
			// remove offline view and add normal view
			offlineFrameLayout.removeView(offlineButtonLayout);
			frameLayout.addView(offlineButtonLayout);
		}
	}

	public void onDisConnectedDevice()
	{
		if (!ELCamActivity.isConnecting)
		{
			// remove normal view and add offline view
			frameLayout.removeView(offlineButtonLayout);
			offlineFrameLayout.addView(offlineButtonLayout);
		}
	}

	/**
	 * Subclasses that override this still rely on currentDisplayMode being updated here.
	 */
	public void onWillSwitchDisplayMode(int NewDisplayMode)
	{
		currentDisplayMode = NewDisplayMode;
	}

	public void onUpdateEBikeInfo(EPayloadInfo UpdatedInfo)
	{

	}

	public void onUpdateLightStatus(boolean lightIsOn)
	{

	}

	public void onShouldDoSnapshotFromRemote()
	{

	}
	
	public double getTemperature() {
		return cameraView.getTemperature();
	}

	protected boolean isRecording()
	{
		return (cameraView.isRecording());
	}

	/**
	 * Calling this while already recording does nothing, so no second storage check is scheduled.
	 */
	protected void startRecord()
	{
		if (cameraView.isRecording() == false)
		{
			cameraView.startRecord();
			recordingImageView.setVisibility(View.VISIBLE);

			// If the free space of external storage is less than
			// Constants.MinimumFreeSpace,stop recording.
			Runnable r = new Runnable()
			{
				public void run()
				{
					if (cameraView.isRecording())
					{
						// The check stops rescheduling itself once recording has ended by any
						// path.
						if (getExternalStorageFreeSpace() < Constants.MinimumFreeSpace)
						{
							stopRecord();

							// 536870912 bytes divided by 1048576 gives 512 for the message.
							long minimumSpaceInMB = (long) (Constants.MinimumFreeSpace / (1024 * 1024));
							AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
							builder.setMessage("Recording is stopped due to free space of external storage is less than " + String.valueOf(minimumSpaceInMB)
									+ "MB,please clean for more space before video record.");
							builder.setNeutralButton("OK", null);
							AlertDialog alert = builder.create();
							alert.show();
						} else
						{
							cameraView.postDelayed(this, 1000 * 5);
						}
					}
				}
			};
			cameraView.postDelayed(r, 1000 * 5); // set an interval of 5
													// seconds
			startTimeOfRecordingOrPlayback = System.currentTimeMillis();
		}
	}

	protected void stopRecord()
	{
		if (cameraView.isRecording() == true)
		{
			cameraView.stopRecord();
			recordingImageView.setVisibility(View.INVISIBLE);
			ImageButton myButton = (ImageButton) findViewById(R.id.recordButton);
			myButton.setImageResource(R.drawable.record_2);
			recordVideoFileTextView.setText("");

			// Resetting to 0 is what makes the polling loop stop showing recording time.
			startTimeOfRecordingOrPlayback = 0;
		}
	}

	protected boolean isPlayingRecordVideoFile()
	{
		return (cameraView.isPlayingRecordVideoFile());
	}

	protected void startPlayingRecordedFile(String targetFilePathName)
	{
		// The file name and start time change only when no playback is running.
		if (cameraView.isPlayingRecordVideoFile() == false)
		{
			cameraView.startPlayingRecordedFile(targetFilePathName);

			// extract filename and show it with the elapsed time
			String[] stringCompomentArray = targetFilePathName.split("/");
			// Keeps the text after the last slash, so "/sdcard/v/a.mp4" gives "a.mp4"; a path
			// without a slash is used whole.
			currentPlaybackFileName = stringCompomentArray[stringCompomentArray.length - 1];
			recordVideoFileTextView.setText("00:00:00 " + currentPlaybackFileName);
			startTimeOfRecordingOrPlayback = System.currentTimeMillis();
		}
	}

	protected void stopPlayingRecordedFile()
	{
		if (cameraView.isPlayingRecordVideoFile() == true)
		{
			cameraView.stopPlayingRecordedFile();
			currentPlaybackFileName = null;
		}
	}

	/**
	 * Called by the polling loop when playback ends, so the text is cleared even when playback
	 * stops on its own.
	 */
	public void onStopPlayingRecordedFile()
	{
		recordVideoFileTextView.setText("");
	}

	protected double getExternalStorageFreeSpace()
	{
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		double free_memory = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
		Log.i("ELCamActivity", "Free Space:" + String.valueOf(free_memory / 1024. / 1024.) + "MB");
		return free_memory;
	}
}
