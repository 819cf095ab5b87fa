/*
 * Static helpers that tie the enrollment state kept in shared-preference settings to the remote
 * service, the data stores and the loaded application. Every method builds a fresh
 * SharedPreferenceSettings from the context rather than holding one, so there is no shared state
 * here beyond what the settings persist. enroll purges local data and files when the account ID
 * changes, then stores the new credentials. unenroll clears settings, deletes the apps directory
 * and requests a restart.
 */
package com.brinorio.android;

import android.content.Context;

import com.brinorio.Message;
import com.brinorio.Settings;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.data.ObjectStoreSet;
import com.brinorio.data.SQLiteStore;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.remote.SyncInterface;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.DevLog;
import com.brinorio.schema.Schema;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Env
{
	public static final Logger log = Logger.get("Env");

	public static SharedPreferenceSettings getSettings(Context context)
	{
		return new SharedPreferenceSettings(context);
	}

	public static String getUserName(Context context)
	{
		// Returns null when not enrolled; if the application fails to load, the name is looked up
		// with a null store instead of giving up.
		SharedPreferenceSettings settings = getSettings(context);
		String userName = null;
		if (settings.isEnrolled())
		{
			Application app;
			try
			{
				app = getApplication(context, null);
			}
			catch (IOException e)
			{
				log.error("Failed to load application", e);
				app = null;
			}
			if (app == null)
				userName = settings.getUserName(null);
			else
			{
				SQLiteStore store = getStore(context, app);
				userName = settings.getUserName(store);
			}
		}
		return userName;
	}

	public static boolean isEnrolled(Context context)
	{
		SharedPreferenceSettings settings = getSettings(context);
		return settings.isEnrolled();
	}

	public static void unenroll(Context context)
	{
		SharedPreferenceSettings settings = getSettings(context);
		settings.unenroll();
		try {
			File appsDir = ApplicationSync.getAppsDir(context);
			FileUtils.deleteDirectory(appsDir);
		}
		catch (Exception e) {
			log.warn("Unable to delete apps directory", e);
		}
		ViewCloser.requestRestart(context);
	}

	public static void enroll(Context context, String baseURL, Message.UserCredentials userCredentials)
	{
		String appName = userCredentials.getAppName();
		String accountId = userCredentials.getAccountId();
		// isDifferentAccount is false when no account was stored before, so a first enrollment
		// never purges anything.
		if (isDifferentAccount(context, accountId))
		{
			log.info("Account ID changed to " + accountId + " - deleting data");
			DatabaseHelper.purgeAll(context);
			deleteAppFiles(context);
			SyncImplementation.clearTemporaryData();
		}
		SharedPreferenceSettings settings = getSettings(context);
		settings.enroll(userCredentials);
		settings.setBaseURL(baseURL);
		settings.setApplicationName(appName);
		// Any label from a previous enrollment is cleared; save runs only after every field is
		// set.
		settings.setApplicationLabel(null);
		settings.save();
		DevLog.getInstance().clear();
	}

	private static boolean isDifferentAccount(Context context, String accountId)
	{
		SharedPreferenceSettings settings = getSettings(context);
		String oldAccountId = settings.getAccountId();
		// Example: stored "A" and new "B" gives true, stored "A" and new null gives true, stored
		// null gives false whatever is passed.
		return oldAccountId != null && !oldAccountId.equals(accountId);
	}

	public static boolean willLoseData(android.content.Context context, String accountId)
	{
		// Data counts as lost only when something is queued and the account differs; an empty
		// queue short-circuits before the account check.
		if (StorageDiagnostic.getTotalQueueSize(context) == 0)
			return false;

		return isDifferentAccount(context, accountId);
	}

	public static String getAccountId(Context context)
	{
		SharedPreferenceSettings settings = getSettings(context);
		return settings.getAccountId();
	}

	/**
	 * Each directory is deleted in its own try, so a failure on one is logged and the remaining
	 * directories are still attempted.
	 */
	private static void deleteAppFiles(Context context)
	{
		try
		{
			FileUtils.deleteDirectory(context.getCacheDir());
		}
		catch (Exception e)
		{
			log.warn("Unable to delete cache directory", e);
		}
		try
		{
			FileUtils.deleteDirectory(StoragePath.getExternalCacheDir(context));
		}
		catch (Exception e)
		{
			log.warn("Unable to delete cache directory", e);
		}
		try
		{
			FileUtils.deleteDirectory(StoragePath.getExternalStorageDir(context));
		}
		catch (Exception e)
		{
			log.warn("Unable to delete external files", e);
		}
	}

	public static AndroidRemoteService getRemote(Context context)
	{
		AndroidRemoteService remote = null;
		// Null is returned when not enrolled, so callers must check before use.
		if (isEnrolled(context))
		{
			Settings settings = getSettings(context);
			remote =  new AndroidRemoteService(context, settings.getBaseURL());
			remote.setAuthDetails(settings.getEnrollmentId(), settings.getKey());
		}
		return remote;
	}

	public static SyncInterface getSyncInterface(Context context)
	{
		return AndroidSyncImplementation.getSyncInterface(context);
	}

	/**
	 * A null application yields a null store; otherwise a new SQLiteStore is built from the
	 * application's schema on each call.
	 */
	public static SQLiteStore getStore(Context context, com.brinorio.rhino.Application app)
	{
		if (app == null)
			return null;
		Schema schema = app.getSchema();
		return new SQLiteStore(schema, context);
	}

	/**
	 * Null when there is no application; the main slot gets the schema-backed SQLite store and the
	 * local slot the application's temporary store.
	 */
	public static ObjectStoreSet getStores(Context context, com.brinorio.rhino.Application app)
	{
		ObjectStoreSet storeSet = null;
		if (app != null)
		{
			storeSet = new ObjectStoreSet();
			storeSet.putMain(getStore(context, app));
			storeSet.putLocal(TemporaryStorage.getTemporaryStore(app).getStore());
		}
		return storeSet;
	}

	public static com.brinorio.rhino.Application getApplication(Context context, String name) throws IOException
	{
		return ApplicationSync.loadApplication(context, name);
	}

}
