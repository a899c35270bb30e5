/*
 * Stand-in for the ELCam Wi-Fi camera (a device: not rebuilt). It serves the camera's HTTP CGI
 * commands on <elcam.ip>:80 and holds the camera's state (params, light, temperature, snapshot
 * button, audio to send, frame colour, what was uploaded and talked), which the stand-in for the
 * native library reads.
 */
package com.evviro.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the camera's CGI commands over plain HTTP/1.0, with one daemon thread per connection,
 * each request answered at most once and then closed, while other code reads and sets the shared
 * state through the public fields and synchronized methods. Parameters start from fixed defaults
 * for three encoder channels, Wi-Fi and volumes. List and default match keys by group prefix, so a
 * missing group lists or resets nothing. Update sets every key equal to or ending in "." plus the
 * name, so a short name such as Width changes all three channels. An update or restart_codec
 * closes the connection with no reply, and any other unknown command gets 404.
 */
public class CameraStandIn
{
	/** The camera that is up, or null while none is. */
	public static volatile CameraStandIn running;

	private final Map<String, String> defaults = new LinkedHashMap<>();
	private final Map<String, String> params = new LinkedHashMap<>();
	public volatile boolean lightOn;
	public volatile double temperature = 24.5;
	public volatile boolean snapshotButtonPressed;
	public volatile int frameColour = 0xff2e7d32;
	public volatile byte[] playingMp3;
	/** Bytes of the last talk stream, once it has ended. */
	public volatile long talkBytes;
	private final ByteArrayOutputStream audioToSend = new ByteArrayOutputStream();
	private ServerSocket server;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	public CameraStandIn()
	{
		String[][] channels = { { "Sub0", "ENC_TYPE_MPEG", "320", "15" }, { "Sub1", "ENC_TYPE_MPEG", "640", "25" },
				{ "Sub2", "ENC_TYPE_H264", "640", "25" } };
		for (String[] channel : channels)
		{
			String prefix = "DvrEncChannelParam." + channel[0];
			defaults.put(prefix + ".Enabled", "DVR_ENC_EBST_ENABLE");
			defaults.put(prefix + ".EncType", channel[1]);
			defaults.put(prefix + ".Dim.Width", channel[2]);
			defaults.put(prefix + ".Enc.FrameRate", channel[3]);
		}
		defaults.put("Root.Network.Interface1.WiFi.SSID", "ELCam-0001");
		defaults.put("Root.Network.Interface1.WiFi.WPAPSK", "12345678");
		defaults.put("Root.AudioVolume.Mic", "5");
		defaults.put("Root.AudioVolume.Spk", "7");
		params.putAll(defaults);
	}

	public synchronized String param(String key)
	{
		return params.get(key);
	}

	public synchronized void setParam(String key, String value)
	{
		params.put(key, value);
	}

	/** Queues PCM audio that the camera sends to the phone. */
	public synchronized void sendAudio(byte[] pcm)
	{
		audioToSend.write(pcm, 0, pcm.length);
	}

	public synchronized boolean hasAudio()
	{
		return audioToSend.size() > 0;
	}

	/** Moves up to buffer.length queued audio bytes into buffer and returns how many. */
	public synchronized int takeAudio(byte[] buffer)
	{
		// The bytes past n stay queued in order: 3000 queued bytes and a 1024-byte buffer leave
		// 1976.
		byte[] queued = audioToSend.toByteArray();
		int n = Math.min(buffer.length, queued.length);
		System.arraycopy(queued, 0, buffer, 0, n);
		audioToSend.reset();
		audioToSend.write(queued, n, queued.length - n);
		return n;
	}

