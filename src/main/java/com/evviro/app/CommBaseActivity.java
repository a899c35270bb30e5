/*
 * Gives its activity subclasses two things: background HTTP requests to the camera, and string
 * settings kept in the default shared preferences. startHttpGet and startHttpPostFile both pass
 * into startHttpRequest, which differ only in whether a file path is given. startHttpRequest may
 * show a progress dialog and does all network I/O on a new thread. It then hands the result to the
 * overridable hooks on the UI thread.
 */
package com.evviro.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the camera over HTTP. Each request runs on its own worker thread; its outcome comes back
 * on the UI thread: didFinishWithGetRequest(url, body) on HTTP 200, didFailWithGetRequest(null) when
 * no connection could be made, didFailWithGetRequest(url) when connected but no good reply came
 * (the camera restarts without replying after an update).
 */
public class CommBaseActivity extends Activity
{
	/**
	 * Marks the parts of the upload body. The Content-Type header in startHttpRequest and both
	 * delimiters in writeFilePart must use this same string.
	 */
	private static final String BOUNDARY = "----ELCamUploadBoundary";

	/**
	 * Both reserved arguments are ignored. The null file path is what makes startHttpRequest send
	 * a GET.
	 */
	public void startHttpGet(String url, boolean showProgress, String title, String message, Object reserved1, Object reserved2)
	{
		startHttpRequest(url, showProgress, title, message, null);
	}

	/**
	 * The reserved arguments are ignored. A null filePathName turns this into a plain GET.
	 */
	public void startHttpPostFile(String url, boolean showProgress, String title, String message, String filePathName, Object reserved1,
			Object reserved2)
	{
		startHttpRequest(url, showProgress, title, message, filePathName);
	}

	/**
	 * Empty hook for subclasses. It is called on the UI thread with the response decoded as UTF-8.
	 */
	public void didFinishWithGetRequest(String requestString, String resultString)
	{
	}

	/**
	 * Empty hook. requestString is null when connect() threw, and is the URL when the connection
	 * opened but no 200 body came back.
	 */
	public void didFailWithGetRequest(String requestString)
	{
	}

	public String getPreferenceString(String key)
	{
		// Returns null for a key that was never set.
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
	}

	public void setPreferenceString(String key, String value)
	{
		// commit() writes before returning, so a getPreferenceString right after sees the new
		// value.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).commit();
	}

	// A null filePathName sends a GET; otherwise the file is posted as the multipart field "file".
	private void startHttpRequest(final String url, boolean showProgress, String title, String message, final String filePathName)
	{
		// Built on the caller's thread before the worker starts. It stays null when no progress is
		// wanted, and the UI-thread runnable checks for that.
		final ProgressDialog progressDialog = showProgress ? ProgressDialog.show(this, title, message) : null;
		new Thread()
		{
			@Override
			public void run()
			{
				// Becomes true only once connect() returns. An exception before that point reports
				// null; any failure after it reports the URL.
				boolean connected = false;
				String body = null;
				HttpURLConnection connection = null;
				try
				{
					connection = (HttpURLConnection) new URL(url).openConnection();
					// Allows 5 s to open the connection and 10 s for each read. Going past either
					// throws an IOException, which is caught below.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(10000);
					if (filePathName != null)
					{
						// Output has to be enabled before connect() so that a body can be written.
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					}
					connection.connect();
					connected = true;
					if (filePathName != null)
					{
						// The whole body is written and its stream closed before getResponseCode,
						// which waits for the reply.
						writeFilePart(connection.getOutputStream(), filePathName);
					}
					// Any status other than 200 leaves body null. For example, a 500 reply reports
					// as a failure carrying the URL.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						body = new String(readAll(connection.getInputStream()), "UTF-8");
					}
				} catch (IOException e)
				{
					// Timeouts and every other I/O error are only logged. The outcome is decided
					// afterwards from connected and body.
					Log.w("CommBaseActivity", url + ": " + e);
				} finally
				{
					// Runs on success, on a non-200 reply and on an exception.
					if (connection != null)
						connection.disconnect();
				}
				final String resultString = body;
				// For example, an unreachable host throws inside connect(), so connected stays
				// false and failedRequest is null.
				final String failedRequest = connected ? url : null;
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						if (progressDialog != null)
							progressDialog.dismiss();
						// A 200 reply with an empty body gives "", not null, so it still counts as
						// success.
						if (resultString != null)
							didFinishWithGetRequest(url, resultString);
						else
							didFailWithGetRequest(failedRequest);
					}
				});
			}
		}.start();
	}

	private static void writeFilePart(OutputStream out, String filePathName) throws IOException
	{
		// Keeps what follows the last '/'. "/sdcard/Music/one.mp3" gives "one.mp3", and a path
		// with no '/' is used whole because lastIndexOf returns -1.
		String fileName = filePathName.substring(filePathName.lastIndexOf('/') + 1);
		out.write(("--" + BOUNDARY + "\r\n" + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		// The whole file is read into memory before it is written out.
		out.write(readAll(new FileInputStream(filePathName)));
		// The closing delimiter has a trailing "--", which ends the multipart body.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		// Closing the stream finishes the request body before the response is read.
		out.close();
	}

	// reads in to its end and closes it
	private static byte[] readAll(InputStream in) throws IOException
	{
		// For an empty stream the loop never runs and an empty array is returned.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, n);
		// The stream is closed here, so callers must not use it again.
		in.close();
		return bytes.toByteArray();
	}
}
