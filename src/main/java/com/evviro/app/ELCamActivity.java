/*
 * Runs the main screen of a Wi-Fi camera client. It sends HTTP commands built on COMMAND_ELCAM,
 * reacts to the base class's connection and request callbacks, and switches the view flipper
 * between camera, loading and map pages. On resume it asks the camera for its encoder profiles;
 * that reply picks a profile and frame rate for cameraView and then asks for the Wi-Fi settings,
 * so the two replies come back in that order. Flags such as isFromResetToDefault,
 * isFromChangeWifiNameOrPassword, isFromSetFrameRate and bQuerySSIDOnly are set before a request
 * so that later callbacks know why a reply or a disconnect happened. Background threads play
 * camera audio through an AudioTrack and send microphone audio to the camera over a raw socket,
 * while recordings, snapshots and song lists live on external storage.
 */
package com.evviro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * cameraView, frameLayout, buttonLayout, startHttpGet, startHttpPostFile and the connection
 * callbacks are not declared here, so they come from BaseActivity; the overrides below add this
 * screen's behaviour on top of it.
 */
public class ELCamActivity extends BaseActivity {
		
	/**
	 * Folder name under the external storage root that queryRecordedVideoList scans for
	 * recordings; the folder is created there if it is missing.
	 */
	public static String 			RecordVideoFolderName = "RecordVideo";
	private ViewFlipper 			mViewFlipper;
	private int						timerTickCount = 0;
	private int						chargingCallCount = 0;
	/**
	 * Passing true makes the Timer thread a daemon, so it does not keep the process alive;
	 * onCreate schedules timerTask on it.
	 */
	Timer 							timer = new Timer(true);
	private ImageView turboImage;
	private ImageView turboImage_2;
	private Handler handler = new Handler();
	private Boolean current_Turbo = false;
	/**
	 * Filled only from the DvrEncChannelParam reply and kept index-aligned with
	 * imageProfileFPSArray, so entry i of one belongs with entry i of the other.
	 */
	private ArrayList<Integer>			availableImageProfileArray = new ArrayList<Integer>();
								// 0 = MPEG4 QVGA, 1 = MPEG4 VGA, 2 = H264 QVGA, 3 = H264 VGA
	private ArrayList<Integer>			imageProfileFPSArray = new ArrayList<Integer>();
	/**
	 * Stays -1 until the first profile reply, or a stored preference, gives it a profile code.
	 */
	private int							currentImageProfile = -1;
	/**
	 * Read when the Wi-Fi list reply arrives: true means only the camera-name label is updated,
	 * false means the edit dialog opens.
	 */
	private boolean						bQuerySSIDOnly = false;
	/**
	 * Set true by the profile reply and the reset reply, and set false only by a disconnect report
	 * in didFailWithGetRequest; recordButtonOnClick and onStopPlayingRecordedFile branch on it.
	 */
	public static boolean				isConnecting;
	public static boolean				isPlayingNow;
	/**
	 * Flag for the talk feature, not for video recording. It is volatile because talkProcess reads
	 * it on its own thread after every microphone read, and the UI thread clears it to stop the
	 * stream.
	 */
	private volatile boolean			isRecording = false;
	/**
	 * Changed only in onUpdateLightStatus from the camera's reported state; lightButtonOnClick
	 * reads it to choose which command to send.
	 */
	private boolean						lastLightIsOn = false;
	
	/**
	 * Toggled by audioButtonOnClick; the delayed retry in tryToPlayAudioWithDurationTime checks it
	 * so a retry stops once audio is switched off.
	 */
	boolean shouldPlayAudio =true;
	/**
	 * Loop condition of the mSamples thread. It starts true, so nothing plays until
	 * RunAudioThreads clears it.
	 */
	boolean mStopAudioThreads = true;
	boolean bShowVideo = true;
	/**
	 * Microphone volume parsed from the camera reply and shown on a seek bar whose maximum is 10;
	 * currentSpeakerVolum plays the same role for the speaker.
	 */
	private int currentVolum =0;
	private int currentSpeakerVolum=0;
	private SeekBar	volumSeekBar = null;
	private SeekBar speakerVolumSeekBar = null;
	private Boolean isSpeakerSet = false;
	
	/**
	 * Camera host, read from the system property elcam.ip with a fixed fallback. It is used both
	 * in the HTTP base URL and in the raw socket that talkProcess opens.
	 */
	public static final String IPString = System.getProperty("elcam.ip", "192.168.30.1");
	
	/**
	 * Each command sets the same rate on Sub0, Sub1 and Sub2. didFailWithGetRequest follows such
	 * an update with COMMAND_COMFIRM, which restarts the codec.
	 */
	private static final String COMMAND_FPS15 = "param.cgi?action=update&Sub1.Enc.FrameRate=15&Sub0.Enc.FrameRate=15&Sub2.Enc.FrameRate=15";
	private static final String COMMAND_FPS25 = "param.cgi?action=update&Sub1.Enc.FrameRate=25&Sub0.Enc.FrameRate=25&Sub2.Enc.FrameRate=25";
	private static final String COMMAND_COMFIRM = "ioctl.cgi?action=restart_codec";