	public void start() throws IOException
	{
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("elcam.ip")), 80));
		running = this;
		final ServerSocket listening = server;
		Thread acceptor = new Thread("camera-stand-in")
		{
			@Override
			public void run()
			{
				while (!listening.isClosed())
				{
					try
					{
						final Socket client = listening.accept();
						Thread handler = new Thread("camera-stand-in-client")
						{
							@Override
							public void run()
							{
								serve(client);
							}
						};
						handler.setDaemon(true);
						handler.start();
					} catch (IOException closed)
					{
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** The camera goes away: its open connections drop, and none is accepted until start is called again. */
	public void stop() throws IOException
	{
		running = null;
		server.close();
		for (Socket client : clients)
			client.close();
	}

	private void serve(Socket client)
	{
		clients.add(client);
		try
		{
			InputStream in = client.getInputStream();
			String requestLine = readLine(in);
			int contentLength = 0;
			for (String header = readLine(in); header != null && header.length() > 0; header = readLine(in))
			{
				if (header.toLowerCase().startsWith("content-length:"))
					contentLength = Integer.parseInt(header.substring(15).trim());
			}
			if (requestLine == null)
				return;
			String target = requestLine.split(" ")[1];
			int mark = target.indexOf('?');
			String path = mark < 0 ? target : target.substring(0, mark);
			List<String[]> query = new ArrayList<>();
			for (String pair : mark < 0 ? new String[0] : target.substring(mark + 1).split("&"))
			{
				String[] keyValue = pair.split("=", 2);
				query.add(new String[] { keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "" });
			}
			String action = value(query, "action");
			String reply = null;
			if (path.equals("/param.cgi") && "list".equals(action))
			{
				reply = list(value(query, "group"));
			} else if (path.equals("/param.cgi") && "update".equals(action))
			{
				update(query);
			} else if (path.equals("/param.cgi") && "default".equals(action))
			{
				reply = backToDefaults(value(query, "group"));
			} else if (path.equals("/ioctl.cgi") && "stop_mp3".equals(action))
			{
				playingMp3 = null;
				reply = "OK";
			} else if (path.equals("/output.cgi") && ("5:\\".equals(action) || "5:/".equals(action)))
			{
				lightOn = action.equals("5:\\");
				reply = "OK";
			} else if (path.equals("/audio.upload") && "mp3".equals(value(query, "format")))
			{
				playingMp3 = filePart(in.readNBytes(contentLength));
				reply = "OK";
			} else if (path.equals("/audio.upload") && "g711".equals(value(query, "format")))
			{
				talkBytes = in.readAllBytes().length;
				reply = "OK";
			} else if (!(path.equals("/ioctl.cgi") && "restart_codec".equals(action)))
			{
				respond(client.getOutputStream(), "404 Not Found", "");
			}
			// an update or restart_codec restarts the camera: the connection closes with no reply
			if (reply != null)
				respond(client.getOutputStream(), "200 OK", reply);
		} catch (IOException | RuntimeException e)
		{
			// the client went away or sent something that is not HTTP
		} finally
		{
			clients.remove(client);
			try
			{
				client.close();
			} catch (IOException ignored)
			{
			}
		}
	}

	private synchronized String list(String group)
	{
		StringBuilder lines = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet())
		{
			if (group != null && param.getKey().startsWith(group))
				lines.append(lines.length() > 0 ? "\n" : "").append(param.getKey()).append('=').append(param.getValue());
		}
		return lines.toString();
	}

	private synchronized void update(List<String[]> query)
	{
		for (String[] keyValue : query)
		{
			for (Map.Entry<String, String> param : params.entrySet())
			{
				if (!keyValue[0].equals("action") && (param.getKey().equals(keyValue[0]) || param.getKey().endsWith("." + keyValue[0])))
					param.setValue(keyValue[1]);
			}
		}
	}

	private synchronized String backToDefaults(String group)
	{
		for (Map.Entry<String, String> param : defaults.entrySet())
		{
			if (group != null && param.getKey().startsWith(group))
				params.put(param.getKey(), param.getValue());
		}
		return list(group);
	}

	private static String value(List<String[]> query, String key)
	{
		for (String[] keyValue : query)
		{
			if (keyValue[0].equals(key))
				return keyValue[1];
		}
		return null;
	}

	// The file's bytes inside a multipart/form-data body: after the part's headers, before the closing boundary.
	private static byte[] filePart(byte[] body)
	{
		String text = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n") + 4;
		int end = text.lastIndexOf("\r\n--");
		return start < 4 || end < start ? body : Arrays.copyOfRange(body, start, end);
	}

	private static void respond(OutputStream out, String status, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
				.getBytes("UTF-8"));
		out.write(bytes);
		out.flush();
	}

	// One header line; both "\r\n" and the "\n" that PrintStream.println writes end it.
	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read())
		{
			if (c == -1)
				return line.length() > 0 ? line.toString() : null;
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}
}
