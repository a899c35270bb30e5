/*
 * Drives ELCamActivity's control buttons and setting dialogs against the camera that CameraRig
 * starts. It then checks both the camera's parameters and the phone's state. Each test calls
 * startApp first, then clicks views or calls the activity's click handlers directly. waitFor is
 * used where a reply from a worker thread must arrive, and idle where only the main looper needs
 * to run. The Wi-Fi tests also read the shadow WifiManager to see which network the phone enabled
 * and with what key.
 */
package com.evviro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

public class CameraControlsTest extends CameraRig
{
	@Test
	public void lightButtonTurnsTheLightOnAndOffAndItsIconFollows()
	{
		startApp();
		ImageButton light = (ImageButton) activity.findViewById(R.id.lightButton);
		// The toast appears at once, but the icon changes only after the camera replies, hence the
		// waitFor. The icon shows the next action, so it is light_off while the light is on.
		light.performClick();
		assertEquals("Turning light ON.", ShadowToast.getTextOfLatestToast());
		waitFor(() -> camera.lightOn && drawableOf(light) == R.drawable.light_off);
		light.performClick();
		assertEquals("Turning light OFF.", ShadowToast.getTextOfLatestToast());
		waitFor(() -> !camera.lightOn && drawableOf(light) == R.drawable.light_on);
	}

	@Test
	public void volumeDialogsShowTheCameraValueAndSendTheReleasedOne()
	{
		startApp();
		for (String key : new String[] { "Root.AudioVolume.Mic", "Root.AudioVolume.Spk" })
		{
			// A key ending in "Mic" opens the microphone dialog; the other key opens the speaker
			// dialog.
			if (key.endsWith("Mic"))
				activity.onMicrophoneClick(null);
			else
				activity.volumBtnOnClick(null);
			// The dialog is only useful once it is showing and its seek bar exists, which happens
			// after the camera's current value arrives.
			waitFor(() -> latestDialog().isShowing() && latestDialog().findViewById(R.id.volumSeekBar) != null);
			AlertDialog dialog = latestDialog();
			SeekBar bar = (SeekBar) dialog.findViewById(R.id.volumSeekBar);
			assertEquals(Integer.parseInt(camera.param(key)), bar.getProgress());
			bar.setProgress(9);
			// setProgress alone fires no touch callbacks, so the release is called by hand. The
			// value goes to the camera on release.
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
			waitFor(() -> camera.param(key).equals("9"));
			// a camera that answers the update: the reply is no volume
			activity.didFinishWithGetRequest("http://" + ELCamActivity.IPString + "/param.cgi?action=update&" + key + "=9", "OK");
			idle(50);
			assertSame(dialog, latestDialog());
			dialog.findViewById(R.id.volumOkBtn).performClick();
		}
	}

	@Test
	public void aboutShowsTheReleaseDate()
	{
		startApp();
		openSetting(R.id.buttonAbout);
		assertEquals("ELCam", shadowOf(latestDialog()).getTitle());
		assertEquals("Release Date: 20130111-1", shadowOf(latestDialog()).getMessage());
	}

	@Test
	public void wifiSettingChecksEachInputAndKeepsTheDialogOpen()
	{
		startApp();
		AlertDialog wifi = openWifiSetting();
		// Each row is SSID, current password, new password, confirm password, then the expected
		// message. The first failing check sets the message: the fourth row has a confirmation but
		// an empty new password, so it gets "Please input New Password.".
		String[][] cases = { { "", "", "", "", "Please input SSID." }, { "Cam2", "", "", "", "Please input current Password." },
				{ "Cam2", "wrong", "", "", "Current Password is incorrect." },
				{ "Cam2", "12345678", "", "87654321", "Please input New Password." },
				{ "Cam2", "12345678", "87654321", "", "Please input Confirm Password." },
				{ "Cam2", "12345678", "87654321", "87654320", "New Password is not matched with Confirm Password." },
				{ "Cam2", "12345678", "short", "short", "Length of New Password must be 8 characters." } };
		for (String[] input : cases)
		{
			fillAndConfirm(wifi, input);
			assertEquals(input[4], shadowOf(latestDialog()).getMessage());
			// The error appears on top while the Wi-Fi dialog stays open for another try.
			assertTrue(wifi.isShowing());
		}
	}