	/**
	 * Base URL ending in a slash; every command string is appended straight after it.
	 */
	private static final String COMMAND_ELCAM = "http://" + IPString + "/";
    /**
     * Static pair filled by frameRateOptionDialog: index 0 is the profile code and index 1 the
     * chosen rate, 15 or 25. It is read when the restart_codec request comes back.
     */
    private static ArrayList<Integer> currentFrameRatePair = new ArrayList<Integer>();   	
	private int BatLevel;
	View blackView;
	int currentBatteryIndexID;
	int currentBikeIndexID;
	int currentEnergyIndexID;
	int currentModeIndexID;
	int currentShiftIndexID;
	private String currentSSID;
	private String currentWPAPSK;
	/**
	 * Set by onDisConnectedDevice and cleared by onConnectedDevice. The settings, playback, video,
	 * snapshot and record handlers do nothing while it is true.
	 */
	boolean deviceLostConnect;
	/**
	 * This flag and isFromVideoSetting are set before a camera change that drops the link;
	 * onDisConnectedDevice consumes the first one it finds and then shows no warning.
	 */
	boolean isFromSetFrameRate;
	boolean isFromVideoSetting;
	boolean isFromPlayback;
	/**
	 * Set after a reset request, a video-profile OK or a Wi-Fi change; on a disconnect report,
	 * didFailWithGetRequest clears it instead of adding the offline buttons.
	 */
	boolean isResetToDefault;
	Thread mStreamThread;
	/**
	 * The centred "Connecting" overlay. At most one is kept: it is removed before a new one is
	 * added and whenever the device connects.
	 */
	TextView tv_Connecting;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// First tick after 1500 ms, then one every 1500 ms, for as long as the process lives.
		timer.schedule(new timerTask(), 1500, 1500);
		
		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipperMain);
		// Child 1 is the loading page, the same index that onWillSwitchDisplayMode uses for
		// DISPLAYMODE_LOADING.
		mViewFlipper.setDisplayedChild(1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		FrameLayout frameLayout = (FrameLayout) this.getWindow().getDecorView().findViewById(R.id.frameLayoutDisplayArea);
		// Runs on the UI thread 50 ms later. bQuerySSIDOnly is set before the profile query
		// because the profile reply ends by issuing the Wi-Fi query, and that reply should then
		// only fill the camera-name label.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				prepareVideoGLSurfaceView();
				bQuerySSIDOnly = true;
				queryImageSourceProfileFromCamera();
			}
		};
		frameLayout.postDelayed(r, 50);
		Runnable startAudioPlaybackRunnable = new Runnable() {
			@Override
			public void run() {
		        RunAudioThreads();
			}
		};
		// Audio playback starts one second after each resume, whatever the state of the profile
		// query; each call to RunAudioThreads starts a new playback thread.
		handler.postDelayed(startAudioPlaybackRunnable, 1000);
	}
	
	/**
	 * About box showing the app name and a fixed release string.
	 */
	private void openOptionsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage("Release Date: 20130111-1");
		builder.setNeutralButton("OK", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Confirmation for a factory Wi-Fi reset. On Yes, isFromResetToDefault is set before the
	 * default request so that its reply in didFinishWithGetRequest reconfigures the phone, and the
	 * disconnect that follows shows the reset message.
	 */
	private void openAlertResetDialog() {
		 AlertDialog.Builder dialog = new AlertDialog.Builder(ELCamActivity.this);
		 dialog.setTitle("Warning");
		 dialog.setMessage("Will reset to factory default,continue?");
		 dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

			   public void onClick(DialogInterface dialog, int id) {
			    isFromResetToDefault = true;
			    startHttpGet(COMMAND_ELCAM + "param.cgi?action=default&group=Root.Network.Interface1.WiFi", false, null, null, null, null);
			    dialog.cancel();
			   }
			   });
			   dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {

			   public void onClick(DialogInterface dialog, int id) {
				   dialog.cancel();
			   }
		});
		dialog.show();
	}
	@Override
	public boolean onKeyDown(final int _iKeyCode, KeyEvent _evnt) {

		// Handles only the first press of Back or Home; held-key repeats have a repeat count above
		// 0 and go to the superclass.
		if (
			(((_iKeyCode == KeyEvent.KEYCODE_BACK) && (_evnt.getRepeatCount() == 0))) 
				|| (((_iKeyCode == KeyEvent.KEYCODE_HOME) && (_evnt.getRepeatCount() == 0)))) {
			// Be sure that we stop recording if the user exits the app
			if (isRecording()) {
				// recordButtonOnClick toggles, so calling it while recording stops and finalises
				// the recording before the process exits.
				recordButtonOnClick(null);
				try{
		        	// Give the recording time to stop before exiting.
		        	Thread.sleep(100);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
			// The whole process is ended, not just this activity; the finish call after it only
			// matters if exit returns.
			System.exit(0);
			finish();
			
			return true;
		}
		return super.onKeyDown(_iKeyCode, _evnt);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if (isRecording()) {
			recordButtonOnClick(null);
			try{
		    	// Give the recording time to stop before exiting.
		    	Thread.sleep(100);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		System.exit(0);
		finish();
	}
	@Override
    public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows both turbo images and starts the 500 ms blink chain; turboStopShining hides them and
	 * removes every pending post of turboBlinkRunnable.
	 */
	public void turboShining(){
		turboImage.setVisibility(View.VISIBLE);				
		turboImage_2.setVisibility(View.VISIBLE);				
		handler.postDelayed(turboBlinkRunnable, 500);
	}
	public void turboStopShining(){
		turboImage.setVisibility(View.INVISIBLE);				
		turboImage_2.setVisibility(View.INVISIBLE);				
		handler.removeCallbacks(turboBlinkRunnable);
	}

	/**
	 * run executes on the Timer thread, so the temperature label is updated through runOnUiThread;
	 * views must be touched only on the main thread.
	 */
	public class timerTask extends TimerTask{
		@Override
		public void run() {
			timerTickCount++;
			ELCamActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					TextView tempurtureText = (TextView)findViewById(R.id.tempetureText);
					tempurtureText.setText(String.valueOf(getTemperature()));
				}
			});
		}
	}
	/**
	 * Switches both images together, based only on the first image's visibility, then re-posts
	 * itself every 500 ms until turboStopShining removes it.
	 */
	private Runnable turboBlinkRunnable = new Runnable(){
		public void run(){
			if (turboImage.getVisibility() == View.INVISIBLE) {
				turboImage.setVisibility(View.VISIBLE);
				turboImage_2.setVisibility(View.VISIBLE);
			}else if (turboImage.getVisibility() == View.VISIBLE){
				turboImage.setVisibility(View.INVISIBLE);
				turboImage_2.setVisibility(View.INVISIBLE);
			}
			handler.postDelayed(this, 500);
		}
	};
		
	public void OkMethod(View v){
		
	}

	/**
	 * Settings menu, available only while connected. Each button sets the flags its follow-up
	 * needs, then dismisses the menu before opening the next dialog or sending a request.
	 */
	public void settingButtonOnClick(View v){
		if (!deviceLostConnect)
		{
			LayoutInflater inflater = (LayoutInflater) 
									this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.settings_dialog, (ViewGroup) 
								                      findViewById(R.id.layout_root));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			final AlertDialog alertDialog = builder.create();

			DialogInterface.OnClickListener CloseClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			
			alertDialog.setButton("Close", CloseClick); 
			
			Button wifiSettingBtn = (Button)layout.findViewById(R.id.buttonWifiSetting);
			Button videoSettingBtn = (Button)layout.findViewById(R.id.buttonVideoSetting);
			Button AboutBtn = (Button)layout.findViewById(R.id.buttonAbout);
			Button resetBtn = (Button)layout.findViewById(R.id.buttonReset);
			Button frameRate = (Button)layout.findViewById(R.id.buttonFrameRate);
			View.OnClickListener ClickWifiSetting = new View.OnClickListener() {  
				public void onClick(View v) { 
		        	// False makes the coming Wi-Fi list reply open the edit dialog instead of just
		        	// updating the label.
		        	bQuerySSIDOnly = false;
					queryWifiSettingsFromCamera();
					alertDialog.dismiss();
		         }
			 };
			View.OnClickListener ClickVideoSetting = new View.OnClickListener() {  
				public void onClick(View v) { 
					// Set before the profile dialog so that a disconnect caused by switching
					// profile passes without a warning.
					isFromVideoSetting = true;
					alertDialog.dismiss();
					launchVideoSettingDialog();
		         }
			 };
			 View.OnClickListener ClickAbout = new View.OnClickListener() {  
					public void onClick(View v) { 
						openOptionsDialog();
						alertDialog.dismiss();
			         }
			 };
			 View.OnClickListener ClickReset = new View.OnClickListener() {  
					public void onClick(View v) { 
						// Set as soon as the confirmation opens, whether or not the user then
						// picks Yes.
						isResetToDefault = true;
						openAlertResetDialog();
						alertDialog.dismiss();
			         }
			 };
			 View.OnClickListener frameRateListner = new View.OnClickListener() {
				 public void onClick(View v) { 
					 // Marks the coming codec restart so that the disconnect it may cause is not
					 // reported to the user.
					 isFromSetFrameRate = true;
					 alertDialog.dismiss();
					 frameRateOptionDialog();
					 
				 }
			 };
			 wifiSettingBtn.setOnClickListener(ClickWifiSetting);
			 videoSettingBtn.setOnClickListener(ClickVideoSetting);
			 AboutBtn.setOnClickListener(ClickAbout);
			 resetBtn.setOnClickListener(ClickReset);
			 frameRate.setOnClickListener(frameRateListner);
			 alertDialog.setTitle("");
			 alertDialog.show();
		}
	}
	
	/**
	 * allSong, fullsongpath and allBytes grow together, so index i in each describes the same
	 * file; allArtist is filled only on the media-store path.
	 */
	ArrayList<String> fullsongpath = new ArrayList<String>();
	ArrayList<String> allSong = new ArrayList<String>();
	ArrayList<String> allArtist = new ArrayList<String>();
	ArrayList<String> allBytes = new ArrayList<String>();
	
	/**
	 * Index-aligned with the list returned by queryRecordedVideoList, so a list position or a
	 * delete-button tag maps straight to a file path.
	 */
	ArrayList<String> fullVideoPathArray = new ArrayList<String>();
	/**
	 * The open recording-list dialog, kept so that deleting a file can close it; set to null when
	 * the dialog is closed.
	 */
	AlertDialog					currentVideoFileListDialog = null;
	boolean isFromResetToDefault = false;
	boolean isFromChangeWifiNameOrPassword = false;
	
	/**
	 * Fills the song lists from the media store, keeping rows whose IS_MUSIC is not 0. If that
	 * gives no songs, it lists every file in the public Music directory instead. Both paths append
	 * without clearing, so callers clear the lists first.
	 */
	public void getAllSongs() {
		Uri allsongsuri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    	String selection = android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0";
    	Cursor cursor = managedQuery(allsongsuri, null, selection, null, null);
		
    	if (cursor != null) {
    		if (cursor.moveToFirst()) {
				do {
					String song_name = cursor
							.getString(cursor
									.getColumnIndex(android.provider.MediaStore.Audio.Media.DISPLAY_NAME));
					allSong.add(song_name);
					String fullpath = cursor
							.getString(cursor
									.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
					fullsongpath.add(fullpath);
					
					File file = new File(fullpath);
					/** Get file length */
					long length = file.length();
					allBytes.add(String.valueOf(length) +" bytes");
					String artist_name = cursor
							.getString(cursor
									.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
					allArtist.add(artist_name);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// Fallback that includes every entry in the directory, whatever its type; listFiles
		// returns null when the folder is missing, which the loop condition guards against.
		if (allSong.size() == 0)
		{
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
			File[] list = path.listFiles();
			for( int i=0; list != null && i< list.length; i++)
			{    
				String songName = list[i].getName();
				String songFullPath = list[i].getPath();
				allSong.add(songName);
				fullsongpath.add(songFullPath);
				File file = new File(songFullPath);
				long length = file.length();
				allBytes.add(String.valueOf(length) +" bytes");
			}    
		}

	}
	public void uploadMP3ButtonOnClick(View v) {
		// Cleared first because getAllSongs only appends; without this, reopening the dialog would
		// duplicate rows and shift the index-to-path mapping.
		allSong.clear();
		allBytes.clear();
		fullsongpath.clear();
		LayoutInflater inflater = (LayoutInflater) 
				this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.choosemp3dialog, (ViewGroup) 
						      findViewById(R.id.mp3ChooseLayout));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String,String>>();
		ListView mp3List = (ListView)layout.findViewById(R.id.mp3List);

		getAllSongs();
			// mList is built in the same order as fullsongpath, so the clicked row i uploads
			// fullsongpath.get(i).
			for (int i=0; i<allSong.size(); i++)
			{
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("Track", allSong.get(i));
				item.put("Bytes", allBytes.get(i));
				mList.add(item);
			}
			SimpleAdapter sAdapter = new SimpleAdapter(this, mList, R.layout.mp3cell,
					new String[] { "Track", "Bytes" }, new int[] { R.id.songTextView,
							R.id.mp3ByteCell });
			mp3List.setAdapter( sAdapter);
			sAdapter.notifyDataSetChanged();
			mp3List.setTextFilterEnabled(true);
			mp3List.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
					// Uploads the chosen file to the camera's audio.upload endpoint as mp3, then
					// closes the chooser.
					startHttpPostFile(COMMAND_ELCAM + "audio.upload?format=mp3", false, 
									  "Upload MP3", "Uploading", 
									  fullsongpath.get(i), 
									  null, null);
					alertDialog.dismiss();
				}
			});

			DialogInterface.OnClickListener CLOSEClick = new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
				   }
			};

			DialogInterface.OnClickListener StopClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Tells the camera to stop playing the uploaded mp3; the reply needs no
						// handling here.
						startHttpGet(COMMAND_ELCAM + "ioctl.cgi?action=stop_mp3", 
										false, "", "", null, null);
						alertDialog.dismiss();
					}
			};

			alertDialog.setButton("Close", CLOSEClick); 
			alertDialog.setButton2("Stop Playing MP3", StopClick);

			 alertDialog.setTitle("");
			 alertDialog.show();
	}

    /**
     * Returns one Name/Size map for each .avi or .m4v file in the recording folder and rebuilds
     * fullVideoPathArray in the same order.
     */
    public ArrayList<HashMap<String, String>> queryRecordedVideoList() {
    	fullVideoPathArray.clear();
    	ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();
		File targetFolderPath = new File(Environment.getExternalStorageDirectory() + "/" + RecordVideoFolderName);
		// we will create directory if not exist, and this will make a empty array.
		FileUtil.createFolder(Environment.getExternalStorageDirectory() + "/" + RecordVideoFolderName);
		
		File[] list = targetFolderPath.listFiles();
		
		// Names sort in reverse, ignoring case: "B.avi" and "a.avi" come out as B.avi, then a.avi.
		Arrays.sort(list, new Comparator<File>(){
			public int compare(File f1, File f2)
            {
				return  f1.getName().compareToIgnoreCase(f2.getName()) * -1;
            } });

		for( int i=0; i< targetFolderPath.listFiles().length; i++) {    
			String fileName = list[i].getName();
			String videoFullPath = list[i].getPath();
			File file = new File(videoFullPath);
			/** Get file length */
			long length = file.length();
			// The suffix test is case-sensitive, so "clip.AVI" is left out of both lists.
			if (fileName.endsWith(".avi") || fileName.endsWith(".m4v")) {
				// keep the path list aligned with the list shown to the user
				fullVideoPathArray.add(videoFullPath);
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("Name", fileName);
				item.put("Size", String.valueOf(length) +" bytes");
				resultList.add(item);
			}
		}
		return resultList;
    }
	/**
	 * Toggles playback of recordings: it stops the current file if one is playing, otherwise it
	 * opens the list of recordings to pick from.
	 */
	public void playRecordedButtonOnClick(View v) {
		if (!deviceLostConnect)
		{
			// In offline playback the GL view is switched back to continuous rendering before
			// anything else.
			if (cameraView.isOffLinePlayBack)
			{
				cameraView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
				if (isPlayingNow)
					isPlayingNow = false;
			}
			final ImageButton playRecordButton = (ImageButton)findViewById(R.id.playRecordButton);
			if (isPlayingRecordVideoFile()) {
				onStopPlayingRecordedFile();
			} else {
				LayoutInflater inflater = (LayoutInflater) 
						this.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.playrecordeddialog, (ViewGroup) 
								      findViewById(R.id.videoChooseLayout));
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(layout);
				final AlertDialog alertDialog = builder.create();
				
				ArrayList<HashMap<String, String>> mList = queryRecordedVideoList();
				// With no recordings, only a notice is shown and the list dialog is never opened.
				if (mList.size() == 0) {
					new AlertDialog.Builder(this).setMessage(
							"There is no file existing.").setNegativeButton(
							"OK", null).show();
				} else {
					ListView videoList = (ListView) layout.findViewById(R.id.videoList);
					VideoFileListAdapter sAdapter = new VideoFileListAdapter(this, R.layout.videofilecell, mList);
					videoList.setAdapter(sAdapter);
					sAdapter.notifyDataSetChanged();
					videoList.setTextFilterEnabled(true);
							
					videoList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
								// Live recording and playback are not allowed together, so picking
								// a file stops a running recording first.
								if (isRecording()) {
									recordButtonOnClick(null);
						        	Toast.makeText(ELCamActivity.this, 
													"Current Recording is stopped due to start playing record file.", 
													Toast.LENGTH_LONG).show();
								}
								if (cameraView.isOffLinePlayBack)
								{
									cameraView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
									// Removes the black overlay that onStopPlayingRecordedFile
									// adds in offline mode, so the video becomes visible again.
									if (blackView!=null)
									{
										frameLayout.removeView(blackView);
										blackView = null;
										isPlayingNow = true;
										
									}
								}

								// isNormalPlayBack and isFromPlayback tell onDisConnectedDevice
								// that a drop during playback is expected; the file is then chosen
								// through the position-aligned fullVideoPathArray.
								cameraView.isNormalPlayBack = true;
								isFromPlayback = true;
								startPlayingRecordedFile(fullVideoPathArray.get(i));
						        playRecordButton.setImageResource(R.drawable.stop_2);
						        alertDialog.dismiss();
						        Toast.makeText(ELCamActivity.this, "Video Playback starts.", Toast.LENGTH_LONG).show();
							}
					} );
						
					DialogInterface.OnClickListener CLOSEClick = new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
							   // Clears the reference so that a later delete does not try to
							   // cancel a dialog that is already closed.
							   currentVideoFileListDialog = null;
						   }
					};
					alertDialog.setButton("Close", CLOSEClick); 

					alertDialog.setTitle("");
					alertDialog.show();
					// Stored after show so that the adapter's delete button can close this dialog.
					currentVideoFileListDialog = alertDialog;
				}
			}
		}	
	}
    @Override
    public void onConnectingDevice() {
        super.onConnectingDevice();

        // Child 1 is the loading page while a connection is being made.
        mViewFlipper.setDisplayedChild(1);
    }

	@Override
	public void onConnectedDevice(final int NewDisplayMode) {
		super.onConnectedDevice(NewDisplayMode);
		// Shows the camera page and clears the lost-link and Wi-Fi-change flags, so later
		// disconnects are judged afresh.
		mViewFlipper.setDisplayedChild(0);

		deviceLostConnect = false;
		isFromResetToDefault = false;
		isFromChangeWifiNameOrPassword = false;
		if (tv_Connecting != null)
		{
			frameLayout.removeView(tv_Connecting);
			tv_Connecting = null;
		}
	}
	/**
	 * Chooses what to show after the link drops. Outside offline playback it marks the link lost
	 * and stays silent when the drop came from a frame-rate or profile change. Otherwise it shows
	 * the "Connecting" overlay and a message for a reset or Wi-Fi change; for any other drop it
	 * adds the overlay and warns after 5 s if playback has not started meanwhile.
	 */
	@Override 
	public void onDisConnectedDevice()
	{
		super.onDisConnectedDevice();
		if (!cameraView.isOffLinePlayBack) 
		{
			mViewFlipper.setDisplayedChild(0);
			deviceLostConnect = true;

			// Only one cause flag is consumed per disconnect; isFromSetFrameRate is checked before
			// isFromVideoSetting.
			if (isFromSetFrameRate)
			{
				isFromSetFrameRate = false;
			}
			else if(isFromVideoSetting)
			{
				isFromVideoSetting = false;
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ELCamActivity.this);
				String warningString = "cann't connect to camera, please check your wifi settings.";
				// After a reset, the overlay replaces any earlier one and the message asks the
				// user to join the new network.
				if (isFromResetToDefault) {
					warningString = "The WiFi setting has been reseted,"
							+ "please connect your WiFi with new SSID or password";
					
					FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							Gravity.CENTER);
					if (tv_Connecting != null) {
						frameLayout.removeView(tv_Connecting);
						tv_Connecting = null;
					}
					tv_Connecting = new TextView(ELCamActivity.this);
					tv_Connecting.setLayoutParams(p);
					tv_Connecting.setText("Connecting");
					tv_Connecting.setTextSize(24);
					tv_Connecting.setPadding(10, 5, 10, 5);
					tv_Connecting.setBackgroundColor(Color.BLACK);
					tv_Connecting.setTextColor(Color.WHITE);
					frameLayout.addView(tv_Connecting);
				}
				// Checked after the reset case; if both flags are set, this message wins because
				// it is assigned last.
				if (isFromChangeWifiNameOrPassword) {
					warningString = "The WiFi setting data has been changed,"
							+ "please connect your WiFi with new SSID or password";
					
					FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							Gravity.CENTER);
					if (tv_Connecting != null) {
						frameLayout.removeView(tv_Connecting);
						tv_Connecting = null;
					}
					tv_Connecting = new TextView(ELCamActivity.this);
					tv_Connecting.setLayoutParams(p);
					tv_Connecting.setText("Connecting");
					tv_Connecting.setTextSize(24);
					tv_Connecting.setPadding(10, 5, 10, 5);
					tv_Connecting.setBackgroundColor(Color.BLACK);
					tv_Connecting.setTextColor(Color.WHITE);
					frameLayout.addView(tv_Connecting);
				}
					builder.setMessage(warningString);
					builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					// The built dialog is shown only for a reset or a Wi-Fi change; other drops
					// get the delayed warning below instead.
					if (isFromChangeWifiNameOrPassword || isFromResetToDefault) {
						builder.show();
					}
					// Skipped during normal playback. A drop right after playback started only
					// consumes isFromPlayback, with no overlay and no warning.
					if (!cameraView.isNormalPlayBack) {
						if (isFromPlayback) {
							isFromPlayback = false;
						} else {
							if (!isFromResetToDefault
									&& !isFromChangeWifiNameOrPassword) {
								FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT,
										LayoutParams.WRAP_CONTENT, Gravity.CENTER);
								tv_Connecting = new TextView(ELCamActivity.this);
								tv_Connecting.setLayoutParams(p);
								tv_Connecting.setText("Connecting");
								tv_Connecting.setTextSize(24);
								tv_Connecting.setPadding(10, 5, 10, 5);
								tv_Connecting.setBackgroundColor(Color.BLACK);
								tv_Connecting.setTextColor(Color.WHITE);
								frameLayout.addView(tv_Connecting);
							}
							Handler mHandler = new Handler();
							// After 5000 ms the state is checked again, so a drop followed by a
							// quick start of playback shows no warning.
							mHandler.postDelayed(new Runnable() {
								public void run() {
									if (!cameraView.isNormalPlayBack) {
										AlertDialog.Builder builder = new AlertDialog.Builder(
												ELCamActivity.this);
										String warningString = "cann't connect to camera, please check your wifi settings.";
										builder.setMessage(warningString);
										builder.setNeutralButton(
												"OK",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												});
										if (!isFromResetToDefault
												&& !isFromChangeWifiNameOrPassword) {
											builder.show();
										}
									}
								}
							}, 5000);
						}
					}
			}
		}
		else //playback mode
		{
			// In offline playback the loading page is shown.
			mViewFlipper.setDisplayedChild(1);
		}
	}
    @Override
    public void onWillSwitchDisplayMode(final int NewDisplayMode) {
        super.onWillSwitchDisplayMode(NewDisplayMode);

        // Display modes map to flipper children: loading to 1, camera to 0 and map to 3.
        if (NewDisplayMode == DisplayMode.DISPLAYMODE_LOADING) {
        	mViewFlipper.setDisplayedChild(1);
        }
        else if (NewDisplayMode == DisplayMode.DISPLAYMODE_CAMERA) {
        	mViewFlipper.setDisplayedChild(0);
        }
        else if (NewDisplayMode == DisplayMode.DISPLAYMODE_GMAP) {
        	mViewFlipper.setDisplayedChild(3);
        }
    }
    
    @Override
    public void onUpdateLightStatus(final boolean lightIsOn) {
    	// Acts only on a real change, so repeated status reports with the same value do not reset
    	// the button image.
    	if (lastLightIsOn != lightIsOn) {
    		lastLightIsOn = lightIsOn;
    		final ImageButton lightButton = (ImageButton)findViewById(R.id.lightButton);
        	// The image shows the opposite of the current state: with the light on, the button
        	// shows light_off.
        	if (lastLightIsOn) {
        		lightButton.setImageResource(R.drawable.light_off);
        	}
        	else {
        		lightButton.setImageResource(R.drawable.light_on);
        	}
    	}
    }
    @Override
    public void onShouldDoSnapshotFromRemote() {
        // A remote snapshot request passes a null view, so snapshotButtonOnClick skips disabling
        // and re-enabling a button.
        snapshotButtonOnClick(null);
    }
    
    @Override
    public void onUpdateEBikeInfo(final EPayloadInfo UpdatedInfo) {
    	super.onUpdateEBikeInfo(UpdatedInfo);
    }

	void changeBatImage(int BatType, Boolean isChargeing)
	{
		if (isChargeing)
		{
			chargingCallCount++;
			if (chargingCallCount%2==1) {
			switch (BatType) {
			case 0:
				BatType++;
				break;
			default:
				BatType--;
				break;
			}
			}
		}

	}
	/**
	 * The reply is handled in didFinishWithGetRequest, where bQuerySSIDOnly decides between
	 * updating the label and opening the edit dialog.
	 */
	private void queryWifiSettingsFromCamera() {
		startHttpGet(COMMAND_ELCAM +"param.cgi?action=list&group=Root.Network.Interface1.WiFi", 
					true, "Connecting...", "Please wait...", null, null);
	}
	/**
	 * Its reply drives the profile selection in didFinishWithGetRequest and then issues the Wi-Fi
	 * query.
	 */
	private void queryImageSourceProfileFromCamera() {
		startHttpGet(COMMAND_ELCAM + "param.cgi?action=list&group=DvrEncChannelParam", 
					 true, "Connecting...", "Please wait...", null, null);
	}
	@Override
	public void didFinishWithGetRequest(final String requestString, final String resultString) {

		if (requestString != null && resultString != null) {
			if (requestString.contains("action=default&group=Root.Network.Interface1.WiFi")) {
				// Parses the defaults the camera reports after a reset and points the phone's
				// Wi-Fi at that network.
				String[] itemsStringArray = resultString.split("\n");
				ArrayList<String> itemsArrayList = new ArrayList<String>();
				for (int i=0; i<itemsStringArray.length; i++) {
					itemsArrayList.add(itemsStringArray[i]);
				}
				String defaultWifiName = getItemValueWith("Root.Network.Interface1.WiFi.SSID", itemsArrayList);
				String defaultWifiPassword = getItemValueWith("Root.Network.Interface1.WiFi.WPAPSK", itemsArrayList);
				// currentWPAPSK is passed as the old password and is used only when the default
				// password comes back null.
				updateCurrentWifiConfiguration(defaultWifiName, defaultWifiPassword, currentWPAPSK);
				isConnecting = true;
			} else if (requestString.contains("action=list") && requestString.contains("AudioVolume") && requestString.contains(".Mic")){
				String targetString = resultString.replaceAll("\n", "");
				// For the reply "Root.AudioVolume.Mic=7\n", newlines are dropped, the text is
				// split on "=", and element 1, "7", becomes 7.
				currentVolum = Integer.valueOf(targetString.split("=")[1]);
				
				// The dialog is opened before the value is applied, because
				// launchMicroPhoneVolumeDialog sets volumSeekBar, which the next line needs.
				launchMicroPhoneVolumeDialog();
				if (volumSeekBar != null)
					volumSeekBar.setProgress(currentVolum);
			} else if(requestString.contains("action=list") && requestString.contains("AudioVolume")&& requestString.contains(".Spk")){
				String targetString = resultString.replaceAll("\n", "");
				currentSpeakerVolum = Integer.valueOf(targetString.split("=")[1]);				
				
				// Same flow as the microphone branch, applied to the speaker seek bar.
				launchSpeakerVolumeDialog();
				if (speakerVolumSeekBar != null)
					speakerVolumSeekBar.setProgress(currentSpeakerVolum);
			} else {
				if (requestString.contains("action=list&group=Root.Network.Interface1.WiFi")) {
					String[] itemsStringArray = resultString.split("\n");
					
					// Reset before scanning so that a missing key stays null and can be detected
					// below.
					currentSSID = null;
					currentWPAPSK = null;

					// Keeps the first SSID and the first WPAPSK line and stops once both are
					// found; "Root.Network.Interface1.WiFi.SSID=MyCam" yields "MyCam".
					for (String tmpString: itemsStringArray) {
						if (tmpString.startsWith("Root.Network.Interface1.WiFi.SSID=") && currentSSID == null)
							currentSSID = tmpString.replace("Root.Network.Interface1.WiFi.SSID=", "");
						if (tmpString.startsWith("Root.Network.Interface1.WiFi.WPAPSK=") && currentWPAPSK == null)
							currentWPAPSK = tmpString.replace("Root.Network.Interface1.WiFi.WPAPSK=", "");
						if (currentSSID != null && currentWPAPSK != null)
							break;
					}
					
					if (bQuerySSIDOnly) {
						if (currentSSID != null) {
							TextView wifiName = (TextView)findViewById(R.id.textViewCameraName);
							wifiName.setText(currentSSID);
						}
					} else {
						// The edit dialog needs both values, because it checks the typed current
						// password against currentWPAPSK.
						if (currentSSID != null && currentWPAPSK != null) {
							launchWifiSettingDialog();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(ELCamActivity.this);
							builder.setMessage("Can't query settings from Camera.");
							builder.setNeutralButton("OK", null);
							builder.show();
						}
					}
				}
				
				// Profile reply: it rebuilds both profile arrays, picks a profile and frame rate
				// for cameraView, and then queries the Wi-Fi settings.
				if (requestString.contains("action=list&group=DvrEncChannelParam")) {
					// set button on screen  who will be called  whenever wifi reconnected
					frameLayout.addView(buttonLayout);
					isConnecting = true;

					// Both arrays are cleared together so that they stay index-aligned for this
					// reply.
					availableImageProfileArray.clear();
					imageProfileFPSArray.clear();
					
					String[] allItemsStringArray = resultString.split("\n");
					ArrayList<String> currentProfileItemsArray = new ArrayList<String>();

					// Checks the channels Sub0 to Sub5, collecting the reply lines of each channel
					// by prefix before testing its keys.
					for (int i=0; i<6; i++) {
						currentProfileItemsArray.clear();
						String targetProfilePrefix = "DvrEncChannelParam.Sub" + String.valueOf(i);
						for (String tmpString: allItemsStringArray) {
							if (tmpString.startsWith(targetProfilePrefix)) {
								currentProfileItemsArray.add(tmpString);
							}
						}
						// A channel counts only if it is enabled; an unknown EncType, or a width
						// other than 640 or 320, skips it through continue.
						if (isItemMatchedWith(targetProfilePrefix + ".Enabled", "DVR_ENC_EBST_ENABLE", currentProfileItemsArray)) {
							boolean bIsH264Mode;
							if (isItemMatchedWith(targetProfilePrefix + ".EncType", "ENC_TYPE_H264", currentProfileItemsArray)) {
								bIsH264Mode = true;
							} else if (isItemMatchedWith(targetProfilePrefix + ".EncType", "ENC_TYPE_MPEG", currentProfileItemsArray)) {
								bIsH264Mode = false;
							} else {
								continue;
							}
							boolean bIsVGAMode;
							if (isItemMatchedWith(targetProfilePrefix + ".Dim.Width", "640", currentProfileItemsArray)) {
								bIsVGAMode = true;
							} else if (isItemMatchedWith(targetProfilePrefix + ".Dim.Width", "320", currentProfileItemsArray)) {
								bIsVGAMode = false;
							} else {
								continue;
							}
							
							String fpsString = getItemValueWith(targetProfilePrefix + ".Enc.FrameRate", currentProfileItemsArray);
							
							// only MPEG4 profiles are offered
							if (!bIsH264Mode) {
								// For example, an enabled MPEG channel of width 320 with
								// "Enc.FrameRate=25" adds profile 0 with 25 fps; without a
								// FrameRate line it adds 15 fps. H264 channels add nothing, so
								// only the codes 0 and 1 ever appear.
								if (!bIsVGAMode) {
									availableImageProfileArray.add(0);
								} else {
									availableImageProfileArray.add(1);
								}
								if (fpsString != null) {
									imageProfileFPSArray.add(Integer.valueOf(fpsString));
								} else {
									imageProfileFPSArray.add(15);
								}
							}
						}
					}
					
					// A stored profile wins over the automatic choice; the automatic choice is
					// saved, so later launches reuse it.
					String profileSettingsInPreference = getPreferenceString("currentImageProfile");
					if (profileSettingsInPreference == null || profileSettingsInPreference.length() == 0) {
						// choose a default profile : Order : MPEG4 QVGA, H264 QVGA, MPEG4 VGA, H264 VGA
						if (availableImageProfileArray.size() > 0) {
							// Since the list can only hold 0 and 1, this picks 0 when a QVGA MPEG
							// channel exists and 1 otherwise.
							if (availableImageProfileArray.contains(Integer.valueOf(0)))
								currentImageProfile = 0; 
							else if (availableImageProfileArray.contains(Integer.valueOf(2)))
								currentImageProfile = 2; 
							else if (availableImageProfileArray.contains(Integer.valueOf(1)))
								currentImageProfile = 1; 
							else if (availableImageProfileArray.contains(Integer.valueOf(3)))
								currentImageProfile = 3; 
						} else {
							// With no usable channel, profile 0 is assumed.
							currentImageProfile = 0;
						}
						setPreferenceString("currentImageProfile", String.valueOf(currentImageProfile));
					} else {
						currentImageProfile = Integer.valueOf(profileSettingsInPreference);
					}
					
					// The rate comes from the aligned FPS list. With profiles [1, 0] and rates
					// [15, 25] and a stored 0, the index is 1 and the rate is 25. If neither the
					// stored profile nor 0 is present, the rate stays 25.
					Integer targetFPS = Integer.valueOf(25);
					Integer targetProfileIndex = availableImageProfileArray.indexOf(currentImageProfile);
					if (targetProfileIndex == -1) {
						currentImageProfile = 0; // just set to default 
						targetProfileIndex = availableImageProfileArray.indexOf(currentImageProfile);
					}
					if (targetProfileIndex != -1) {
						targetFPS = imageProfileFPSArray.get(targetProfileIndex);
					}
					cameraView.setImageSourceProfile(currentImageProfile, targetFPS);
					
					// Only start to query WiFi Settings when connecting wifi 
					queryWifiSettingsFromCamera();
				}
			}
		}
	}
	
	/**
	 * Returns true if any line equals prefix + "=" + value, ignoring case;
	 * "DvrEncChannelParam.Sub0.EncType=enc_type_mpeg" matches the value ENC_TYPE_MPEG. Partial
	 * lines never match.
	 */
	private Boolean isItemMatchedWith(String targetItemPrefix, String targetValue, ArrayList<String> sourceProfileItemsArray) {
		Boolean b = false;

		String targetString = targetItemPrefix + "=" + targetValue;
		for (String tmpString: sourceProfileItemsArray) {
			if (tmpString.equalsIgnoreCase(targetString)) {
				b = true;
				break;
			}
		}
		
		return b;
	}
	
	/**
	 * Returns the text after "=" on the first line whose key matches, ignoring case.
	 * "X.FrameRate=25" gives "25", while "X.SSID=a=b" splits into three parts and gives null, with
	 * the search still ending at that line.
	 */
	private String getItemValueWith(String targetItemPrefix, ArrayList<String> sourceProfileItemsArray) {
		String s = null;

		String targetString = targetItemPrefix + "=";
		for (String tmpString: sourceProfileItemsArray) {
			String tmpUpperString = tmpString.toUpperCase();
			if (tmpUpperString.startsWith(targetString.toUpperCase())) {
				String[] seperateStrings = tmpString.split("=");
				if (seperateStrings.length == 2)
					s = seperateStrings[1];
				break;
			}
		}
		
		return s;
	}

	@Override
	public void didFailWithGetRequest(String requestString)
	{
		// when eLCam disconnect
		if (requestString == null) {
			// A playback that was running while the camera was connected is stopped once, and
			// previousIsConnected is cleared so that this happens only once.
			if (previousIsConnected) {
				onStopPlayingRecordedFile();
				previousIsConnected = false;
			}
			// After a reset, profile change or Wi-Fi change the flag is consumed and the offline
			// buttons are not added; otherwise the offline buttons appear and isConnecting goes
			// false.
			if (isResetToDefault) {
				isResetToDefault = false;
			}else{
				offlineFrameLayout.addView(offlineButtonLayout);
				isConnecting = false;
			}
		} else {
			if (requestString.contains("action=update") || requestString.contains("action=restart")) {
				// A frame-rate update is followed by the codec restart, which applies the new rate
				// on the camera.
				if (requestString.contains("action=update&Sub1.Enc.FrameRate=")) {
					startHttpGet(COMMAND_ELCAM + COMMAND_COMFIRM, true, 
								"Please wait...", "Changing Framerate...", null, null);
				}
				if (requestString.contains("action=restart_codec")) {
					// After the restart, cameraView gets the profile and rate saved in
					// currentFrameRatePair, and every stored FPS entry is replaced with the new
					// rate.
					cameraView.setImageSourceProfile(currentFrameRatePair.get(0), currentFrameRatePair.get(1));
					Toast.makeText(this, "Framerate is changing to " +
										String.valueOf(currentFrameRatePair.get(1)),
										Toast.LENGTH_LONG).show();
					for (int i=0; i<availableImageProfileArray.size(); i++) {
						imageProfileFPSArray.remove(i);
						imageProfileFPSArray.add(i, currentFrameRatePair.get(1));
					}
				}
			}else if(requestString != null && requestString.contains("action=list")){
				
			}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(ELCamActivity.this);
			builder.setMessage("Cann't connect to Camera,please check your wifi settings.");
			builder.setNeutralButton("OK", null);
			builder.show();
			}
		}
	}
	
	/**
	 * Lets the user pick 15 or 25 fps. It seeds currentFrameRatePair with the current profile; OK
	 * appends the rate and sends the matching update, and didFailWithGetRequest then restarts the
	 * codec and applies the pair.
	 */
	private void frameRateOptionDialog(){
		LayoutInflater inflater = (LayoutInflater) 
				this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.video_setting_dialog, (ViewGroup) 
							      findViewById(R.id.layout_root));
		final Spinner spinner_fps_options = (Spinner)layout.findViewById(R.id.spinnerImageSourceProfile);
		final TextView tv = (TextView)layout.findViewById(R.id.textView1);
		tv.setText("Current Framerate");
		Log.i("currentMode",String.valueOf(currentImageProfile));
		
		String[] spinnerFpsDropdownOption = { "15 fps","25 fps" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				spinnerFpsDropdownOption);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_fps_options.setAdapter(adapter);
		// Cleared so that index 0 is always the profile and index 1 the rate chosen in this
		// dialog.
		if(currentFrameRatePair.size()!= 0){
			currentFrameRatePair.clear();
		}
		// The current profile seeds the pair even when this camera does not offer it. Only the
		// entry matching it preselects the spinner; a rate other than 15 or 25 leaves the spinner
		// at its first item.
		currentFrameRatePair.add(currentImageProfile);
		for(int i = 0; i < availableImageProfileArray.size(); i++ ){
			if(availableImageProfileArray.get(i) == currentImageProfile){
			if(imageProfileFPSArray.get(i).intValue() == 15)
				spinner_fps_options.setSelection(0);
			if(imageProfileFPSArray.get(i).intValue() == 25)
				spinner_fps_options.setSelection(1);
			}
		}
		new AlertDialog.Builder(this)
		.setView(layout)
		.setPositiveButton(
				"Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						String command;
						// Spinner position 0 means 15 fps and position 1 means 25 fps, in the
						// order of spinnerFpsDropdownOption.
						if(spinner_fps_options.getSelectedItemPosition()== 0){
							currentFrameRatePair.add(15);
							command = COMMAND_ELCAM + COMMAND_FPS15;
							startHttpGet(command, true, 
									"Please Wait...",
	    							"Setting...",
	    							null, null);
						}else if(spinner_fps_options.getSelectedItemPosition()== 1){
							currentFrameRatePair.add(25);
							command = COMMAND_ELCAM + COMMAND_FPS25;
							startHttpGet(command, true, 
									"Please Wait...",
	    							"Setting...",
	    							null, null);
						}

					}
		}).setNegativeButton("Cancel",null).show();
	}
	/**
	 * Lists the available profiles by label, preselects the current one, and on OK switches
	 * cameraView to the chosen profile and saves it as the preference.
	 */
	private void launchVideoSettingDialog() {
		LayoutInflater inflater = (LayoutInflater) 
				this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.video_setting_dialog, (ViewGroup) 
							      findViewById(R.id.layout_root));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();

		int nSelectedIndex = 0;
		ArrayList<String> profilesArray = new ArrayList<String>();
		
		// Labels are added in availableImageProfileArray order, so a spinner position maps
		// straight back to a profile code; codes outside 0 to 3 show "Unknown".
		for (int i = 0; i<availableImageProfileArray.size(); i++) {
			String resultString;
			int tmpType = availableImageProfileArray.get(i);
			switch (tmpType) {
			case 0:
				resultString = "MPEG4 QVGA";
				break;
			case 1:
				resultString = "MPEG4 VGA";
				break;
			case 2:
				resultString = "H264 QVGA";
				break;
			case 3:
				resultString = "H264 VGA";
				break;
			default:
				resultString = "Unknown";
				break;
			}
			if (tmpType == currentImageProfile) {
				nSelectedIndex = i;
			}
			profilesArray.add(resultString);
		}
		
		// spinnerImageSourceProfile setOnItemSelectedListener

		final Spinner videoProfileSpinner = (Spinner)layout.findViewById(R.id.spinnerImageSourceProfile);
		
        ArrayAdapter<String> videoProfileAdapter = new ArrayAdapter<String> (ELCamActivity.this, android.R.layout.simple_spinner_item, profilesArray);
        videoProfileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoProfileSpinner.setAdapter(videoProfileAdapter);
        videoProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        videoProfileSpinner.setSelection(nSelectedIndex);
		
		DialogInterface.OnClickListener OKClick = new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
				  
				  // The spinner position maps back into availableImageProfileArray, because
				  // profilesArray was built in the same order. With no profile offered, the current
				  // one stays.
				  int newImageProfile = availableImageProfileArray.isEmpty() ? currentImageProfile : availableImageProfileArray.get(videoProfileSpinner.getSelectedItemPosition());
					// Nothing is sent when the same profile is chosen again. Otherwise a running
					// recording is stopped, the new code is saved, and its rate is read from the
					// FPS list at the same spinner position.
					if (newImageProfile != currentImageProfile) {
						// Force stop the recording if profile is changed
						if (isRecording()) {
							recordButtonOnClick(null);
				        	Toast.makeText(ELCamActivity.this, "Current Recording is stopped due to Video Profile is changed.", Toast.LENGTH_LONG).show();
						}
						currentImageProfile = newImageProfile;
						setPreferenceString("currentImageProfile", String.valueOf(currentImageProfile));
						
						cameraView.setImageSourceProfile(currentImageProfile, imageProfileFPSArray.get(videoProfileSpinner.getSelectedItemPosition()));
					}
					alertDialog.dismiss();
					// Set on every OK, so the next disconnect report does not add the offline
					// buttons.
					isResetToDefault = true;
			  }
		};
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
			  }
		};
		
		alertDialog.setButton("OK", OKClick); 
		alertDialog.setButton2("Cancel", CancelClick);
		alertDialog.setTitle("");
		alertDialog.show();
	}
	/**
	 * Edits the camera's SSID and password. The current password must match currentWPAPSK, and a
	 * new one is optional but needs both fields equal and exactly 8 characters.
	 */
	private void launchWifiSettingDialog() {
		LayoutInflater inflater = (LayoutInflater) 
				this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.wifi_setting_dialog, (ViewGroup) 
							      findViewById(R.id.layout_root));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();

		EditText editTextSSID = (EditText)layout.findViewById(R.id.editTextSSID);
		editTextSSID.setText(currentSSID);
		
		// OKClick    will never call    by our self
		DialogInterface.OnClickListener OKClick = new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
			  }
		};
		DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
			  }
		};
		
		alertDialog.setButton("OK", OKClick); 
		alertDialog.setButton2("Cancel", CancelClick);
		alertDialog.setTitle("");
		alertDialog.show();
		// Replacing the positive button's listener after show keeps the dialog open when
		// validation fails; the handler dismisses it only on success.
		View button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				// check OK click
				  
				  EditText editTextSSID = (EditText)alertDialog.findViewById(R.id.editTextSSID);
				  EditText editTextOldPassword = (EditText)alertDialog.findViewById(R.id.editTextOldPassword);
				  EditText editTextNewPassword1 = (EditText)alertDialog.findViewById(R.id.editTextNewPassword1);
				  EditText editTextNewPassword2 = (EditText)alertDialog.findViewById(R.id.editTextNewPassword2);
				  
				  // Checks run in a fixed order and the first failure only shows a message: SSID
				  // present, current password present, current password correct, then both
				  // new-password fields together.
				  if (editTextSSID.getText().toString().length() == 0) {
					  AlertDialog.Builder builder = new AlertDialog.Builder(ELCamActivity.this);
	    				builder.setMessage("Please input SSID.");
	    				builder.setNeutralButton("OK", null);
	    				builder.show();
				  } else if (editTextOldPassword.getText().toString().length() == 0) {
					  AlertDialog.Builder builder = new AlertDialog.Builder(ELCamActivity.this);
	    				builder.setMessage("Please input current Password.");
	    				builder.setNeutralButton("OK", null);
	    				builder.show();
				  } else if (editTextOldPassword.getText().toString().equals(currentWPAPSK) == false) {
					  AlertDialog.Builder builder = new AlertDialog.Builder(ELCamActivity.this);
	    				builder.setMessage("Current Password is incorrect.");
	    				builder.setNeutralButton("OK", null);
	    				builder.show();
				  } else if (editTextNewPassword1.getText().toString().length() == 0 && editTextNewPassword2.getText().toString().length() > 0) {
					  AlertDialog.Builder builder = new AlertDialog.Builder(ELCamActivity.this);
	    				builder.setMessage("Please input New Password.");
	    				builder.setNeutralButton("OK", null);
	    				builder.show();
				  } else if (editTextNewPassword2.getText().toString().length() == 0 && editTextNewPassword1.getText().toString().length() > 0) {
					  AlertDialog.Builder builder = new AlertDialog.Builder(ELCamActivity.this);
	    				builder.setMessage("Please input Confirm Password.");
	    				builder.setNeutralButton("OK", null);
	    				builder.show();
				  } else {
					  if (editTextNewPassword2.getText().toString().length() > 0
							&& editTextNewPassword1.getText().toString().length() > 0) {
						  if (editTextNewPassword1.getText().toString().equals(
								  editTextNewPassword2.getText().toString()) == false) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ELCamActivity.this);
								builder.setMessage("New Password is not matched with Confirm Password.");
								builder.setNeutralButton("OK", null);
								builder.show();
								return;
						  }
						  // For example, "abcdefgh" passes and "abc12" is rejected; any length
						  // other than 8 shows the message.
						  if (editTextNewPassword1.getText().toString().length() != 8) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										ELCamActivity.this);
								builder.setMessage("Length of New Password must be 8 characters.");
								builder.setNeutralButton("OK", null);
								builder.show();
								return;
						  }
					  }
					  
					  alertDialog.dismiss();
					  String newPassword = editTextNewPassword1.getText().toString();
					    // Empty new-password fields mean that the password stays as it is: null
					    // leaves WPAPSK out of the request and makes the phone config reuse
					    // currentWPAPSK.
					    if (newPassword.length() == 0) {
					    	newPassword = null;
					    }
					    // Set before the update so that the coming disconnect shows the "changed"
					    // message and overlay.
					    isFromChangeWifiNameOrPassword = true;
					    updateCurrentWifiConfiguration(editTextSSID.getText().toString(), newPassword, currentWPAPSK);
					    
					    isResetToDefault = true;
				  }
			  }
		});
	}
	
	/**
	 * Finds the phone's saved entry for the current network. If there is none, it only shows an
	 * alert; otherwise it sends the SSID and optional password to the camera, then adds and
	 * enables a WPA-PSK entry for the new name on the phone.
	 */
	void updateCurrentWifiConfiguration(String newSSID, String newPassword, String oldPassword) {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		Log.d("wifiInfo", wifiInfo.toString());
		Log.d("BSSID", wifiInfo.getBSSID());
		
		String currentConnectedBSSID = wifiInfo.getBSSID();
		// WifiInfo.getSSID() already returns a named network in quotes, as WifiConfiguration.SSID
		// stores it.
		String currentConnectedSSID = wifiInfo.getSSID();
		
		List<WifiConfiguration> allWifiConfigurations = wifiManager.getConfiguredNetworks();
		
		// find the configuration of the currently connected network
		WifiConfiguration targetConfiguration = null;
		// Each entry is tested by SSID first, then by BSSID; the first match ends the search.
		for (WifiConfiguration tmpItem: allWifiConfigurations) {
			if (tmpItem.SSID != null) {
				Log.d("SSID", "<" + tmpItem.SSID + ">," + "<" + currentConnectedSSID + ">");
				
				if (tmpItem.SSID.equals(currentConnectedSSID)) {
					targetConfiguration = tmpItem;
					break;
				}
			}
			if (tmpItem.BSSID != null) {
				Log.d("BSSID", tmpItem.BSSID);

				if (currentConnectedBSSID.equals(tmpItem.BSSID)) {
					targetConfiguration = tmpItem;
					break;
				}
			}
		}
		if (targetConfiguration == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ELCamActivity.this);
			builder.setMessage("Fail to find current Wifi Configuration.");
			builder.setNeutralButton("OK", null);
			builder.show();
		} else {
			// Values are URL-encoded, so an SSID of "My Cam" is sent as "My%20Cam".
			String httpGetString = COMMAND_ELCAM + "param.cgi?action=update&WiFi.SSID=" + Uri.encode(newSSID);
			if (newPassword != null) {
				httpGetString += "&WiFi.WPAPSK=" + Uri.encode(newPassword);
			}
			startHttpGet(httpGetString,
				true, 
				"Updating...",
				"Please wait...",
				null, null);
			
			WifiConfiguration wc = new WifiConfiguration();
			// WifiConfiguration expects a quoted SSID and PSK, so MyCam is stored as "MyCam" with
			// the quotes included.
			wc.SSID = "\"" +  newSSID+ "\"";
			if (newPassword!= null)
				wc.preSharedKey = "\"" + newPassword + "\"";
			else
				wc.preSharedKey = "\"" + oldPassword + "\"";
			wc.hiddenSSID = true;
			wc.status = WifiConfiguration.Status.ENABLED;        
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			        
			int res = wifiManager.addNetwork(wc);
			Log.d("WifiPreference", "add Network returned " + res ); 
			// With true, enableNetwork asks the phone to connect to this network and disables the
			// others.
			boolean b = wifiManager.enableNetwork(res, true);  
			Log.d("WifiPreference", "enableNetwork returned " + b );        
		}
	}
	
	void addWepConfig(){
        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = "\"SSID_NAME\"";
        wc.hiddenSSID = true;
        wc.status = WifiConfiguration.Status.DISABLED;
        wc.priority = 40;

        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wc.wepKeys[0] = "\"" + "aaabbb1234" + "\""; 
        wc.wepTxKeyIndex = 0;

        wifi.setWifiEnabled(true);

        int res = wifi.addNetwork(wc);
        Log.d("WifiPreference", "add Network returned " + res );

        boolean es = wifi.saveConfiguration();
        Log.d("WifiPreference", "saveConfiguration returned " + es );

        boolean b = wifi.enableNetwork(res, true); 
        Log.d("WifiPreference", "enableNetwork returned " + b );
    }
	/**
	 * Shows or hides the live picture by toggling cameraCoverView over it; the cover gets the
	 * cam_bg image while video is off.
	 */
	public void videoButtonOnClick(View v) {
		if (!deviceLostConnect)
		{
			setShowVedioButtonImageAndValue();
			if(bShowVideo)
				cameraCoverView.setVisibility(View.INVISIBLE);
			else
			{
				cameraCoverView.setVisibility(View.VISIBLE);
				cameraCoverView.setBackgroundResource(R.drawable.cam_bg);
			}
		}
	}
	
	private void setShowVedioButtonImageAndValue() {
    	ImageButton videoButton = (ImageButton)findViewById(R.id.videoButton);
    	
		// Flips bShowVideo first, so the image below reflects the new state.
		if(bShowVideo)
			bShowVideo = false;
		else
			bShowVideo = true;
		
		// it's a weird mapping, that the set button image safe lot of trouble of defining image
		if(bShowVideo)
			videoButton.setImageResource(R.drawable.video_off);
		else
			videoButton.setImageResource(R.drawable.video_on);
	}
	public void audioButtonOnClick(View v) {
		// The flag is flipped before the button image and the start or stop action, which both
		// read the new value.
		if (shouldPlayAudio)
			shouldPlayAudio = false;
		else
			shouldPlayAudio =  true;
		
		setAudioButtonPicture();
		
		if(shouldPlayAudio) {
			// Try to play audio
			if (canplayAudio()) {
				playAudioFromCamera();
			}
			else {
				// Retries every 100 ms (0.100 s × 1000) until audio becomes available or
				// shouldPlayAudio turns false.
				tryToPlayAudioWithDurationTime(0.100);
			}
		}
		else {
			// Stop getting audio from camera
			StopAudioThreads();
		}
        }
	
	/**
	 * Reschedules itself on the UI handler with the same delay, so it keeps polling until audio is
	 * ready or switched off.
	 */
	private void tryToPlayAudioWithDurationTime(final double durationInSeconds) {
		handler.postDelayed(new Runnable() {
			public void run() {
				// give up when audio was turned off meanwhile
				if (!shouldPlayAudio)
					return;
				if (canplayAudio())
					playAudioFromCamera();
				else
					tryToPlayAudioWithDurationTime(durationInSeconds);
			}
		}, (long) (durationInSeconds * 1000));
	}
	private void playAudioFromCamera() {
		RunAudioThreads();
	}
	
	// Audio playback thread
	Thread    mSampleThread;
	AudioTrack mMusicTrack;
	
	/**
	 * Playback thread: 22050 Hz mono 16-bit PCM from getAudioData is written in 4096-byte blocks
	 * while isAudioAvailalbe is true, with 50 ms sleeps between polls, until mStopAudioThreads is
	 * set; then the track is flushed and stopped.
	 */
	Runnable mSamples = new Runnable(){
		@SuppressWarnings("deprecation")
		public void run() {
			//set priority
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			//setup samplerate and buffer size
			int iSampleRate = 22050;
			int iLocalBufferSize = AudioTrack.getMinBufferSize(iSampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			
			// each write below sends 4096 bytes, so the buffer must hold at least that much
			if (iLocalBufferSize < 4096) iLocalBufferSize = 4096;
			
			AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					iSampleRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					iLocalBufferSize,
					AudioTrack.MODE_STREAM);

			//play audio track
			audioTrack.play();

			//continue reading then write to AudioPlayer stream 
			//till mStopAudioThreads become true
			while(!mStopAudioThreads)
			{
				while((isAudioAvailalbe()) && (!mStopAudioThreads)){
					// Exactly 4096 bytes are written from each buffer, so getAudioData must return
					// at least that many.
					byte tbuff[] = getAudioData();
					try {
						audioTrack.write(tbuff, 0, 4096);
					}
					catch (Throwable t) {
						// Any write failure ends the thread at once and logs the message.
						Log.e("AudioPlayThread", t.getLocalizedMessage());
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			audioTrack.flush();
			audioTrack.stop();
		}
	};

	/**
	 * Clears the stop flag and starts a new thread on mSamples; all such threads share
	 * mStopAudioThreads, and mSampleThread keeps only the newest.
	 */
	void RunAudioThreads() {
		mStopAudioThreads = false;
		mSampleThread = new Thread(mSamples);
		mSampleThread.start();
	}
	
	/**
	 * Sets the flag, then joins, so it returns only after the loop has ended, which can take up to
	 * one 50 ms sleep plus a write.
	 */
	void StopAudioThreads() {
		mStopAudioThreads = true;
		
		try {
			mSampleThread.join();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void setAudioButtonPicture() {
    	ImageButton audioButton = (ImageButton)findViewById(R.id.audioButton);
    	// The button image follows shouldPlayAudio: audio_zz while playing, audio_on while
    	// stopped.
    	if (shouldPlayAudio)
    		audioButton.setImageResource(R.drawable.audio_zz);
    	else
    		audioButton.setImageResource(R.drawable.audio_on);
	}
	
	private boolean canplayAudio() {
		return isAudioAvailalbe();
	}
	
	@Override
	public void onLowMemory() {
		Log.i("onLowMemory", "onLowMemory");
	}
	
	public void onMicrophoneClick(View v){
		// The dialog opens only when the reply arrives, in the AudioVolume Mic branch of
		// didFinishWithGetRequest.
		queryMicVolumeValue();
	}
	
	/**
	 * Volume dialog for the microphone. The seek bar runs from 0 to 10 and sends its value only
	 * when the user lets go of it, not on every change.
	 */
	private void launchMicroPhoneVolumeDialog() {
		LayoutInflater inflater = (LayoutInflater)
				this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.volumdialog, (ViewGroup) 
						      findViewById(R.id.volumLayout));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		ImageView Volum_head_Image = (ImageView) layout.findViewById(R.id.Volum_head_Image);
		Volum_head_Image.setImageResource(R.drawable.microphone);
		alertDialog.show();
		SeekBar d_volumSeekBar = (SeekBar) layout.findViewById(R.id.volumSeekBar);
		volumSeekBar = d_volumSeekBar;
		Button volumOkBtn = (Button) layout.findViewById(R.id.volumOkBtn);
		d_volumSeekBar.setMax(10);
		d_volumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// For example, releasing at 6 sends
				// "param.cgi?action=update&Root.AudioVolume.Mic=6".
				startHttpGet( COMMAND_ELCAM + "param.cgi?action=update&Root.AudioVolume.Mic="+String.valueOf(seekBar.getProgress()), 
							false, 
							null, null, null, null);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		}
		);
		
		volumOkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the field stops a later Mic reply from moving a seek bar whose dialog
				// has closed.
				volumSeekBar = null;
				alertDialog.dismiss();
			}
					
		});
	}
	
	public void volumBtnOnClick(View v){
		querySpkVolumeValue();
	}
	
	/**
	 * Same dialog as the microphone one, with the speaker icon, and it sends Root.AudioVolume.Spk
	 * on release.
	 */
	private void launchSpeakerVolumeDialog() {
		LayoutInflater inflater = (LayoutInflater)
				this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.volumdialog, (ViewGroup) 
						      findViewById(R.id.volumLayout));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final AlertDialog alertDialog = builder.create();
		ImageView Volum_head_Image = (ImageView) layout.findViewById(R.id.Volum_head_Image);
		Volum_head_Image.setImageResource(R.drawable.volumbtn);
		alertDialog.show();
		final SeekBar d_volumSeekBar = (SeekBar) layout.findViewById(R.id.volumSeekBar);
		speakerVolumSeekBar = d_volumSeekBar;
		Button volumOkBtn = (Button) layout.findViewById(R.id.volumOkBtn);
		d_volumSeekBar.setMax(10);
		d_volumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				startHttpGet( COMMAND_ELCAM + "param.cgi?action=update&Root.AudioVolume.Spk="+String.valueOf(d_volumSeekBar.getProgress()), 
							false, 
							null, null, null, null);		
			}
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		}
		);
		
		volumOkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				volumSeekBar = null;
				alertDialog.dismiss();
			}
					
		});
	}
	public void talkButtonOnClick(View v) {
        // First tap sets the volatile flag and starts talkProcess on a new thread; second tap only
        // clears the flag, and the thread ends after its next read.
        final ImageButton talkButton = (ImageButton)findViewById(R.id.talkButton);
        if (!isRecording) {
        	isRecording = true;
        	Thread thread = new Thread(null, talkRunnable, "MagentoBackground");
        	thread.start();
        	talkButton.setImageResource(R.drawable.talk_off);
        } else {
        	isRecording = false;
        	talkButton.setImageResource(R.drawable.talk_on);
        }
	}
	
	/**
	 * Logs any throwable from the talk thread, including the socket and I/O errors that
	 * talkProcess declares.
	 */
	private Runnable talkRunnable = new Runnable() {
		public void run() {
	        try {
	        	// isRecording was set by talkButtonOnClick before this thread started, so a second
	        	// tap stops this talk instead of starting another.
				talkProcess();
			} catch (Throwable e) {
				Log.e("Voice Rcording", e.getMessage());
			}
        }
    };
    
	/**
	 * Sends microphone audio to the camera as one multipart HTTP POST to /audio.upload?format=g711
	 * over a raw socket on port 80. It writes the headers and the part header, streams recorded
	 * PCM until isRecording turns false or a read fails, then writes the closing boundary.
	 */
	public void talkProcess() throws UnknownHostException, IOException 
	{
String host = IPString;
int port = 80;

// Generate Boundary string
String BOUNDARY = "---------------------------7db1c523809b2";

StringBuilder sb = new StringBuilder();
// The part header names the upload "test.pcm" as octet-stream; "after" closes the part and the
// multipart body with the same boundary.
sb.append("--" + BOUNDARY + "\r\n");
sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"test.pcm\"\r\n");
sb.append("Content-Type: application/octet-stream\r\n");
sb.append("\r\n");
sb.append("\r\n");
byte[] before = sb.toString().getBytes("UTF-8");
byte[] after = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

