/*
 * Runs a JavaScript console that takes JSON requests from a loopback socket and from a Pusher
 * presence channel, and runs them against whichever DebugInterface a view has registered. Code and
 * completion requests are posted to the registered view's Handler, and the caller blocks until
 * they finish, with results passed back through shared fields under HANDLE_LOCK. A separate
 * HandlerThread serializes Pusher connection attempts and batched forwarding of log lines to the
 * channel. Binding triggers the first connect, and disconnects retry every ten seconds while
 * running.
 */
package com.brinorio.android;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.brinorio.TimeFormat;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.log.LogWriter;
import com.brinorio.log.Logger;
import com.brinorio.rhino.DebugInterface;
import com.brinorio.rhino.JavascriptArray;
import com.obvovan.pusherclient.ChannelListener;
import com.obvovan.pusherclient.Pusher;
import com.obvovan.pusherclient.PusherListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Accepts one JSON request per line on TCP port 3015, and the same requests
 * through the Pusher "run" event.
 */

public class JsDebuggerService extends Service
{
	private static final Logger log = Logger.get("JsDebuggerService");

	/**
	 * Cleared only in onDestroy; it ends the accept loop, the per-connection read loop and the
	 * reconnect cycle.
	 */
	private boolean running = true;

	public class LocalBinder extends Binder
	{
		public JsDebuggerService getService()
		{
			return JsDebuggerService.this;
		}
	}

	/**
	 * Does nothing before onCreate has built the client; the reconnect runs on the Pusher thread
	 * and only happens if a development server is configured.
	 */
	public void restart()
	{
		if (pusher != null)
		{
			pusher.disconnect();
			Message message = new Message();
			message.what = MSG_CONNECT;
			pusherHandler.sendMessage(message);
		}
	}