	@Test
	public void wifiSettingUpdatesCameraAndPhone() throws Exception
	{
		// Saved before launch, so the app can find the phone's configuration for the connected
		// SSID.
		saveTheConnectedNetwork();
		startApp();
		// The space and '&' characters check that the values reach the camera intact.
		fillAndConfirm(openWifiSetting(), new String[] { "Cam 2&Co", "12345678", "8765&321", "8765&321" });
		waitFor(() -> "Cam 2&Co".equals(camera.param("Root.Network.Interface1.WiFi.SSID")));
		assertEquals("8765&321", camera.param("Root.Network.Interface1.WiFi.WPAPSK"));
		assertPhoneJoins("Cam 2&Co", "8765&321");

		// an empty new password keeps the old key
		fillAndConfirm(openWifiSetting(), new String[] { "Cam3", "8765&321", "", "" });
		waitFor(() -> "Cam3".equals(camera.param("Root.Network.Interface1.WiFi.SSID")));
		assertEquals("8765&321", camera.param("Root.Network.Interface1.WiFi.WPAPSK"));
		assertPhoneJoins("Cam3", "8765&321");

		// Once every configured network is removed, nothing matches the connection, so the change
		// stops with the "Fail to find" message.
		for (WifiConfiguration added : wifiManager().getConfiguredNetworks())
			wifiManager().removeNetwork(added.networkId);
		fillAndConfirm(openWifiSetting(), new String[] { "Cam4", "8765&321", "", "" });
		assertEquals("Fail to find current Wifi Configuration.", shadowOf(latestDialog()).getMessage());

		// the camera drops off after the change: the message shows at once
		camera.stop();
		// tv_Connecting is set once the app notices the camera is gone. The message shown then
		// depends on the Wi-Fi change made just before.
		waitFor(() -> activity.tv_Connecting != null);
		assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("The WiFi setting data has been changed,"));
	}

	@Test
	public void videoSettingStoresTheChosenProfile()
	{
		startApp();
		openSetting(R.id.buttonVideoSetting);
		AlertDialog dialog = latestDialog();
		Spinner profiles = (Spinner) dialog.findViewById(R.id.spinnerImageSourceProfile);
		// Position 1 is the VGA profile. Choosing it stores "1" and gives the native side profile
		// 1 at 25 fps.
		assertEquals("MPEG4 VGA", profiles.getItemAtPosition(1));
		profiles.setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertEquals("1", activity.getPreferenceString("currentImageProfile"));
		assertEquals(1, nativeLibrary().native_getImageSourceProfile());
		assertEquals(25, nativeLibrary().getFrameRate());
	}

	@Test
	public void frameRateIsUpdatedThenTheCodecRestartsWithIt()
	{
		startApp();
		openSetting(R.id.buttonFrameRate);
		AlertDialog dialog = latestDialog();
		((Spinner) dialog.findViewById(R.id.spinnerImageSourceProfile)).setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Framerate is changing to 25".equals(ShadowToast.getTextOfLatestToast()));
		// All three sub-channels, Sub0 to Sub2, must carry the new rate.
		for (int sub = 0; sub < 3; sub++)
			assertEquals("25", camera.param("DvrEncChannelParam.Sub" + sub + ".Enc.FrameRate"));
		assertEquals(25, nativeLibrary().getFrameRate());
	}

	@Test
	public void withNoMpeg4ProfileOfferedFrameRateAndVideoSettingsStillApply()
	{
		// Only Sub0 and Sub1 are switched to H264. The app then settles on profile 0 at 15 fps,
		// and both dialogs still apply and close.
		camera.setParam("DvrEncChannelParam.Sub0.EncType", "ENC_TYPE_H264");
		camera.setParam("DvrEncChannelParam.Sub1.EncType", "ENC_TYPE_H264");
		startApp();
		openSetting(R.id.buttonFrameRate);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Framerate is changing to 15".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, nativeLibrary().native_getImageSourceProfile());
		assertEquals(15, nativeLibrary().getFrameRate());

		openSetting(R.id.buttonVideoSetting);
		AlertDialog dialog = latestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertFalse(dialog.isShowing());
		assertEquals("0", activity.getPreferenceString("currentImageProfile"));
	}

	@Test
	public void resetPutsCameraWifiBackToDefaultsAndThePhoneFollows() throws Exception
	{
		saveTheConnectedNetwork();
		startApp();
		// Changed first, so the reset visibly restores the defaults.
		camera.setParam("Root.Network.Interface1.WiFi.SSID", "Changed");
		camera.setParam("Root.Network.Interface1.WiFi.WPAPSK", "changed1");
		openSetting(R.id.buttonReset);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the phone follows once the camera's reply comes back, after the camera has taken its defaults
		waitFor(() -> shadowOf(wifiManager()).getLastEnabledNetwork() != null);
		assertEquals("ELCam-0001", camera.param("Root.Network.Interface1.WiFi.SSID"));
		assertEquals("12345678", camera.param("Root.Network.Interface1.WiFi.WPAPSK"));
		assertPhoneJoins("ELCam-0001", "12345678");

		camera.stop();
		waitFor(() -> activity.tv_Connecting != null);
		assertTrue(shadowOf(latestDialog()).getMessage().toString().startsWith("The WiFi setting has been reseted,"));
	}

	@Test
	public void uploadMp3FromTheMusicFolderThenStopIt() throws Exception
	{
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		// The files have different sizes, and each list row shows its file's byte count.
		Files.write(new File(music, "one.mp3").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(music, "two.mp3").toPath(), new byte[] { 4, 5, 6, 7, 8 });
		startApp();
		activity.uploadMP3ButtonOnClick(null);
		ListView songs = (ListView) latestDialog().findViewById(R.id.mp3List);
		assertEquals(2, songs.getCount());
		@SuppressWarnings("unchecked")
		Map<String, String> first = (Map<String, String>) songs.getItemAtPosition(0);
		// The row order is not fixed here, so the expected bytes are read from whichever file the
		// first row names.
		byte[] firstBytes = Files.readAllBytes(new File(music, first.get("Track")).toPath());
		assertEquals(firstBytes.length + " bytes", first.get("Bytes"));
		// Tapping a row uploads that file, and the camera's playingMp3 must equal it byte for
		// byte.
		songs.performItemClick(null, 0, 0);
		waitFor(() -> camera.playingMp3 != null);
		assertArrayEquals(firstBytes, camera.playingMp3);

		activity.uploadMP3ButtonOnClick(null);
		// The negative button stops playback, and the camera then clears playingMp3.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> camera.playingMp3 == null);
	}

	@Test
	public void talkStreamsTheMicrophoneUntilTappedAgain() throws Exception
	{
		AtomicInteger reads = new AtomicInteger();
		// Every read reports a full buffer, so talk keeps reading without a real microphone.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking)
			{
				reads.incrementAndGet();
				return sizeInBytes;
			}
		});
		startApp();
		ImageButton talk = (ImageButton) activity.findViewById(R.id.talkButton);
		talk.performClick();
		// The icon shows the next action: talk_off while talking.
		assertEquals(R.drawable.talk_off, drawableOf(talk));
		waitFor(() -> reads.get() > 2);
		// While talk runs the camera has received nothing. Only after the second tap does it get
		// more than two 4096-byte blocks.
		assertEquals(0, camera.talkBytes);
		talk.performClick();
		assertEquals(R.drawable.talk_on, drawableOf(talk));
		waitFor(() -> camera.talkBytes > 2 * 4096);

		// the camera drops the link mid-talk: the talk ends, and a tap after it is back starts a new one
		camera.talkBytes = 0;
		talk.performClick();
		int readsBefore = reads.get();
		waitFor(() -> reads.get() > readsBefore + 2);
		camera.stop();
		waitFor(() -> activity.tv_Connecting != null);
		camera.start();
		waitFor(() -> activity.tv_Connecting == null);
		talk.performClick();
		// After the drop, one tap starts a new talk (talk_off) rather than ending the old one.
		assertEquals(R.drawable.talk_off, drawableOf(talk));
		talk.performClick();
		waitFor(() -> camera.talkBytes > 0);
	}

	/**
	 * Waits until the SSID field exists, then checks that it is prefilled with the camera's
	 * current SSID.
	 */
	private AlertDialog openWifiSetting()
	{
		openSetting(R.id.buttonWifiSetting);
		waitFor(() -> latestDialog().findViewById(R.id.editTextSSID) != null);
		AlertDialog wifi = latestDialog();
		assertEquals(camera.param("Root.Network.Interface1.WiFi.SSID"), ((EditText) wifi.findViewById(R.id.editTextSSID)).getText().toString());
		return wifi;
	}

	private static void fillAndConfirm(AlertDialog wifi, String[] input)
	{
		// These fields match input columns 0 to 3. Column 4 is read only by the input-checking
		// test.
		int[] fields = { R.id.editTextSSID, R.id.editTextOldPassword, R.id.editTextNewPassword1, R.id.editTextNewPassword2 };
		for (int i = 0; i < fields.length; i++)
			((EditText) wifi.findViewById(fields[i])).setText(input[i]);
		wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	// the phone's saved network for its connection, as a phone saves it: quoted SSID, no BSSID
	private void saveTheConnectedNetwork()
	{
		WifiConfiguration saved = new WifiConfiguration();
		// The SSID is quoted, and BSSID is left unset.
		saved.SSID = "\"ELCam-0001\"";
		wifiManager().addNetwork(saved);
	}

	private void assertPhoneJoins(String ssid, String key)
	{
		// getLastEnabledNetwork gives the network id and the disable-others flag. The SSID and key
		// are expected quoted, and the other networks disabled.
		WifiConfiguration joined = shadowOf(wifiManager()).getWifiConfiguration(shadowOf(wifiManager()).getLastEnabledNetwork().first);
		assertEquals("\"" + ssid + "\"", joined.SSID);
		assertEquals("\"" + key + "\"", joined.preSharedKey);
		assertTrue(shadowOf(wifiManager()).getLastEnabledNetwork().second);
	}
}