// A plain socket is used so that the body can be streamed while recording, without knowing its
// length first.
Socket socket = new Socket(host, port);

OutputStream out = socket.getOutputStream();
PrintStream ps = new PrintStream(out, true, "UTF-8");

String fullPath = "/audio.upload?format=g711";

ps.println("POST " + fullPath + " HTTP/1.1");
ps.println("Host: " + host + ":" + port);
ps.println("Keep-Alive: 115");
ps.println("Connection: keep-alive");
ps.println("Referer: http://" + host + "/upload.html");
ps.println("Content-Type: multipart/form-data; boundary=" + BOUNDARY);
ps.println("");
ps.println("");

out.write(before);

//
// Get audio
//
		AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
		// 44100 Hz stereo 16-bit capture, chosen separately from the 22050 Hz mono playback
		// format.
		int frequency = 44100;
		int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		int minInternalBufferSize = AudioRecord.getMinBufferSize(
				frequency, channelConfiguration, audioEncoding);

		// Four times the minimum buffer: a minimum of 4096 bytes gives 16384 bytes, and each read
		// asks for up to that many.
		int internalBufferSize = minInternalBufferSize * 4;
		byte[] buffer = new byte[internalBufferSize];

		final AudioRecord audioRecord = new AudioRecord(
				MediaRecorder.AudioSource.DEFAULT,
				frequency,
				channelConfiguration,
				audioEncoding,
				internalBufferSize);
		audioRecord.startRecording();
		try {
		while (true) {
			int numberRead = audioRecord.read(buffer, 0, internalBufferSize);
			// The stop flag is checked after each read, so one last buffer may be read but is not
			// sent.
			if (numberRead == AudioRecord.ERROR || !isRecording) {
				break;
			}
			Log.i("Test", "Send:" + Integer.toString(numberRead));
			out.write(buffer, 0, numberRead);
		}
		// The closing boundary is written only when the loop ends normally; the finally block
		// always releases the recorder, closes the socket and clears the flag.
		out.write(after);
		} finally {
			
        audioRecord.stop();
        audioRecord.release();

	    out.close();
	    socket.close();
	    isRecording = false;
		}
	}
	
	/**
	 * Saves the current frame as a JPEG in a folder named after the app, plays a shutter sound,
	 * and adds the file to the media store. The button is disabled while this runs.
	 */
	public void snapshotButtonOnClick(View v) {
		if (!deviceLostConnect)
		{
		
		// Snapshots are refused below Constants.MinimumFreeSpace, 512 MB, of free space.
		if (getExternalStorageFreeSpace() < Constants.MinimumFreeSpace) {
			long minimumSpaceInMB = 512;
			AlertDialog.Builder builder = new AlertDialog.Builder(ELCamActivity.this);
			builder.setMessage("Free space of external storage is less than "
								+ String.valueOf(minimumSpaceInMB)
								+ "MB,please clean for more space before take snapshot.");
			builder.setNeutralButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// A null view comes from a remote snapshot request; only a real button is disabled and
			// re-enabled.
			if (v != null)
				v.setClickable(false);
			Toast.makeText(ELCamActivity.this, "Saving Image...",
					Toast.LENGTH_LONG).show();

			AssetFileDescriptor afd = null;
			try {
				// A missing asset is only logged, and the snapshot goes ahead without sound.
				afd = this.getAssets().openFd("snapshot.mp3");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (afd != null) {
				MediaPlayer player = new MediaPlayer();
				try {
					player.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
					afd.close();
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							// The player releases itself when the sound ends, since no reference
							// to it is kept.
							mp.release();
						}
					});
					player.prepare();
					player.start();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Bitmap tmpBitmap = cameraView.getSnapshot(); 
				
			if (tmpBitmap != null) {
				// Without mounted external storage the button is re-enabled and nothing is saved.
				if (!FileUtil.checkSDCard()) {
					Toast.makeText(ELCamActivity.this,
							"Can't find memory card!", Toast.LENGTH_LONG)
							.show();
					if (v != null)
						v.setClickable(true);
					return;
				}
				String _folderPath = Environment.getExternalStorageDirectory()
						+ "/" + getResources().getString(R.string.app_name)
						+ "/";
				// The name is a timestamp plus a random number, with a .jpg extension, which
				// FileUtil.getTimeName builds.
				String _fileName = FileUtil.getTimeName() + ".jpg";
				FileUtil.createFolder(_folderPath);
				if (tmpBitmap != null) {
					try {
						FileUtil.saveBitmap(_folderPath, tmpBitmap, _fileName);
						//Include picture in Album
						File file = new File(_folderPath + _fileName);
						// Scans the new file so the gallery lists it.
						new SingleMediaScanner(ELCamActivity.this,file);

						Toast.makeText(ELCamActivity.this,
								"Image Saved in Album!",
								Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(ELCamActivity.this,""+e,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			if (v != null)
				v.setClickable(true);
		}
		}
	}

	/**
	 * Connects to the media scanner on creation, scans the one file once connected, and
	 * disconnects when the scan completes; nothing holds the object afterwards.
	 */
	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mMs.disconnect();
        }

    }
	
    /**
     * Static helpers for external storage, folder creation, saving JPEGs and building timestamp
     * file names.
     */
    public static class FileUtil {
		public static boolean checkSDCard() {
			// External storage counts as available only in the MEDIA_MOUNTED state.
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				return true;
			} else
				return false;
		}
		/**
		 * Returns true only when the folder did not exist before, whatever mkdirs itself returns.
		 */
		public static boolean createFolder(String pFolderPath) {
			boolean _ret = false;
			File _file = new File(pFolderPath);
			if (!_file.exists()) {
				_file.mkdirs();
				_ret = true;
			}
			return _ret;
		}
		public static void saveBitmap(String pFolderPath, Bitmap pBitmap, String pFileName) throws IOException {
			String _folderPath = pFolderPath;
			// A slash is added only when the path has none at all, so callers pass a folder path
			// that already ends in "/".
			if (_folderPath.lastIndexOf("/") == -1) {
				_folderPath += "/";
			}
			File _file = new File(_folderPath + pFileName);
			OutputStream _outStream;
			_outStream = new FileOutputStream(_file);
			// JPEG at quality 90; the stream is flushed and closed after compress.
			pBitmap.compress(Bitmap.CompressFormat.JPEG, 90, _outStream);
			_outStream.flush();
			_outStream.close();
		}	
		public static String getTimeName() {
			Date _date = new Date(System.currentTimeMillis());
			SimpleDateFormat _sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			Random _random = new Random();
			// A timestamp formatted yyyy_MM_dd_HH_mm_ss followed by a random number from 0 to 998
			// with no padding, so two shots in the same second rarely collide.
			return _sdf.format(_date) + _random.nextInt(999);
		} 
    }

	/**
	 * Opens the system gallery activity by its explicit class name in a new task, then finishes
	 * this activity.
	 */
	public void browsePhotoButtonOnClick(View v) {
		if (!FileUtil.checkSDCard()) {
			Toast.makeText(ELCamActivity.this, "Can't find memory card!",
					Toast.LENGTH_LONG).show();
			v.setClickable(true);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName("com.android.camera", "com.android.camera.ImageGallery");
		this.startActivity(intent);
		finish();
	}
	
	public void lightButtonOnClick(View v) {
		// Sends one of two output.cgi commands; the button image changes only when the camera
		// reports the new state through onUpdateLightStatus.
		if (lastLightIsOn) {
			Toast.makeText(ELCamActivity.this, "Turning light OFF.", Toast.LENGTH_LONG).show();
			startHttpGet(COMMAND_ELCAM + "output.cgi?action=5:/", false, null, null, null, null);
		}
		else {
			Toast.makeText(ELCamActivity.this, "Turning light ON.", Toast.LENGTH_LONG).show();
			startHttpGet(COMMAND_ELCAM + "output.cgi?action=5:%5C", false, null, null, null, null);
		}
	}
	
	/**
	 * The reply arrives in didFinishWithGetRequest, which parses the value and opens the
	 * microphone dialog.
	 */
	public void queryMicVolumeValue() {
		startHttpGet(COMMAND_ELCAM + "param.cgi?action=list&group=Root.AudioVolume.Mic", 
					true, 
					"Querying current settings...", 
					"Please wait...", 
					null, null);
	}
	
	/**
	 * Same flow as queryMicVolumeValue, for the speaker group.
	 */
	public void querySpkVolumeValue(){
		startHttpGet(COMMAND_ELCAM + "param.cgi?action=list&group=Root.AudioVolume.Spk",
					true, 
					"Querying current settings...", 
					"Please wait...", 
					null, null);
	}
	
	public void irBtnOnClick(View v){
	}
	
    private void popAlert_ToSetting() {
	 AlertDialog.Builder builder = new AlertDialog.Builder(ELCamActivity.this);
	 builder.setMessage("Cann't connect to Camera,please check your wifi settings.");
	 builder.setNeutralButton("OK", null);
	 builder.show();
    }
    
	/**
	 * Starts or stops video recording, but only while connected. Playback of a recording is
	 * stopped first, and a new recording starts only when free space is strictly above
	 * Constants.MinimumFreeSpace.
	 */
	public void recordButtonOnClick(View v) {
		if (isConnecting && !deviceLostConnect) {
			// Be sure that we stop playing any recorded video to start the
			// record mode.
			if (isPlayingRecordVideoFile()) {
				// playRecordedButtonOnClick stops the playing file, since playback and recording
				// are not allowed together.
				playRecordedButtonOnClick(null);
				Toast.makeText(ELCamActivity.this,
						"Video Playback stop due to the recording starts.",
						Toast.LENGTH_LONG).show();
			}
			final ImageButton recordButton = (ImageButton) findViewById(R.id.recordButton);
			if (!isRecording()) {
				if (getExternalStorageFreeSpace() > Constants.MinimumFreeSpace) {
					startRecord();
					recordButton.setImageResource(R.drawable.stop_2);
					Toast.makeText(ELCamActivity.this, "Video Recording starts.", Toast.LENGTH_LONG).show();
				} else {
					// The message quotes 512 MB as the limit while the check uses
					// Constants.MinimumFreeSpace.
					long minimumSpaceInMB = 512;
					AlertDialog.Builder builder = new AlertDialog.Builder(ELCamActivity.this);
					builder.setMessage("Free space of external storage is less than "
										+ String.valueOf(minimumSpaceInMB)
										+ "MB,please clean for more space before video record.");
					builder.setNeutralButton("OK", null);
					AlertDialog alert = builder.create();
					alert.show();
				}
			} else {
				stopRecord();
				recordButton.setImageResource(R.drawable.record_2);
				Toast.makeText(ELCamActivity.this, "Video Recording stops.",
						Toast.LENGTH_LONG).show();
			}
		}
		else return;
	}
	
	@Override
	public void onStopPlayingRecordedFile() {
		super.onStopPlayingRecordedFile();
		final ImageButton playRecordButton = (ImageButton) findViewById(R.id.playRecordButton);
		isPlayingNow = false;
		cameraView.isNormalPlayBack = false;
		playRecordButton.setImageResource(R.drawable.playback_2);
		if (!isConnecting) {// Enter offline !!!
			cameraView.setOffLinePlayBack(true);
			cameraView.stopPlayingRecordedFile();
			cameraView.setIsPlayingRecordVideoFileToFalse();
			// The null check means the overlay, the restart and the reopened list happen only once
			// until the overlay is removed when a file is picked.
			if (blackView == null)
			{
				LayoutInflater inflaterBlackView = (LayoutInflater) this.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				blackView = inflaterBlackView.inflate(R.layout.blackview, null);
				frameLayout.addView(blackView);
				Toast.makeText(ELCamActivity.this, "Video Playback stops.", Toast.LENGTH_LONG).show();
				cameraView.restartCameraVideo();
				playRecordedButtonOnClick(null);
			}
		}
		else {
			// The toast is skipped while a reset or Wi-Fi change is in progress.
			if (!isFromResetToDefault && !isFromChangeWifiNameOrPassword) {
				Toast.makeText(ELCamActivity.this, "Video Playback stops.",
						Toast.LENGTH_LONG).show();
			}
			cameraView.restartCameraVideo();
		}

	}
	/**
	 * Adapter for the recordings list, showing a name, a size and a delete button for each row.
	 */
	class VideoFileListAdapter extends ArrayAdapter<HashMap<String, String>> {
		public ArrayList<HashMap<String, String>> items;
		public Activity activity;

		public VideoFileListAdapter(Activity listActivity, int textViewResourceId,
				ArrayList<HashMap<String, String>> objects) {
			super(listActivity, textViewResourceId, objects);
			items = objects;
			activity = listActivity;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses the recycled row view when the list passes one in, and inflates a new one
			// only otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.videofilecell, null);
			}
			HashMap<String, String> targetItem = items.get(position);
			if (targetItem != null) {
					TextView fileNameTextView = (TextView) v.findViewById(R.id.textViewFileName);
					TextView sizeTextView = (TextView) v.findViewById(R.id.textViewFileSize);
					
					fileNameTextView.setText(targetItem.get("Name"));
					sizeTextView.setText(targetItem.get("Size"));
					ImageButton deleteBtn = (ImageButton)v.findViewById(R.id.imageButtonDelete);
					deleteBtn.setFocusable(false);
					deleteBtn.setVisibility(View.VISIBLE);
					// The row position is stored on the button, because recycled rows get new
					// positions; the delete handler reads it back to find the path.
					deleteBtn.setTag(Integer.valueOf(position));
					deleteBtn.setOnClickListener(new View.OnClickListener() {
						  public void onClick(View v) {
							  final View targetButton = v;
							  
							  AlertDialog.Builder dialog = new AlertDialog.Builder(ELCamActivity.this);
							  dialog.setTitle("Warning");
							  dialog.setMessage("Do you really want to delete this file?");
							  dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   Integer nTargetIndex = (Integer)targetButton.getTag();
									   // The position indexes fullVideoPathArray, which matches
									   // the list order.
									   File file = new File(fullVideoPathArray.get(nTargetIndex.intValue()));
									   file.delete();
									   dialog.cancel();
									   // Closes the list dialog after a delete, so the user
									   // reopens it and the list is rebuilt without the deleted
									   // file.
									   if (currentVideoFileListDialog != null) {
										   currentVideoFileListDialog.cancel();
										   currentVideoFileListDialog = null;
									   }
								   }
							  });
							  dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   dialog.cancel();
								   }
							  });
							  dialog.show();
		           }
					 });
			}
			return v;
		}
	}
}