	/**
	 * The first matching key wins, in the order quit, hello, complete, code, so
	 * {"code":"x","complete":"y"} is treated as a completion. Null is returned only for quit, and
	 * any exception becomes a status "error" response carrying e.toString().
	 */
	private JSONObject execute(JSONObject input)
	{
		JSONObject result = new JSONObject();
		try
		{
			if (input.has("quit"))
				return null;
			else if (input.has("hello"))
			{
				result.put("status", "hello");
				result.put("message", "Welcome to the Acme javascript console!");
			}
			else if (input.has("complete"))
			{
				final String prefix = (String) input.get("complete");
				// Reset first so that with no view registered the reply is an empty completion
				// list.
				completions = Collections.emptyList();
				if (currentInterface != null)
				{
					handleAndWait(new Runnable()
					{
						@Override
						public void run()
						{
							completions = currentInterface.complete(prefix);
						}
					});
				}
				result.put("status", "success");
				JavascriptArray completionArray = new JavascriptArray(completions.toArray());
				result.put("completions", completionArray);
			}
			else if (input.has("code"))
			{
				final String code = (String) input.get("code");
				result.put("cmd", code);
				if (currentInterface != null)
				{
					// Cleared before dispatch so values from an earlier request cannot be reported
					// for this one.
					jsResult = null;
					error = null;
					handleAndWait(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								jsResult = currentInterface.execute(code);
							}
							catch (Exception e)
							{
								error = e;
							}
						}
					});
					// An exception caught on the view thread is rethrown here so the outer catch
					// turns it into an error reply.
					if (error != null)
						throw error;
					if (jsResult == null)
						result.put("status", "incomplete");
					else
					{
						result.put("status", "success");
						result.put("result", jsResult);
					}
				}
				else
				{
					result.put("status", "error");
					result.put("error", "No view connected.");
				}
			}
			else
			{
				result.put("status", "error");
				result.put("error", "Unknown request type");
			}
		}
		catch (Exception e)
		{
			log.warn("err", e);
			try
			{
				result.put("status", "error");
				result.put("error", e.toString());
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * The message is sent while holding HANDLE_LOCK. DebugHandler needs that lock to run, and wait
	 * releases it, so the notify cannot fire before waiting starts. The wait is capped at 5000 ms,
	 * after which the caller reads whatever the shared fields hold.
	 */
	private void handleAndWait(Runnable runnable) throws InterruptedException
	{
		Message m = new Message();
		m.obj = runnable;
		synchronized (HANDLE_LOCK)
		{
			currentHandler.sendMessage(m);
			HANDLE_LOCK.wait(5000);
		}
	}

	private static final Object HANDLE_LOCK = new Object();

	private class DebugHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg)
		{
			synchronized (HANDLE_LOCK)
			{
				Runnable runnable = (Runnable) msg.obj;
				runnable.run();
				HANDLE_LOCK.notifyAll();
			}
		}
	}

	private Collection<String> completions;
	private String jsResult;
	private Exception error;
	private DebugInterface currentInterface;
	private DebugHandler currentHandler;

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must be called from a
	 * Looper thread, and requests then run on that thread.
	 */
	public void registerInterface(DebugInterface i)
	{
		currentInterface = i;
		currentHandler = new DebugHandler();
	}

	/**
	 * Only the currently registered interface can clear itself, so a late call from an older view
	 * leaves a newer registration intact.
	 */
	public void unregisterInterface(DebugInterface i)
	{
		if (currentInterface == i)
		{
			currentInterface = null;
			currentHandler = null;
		}
	}

	private final IBinder myBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		// Every bind queues a connect attempt on the Pusher thread.
		Message message = new Message();
		message.what = MSG_CONNECT;
		pusherHandler.sendMessage(message);
		return myBinder;
	}

	private static final int MSG_CONNECT = 1;
	private static final int MSG_SEND_LOGS = 2;

	private Pusher pusher;
	private Handler pusherHandler;
	private Looper pusherLooper;
	private Thread listeningThread;
	private ServerSocket server;

	private Pusher.Channel channel;

	private String getDeviceUserId()
	{
		return DeviceData.getDeviceId(this);
	}

	private String getPusherChannel()
	{
		return "presence-device-" + getDeviceUserId();
	}

	private String getDeviceDescription()
	{
		return DeviceData.getDeviceDescription();
	}

	/**
	 * Returns null when no development server is set. Otherwise it asks the server's auth_device
	 * endpoint with URI-encoded channel, socket, device, token, app name and description, and
	 * parses the body as JSON.
	 */
	private JSONObject getAuthData(String socketId) throws Exception
	{
		JSONObject result = null;
		SharedPreferenceSettings settings = Env.getSettings(this);
		String server = settings.getDevelopmentServer();
		if (server != null)
		{
			String appName = Env.getApplication(this, null).getName();
			HttpRequestBase get = new HttpGet(server + "/auth_device?" +
					"channel_name=" + Uri.encode(getPusherChannel()) +
					"&socket_id=" + Uri.encode(socketId) +
					"&device_id=" + Uri.encode(getDeviceUserId()) +
					"&token=" + Uri.encode(settings.getDevelopmentToken()) +
					"&app_name=" + Uri.encode(appName) +
					"&description=" + Uri.encode(getDeviceDescription()));
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			// The body is read before the connection manager is shut down, since the content
			// stream depends on the open connection.
			String responseString = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
			client.getConnectionManager().shutdown();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			{
				// Short bodies, under 200 characters, are kept in the error text, and longer ones
				// are dropped.
				if (responseString.length() < 200)
					throw new Exception("Authentication failed: " + response.getStatusLine().getReasonPhrase() + ": " + responseString);
				throw new Exception("Authentication failed: " + response.getStatusLine().getReasonPhrase());
			}
			result = new JSONObject(responseString);
		}
		return result;
	}

	private final PusherListener eventListener = new PusherListener()
	{

		@Override
		public void onConnect(String socketId)
		{
			JSONObject authData;
			try
			{
				authData = getAuthData(socketId);
			}
			catch (Exception e)
			{
				log.warn("Auth Error", e);
				// Returning here leaves channel null, so nothing is subscribed and no logs are
				// queued.
				return;
			}
			channel = pusher.subscribe(getPusherChannel(), authData);
			channel.bind("run", new ChannelListener()
			{
				@Override
				public void onMessage(String event)
				{
					log.trace("Received bound channel message: " + event);
					try
					{
						JSONObject messageJson = new JSONObject(event);
						// The event's "data" field is itself a JSON string and is parsed again to
						// get the request.
						String data = messageJson.getString("data");
						JSONObject input = new JSONObject(data);
						JSONObject output = execute(input);
						channel.send("client-response", output);
					}
					catch (JSONException e)
					{
						log.warn("Client JSON Error", e);
					}
				}
			});
		}

		@Override
		public void onMessage(String message)
		{
			// It's possible to set up a default message handler, we won't bother.
		}

		@Override
		public void onDisconnect()
		{
			// A null channel stops log queuing until the next successful connect, and the retry is
			// delayed 10000 ms.
			channel = null;
			if (running)
			{
				Message message = new Message();
				message.what = MSG_CONNECT;
				pusherHandler.sendMessageDelayed(message, 10000);
			}
		}

	};

	private Handler.Callback pusherCallback = new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			if (msg.what == MSG_CONNECT)
			{
				// Connects only with a development server configured and no live connection, so
				// repeated connect messages from bind, restart and disconnect do not open a second
				// one.
				if (Env.getSettings(JsDebuggerService.this).getDevelopmentServer() != null)
				{
					if (!pusher.isConnected())
						pusher.connect();
				}
			}
			else if (msg.what == MSG_SEND_LOGS)
			{
				if (channel != null)
				{
					// Every log line posts its own delayed message, so pending ones are removed
					// and one batch carries the whole burst.
					pusherHandler.removeMessages(MSG_SEND_LOGS);
					List<String> logCopy;
					// The queue is copied and cleared under its lock so log writers on other
					// threads can keep adding while the batch is sent.
					synchronized (logQueue)
					{
						logCopy = new ArrayList<String>(logQueue);
						logQueue.clear();
					}
					if (logCopy.size() > 0)
					{
						JSONArray json = new JSONArray(logCopy);
						try
						{
							JSONObject jsonOut = new JSONObject();
							jsonOut.put("messages", json);
							channel.send("client-log", jsonOut);
						}
						catch (JSONException e)
						{
							log.warn("JSON Error", e);
						}
					}
				}
			}
			return true;
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The log writer is added last because it posts to pusherHandler, which must exist by
		// then.
		pusher = new Pusher("YOUR_PUSHER_APP_KEY");
		pusher.setPusherListener(eventListener);
		HandlerThread pusherThread = new HandlerThread("PusherDebugging");
		pusherThread.start();
		pusherLooper = pusherThread.getLooper();
		pusherHandler = new Handler(pusherLooper, pusherCallback);
		listeningThread = new Thread(listener, "JsDebuggerService");
		listeningThread.start();
		Logger.addWriter(logWriter);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		running = false;
		Logger.removeWriter(logWriter);
		pusherLooper.quit();
		// Closing the server socket makes a blocked accept throw, and together with running being
		// false this ends the listening thread.
		listeningThread.interrupt();
		IOUtils.closeQuietly(server);
	}

	private Runnable listener = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Binds to loopback with a backlog of 50. If that fails, the thread exits and only
				// the Pusher path remains.
				server = new ServerSocket(3015, 50, InetAddress.getByName(null));
			}
			catch (IOException e)
			{
				log.warn("Unable to listen for TCP/USB connections", e);
				return;
			}

			while (running)
			{
				Socket connection = null;
				try
				{
					connection = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					PrintWriter out = new PrintWriter(connection.getOutputStream());
					// Requests run once one of the connection's requests has carried the development token
					boolean authorized = false;
					while (running)
					{
						String line = in.readLine();
						// A null line means the client closed its side, which ends this
						// connection.
						if (line == null)
							break;

						try
						{
							JSONObject input = new JSONObject(line);
							// The token is read from settings for every line, so a change applies
							// at once, and a null setting never authorizes.
							String token = Env.getSettings(JsDebuggerService.this).getDevelopmentToken();
							authorized |= token != null && token.equals(input.optString("token", null));
							JSONObject output = authorized ? execute(input) : new JSONObject().put("status", "error").put("error", "Not authorized");
							// Only a quit request yields null, which ends the connection with
							// "Goodbye."
							if (output == null)
								break;
							out.println(output.toString());
							out.flush();
						}
						catch (JSONException e)
						{
							// A malformed line is logged and skipped while the connection stays
							// open.
							log.warn("Client JSON Error", e);
						}
					}
					out.println("Goodbye.");
					out.flush();
					in.close();
					out.close();
					connection.close();
				}
				catch (IOException e)
				{
					// An I/O error drops only this connection, and the loop goes on to accept the
					// next one.
					log.warn("IO Error", e);
				}
				finally
				{
					IOUtils.closeQuietly(connection);
				}
			}
			IOUtils.closeQuietly(server);
		}
	};

	private final List<String> logQueue = new ArrayList<String>();

	private LogWriter logWriter = new LogWriter()
	{
		@Override
		public void log(String componentName, int level, String message, Throwable exception)
		{
			// Lines below DEBUG, and all lines while no channel is subscribed, are dropped rather
			// than queued.
			if (level >= Logger.DEBUG && channel != null)
			{
				// The suffix is tenths of a second: a clock reading ending in 1234567 ms gives 567
				// / 100 = 5, so ".5".
				String msg = TimeFormat.getFullTime(Calendar.getInstance()) + "." +
						(System.currentTimeMillis() % 1000 / 100) + " [" +
						Logger.getLevelText(level) + "] " +
						componentName + ": " + message;
				if (exception != null)
					msg += "\n" + exception.toString();
				synchronized (logQueue)
				{
					logQueue.add(msg);
				}
				Message msgSend = new Message();
				msgSend.what = MSG_SEND_LOGS;
				// The one-second delay lets lines arriving close together go out in a single
				// batch.
				pusherHandler.sendMessageDelayed(msgSend, 1000);
			}
		}
	};
}
