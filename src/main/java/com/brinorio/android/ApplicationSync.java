package com.brinorio.android;

import android.content.Context;

import com.brinorio.android.impl.AndroidRemoteService;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.rhino.ZipApplication;
import com.journeyapps.PluginManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the business-app package on the device: NAME.zip in the apps folder, with the version the
 * backend gave it in NAME.version. The backend tells its package's name and version at app_info
 * and serves the package at app (with the version in the X-App-Version header).
 */
public class ApplicationSync {

	private static final Logger log = Logger.get("ApplicationSync");

	private final AndroidRemoteService remote;

	public ApplicationSync(AndroidRemoteService remote) {
		this.remote = remote;
	}

	public static File getAppsDir(Context context) {
		return new File(context.getFilesDir(), "apps");
	}

	private static File getPackageFile(Context context, String name) {
		return new File(getAppsDir(context), name + ".zip");
	}

	private static File getVersionFile(Context context, String name) {
		return new File(getAppsDir(context), name + ".version");
	}

	/**
	 * The stored package of the named application, preloaded and tagged with its version; a null
	 * name means the enrolled application. Null when no such package is stored.
	 */
	public static ZipApplication loadApplication(Context context, String name) throws IOException {
		if (name == null) {
			name = Env.getSettings(context).getApplicationName();
		}
		if (name == null) {
			return null;
		}
		File file = getPackageFile(context, name);
		if (!file.exists()) {
			return null;
		}
		ZipApplication app = new ZipApplication(file);
		app.setTag(readVersion(context, name));
		app.setPluginManager(PluginManager.getInstance(context));
		app.preload();
		return app;
	}

	private static String readVersion(Context context, String name) throws IOException {
		File file = getVersionFile(context, name);
		return file.exists() ? FileUtils.readFileToString(file, "UTF-8") : null;
	}

	/**
	 * Downloads the backend's package when its version differs from the stored one. Returns whether
	 * a new package was stored; a failure is logged and leaves the stored package as it was.
	 */
	public boolean syncApplication() {
		Context context = remote.getContext();
		try {
			JSONObject info = new JSONObject(new String(get("app_info"), "UTF-8"));
			String name = Env.getSettings(context).getApplicationName();
			if (name == null) {
				name = info.getString("name");
			}
			String version = info.getString("version");
			if (version.equals(readVersion(context, name)) && getPackageFile(context, name).exists()) {
				return false;
			}
			HttpResponse response = execute("app");
			Header versionHeader = response.getFirstHeader("X-App-Version");
			if (versionHeader != null) {
				version = versionHeader.getValue();
			}
			File file = getPackageFile(context, name);
			File part = new File(file.getPath() + ".part");
			FileUtils.copyInputStreamToFile(response.getEntity().getContent(), part);
			if (!part.renameTo(file)) {
				throw new IOException("Unable to store " + file);
			}
			FileUtils.writeStringToFile(getVersionFile(context, name), version, "UTF-8");
			log.info("Stored application " + name + " version " + version);
			return true;
		} catch (IOException e) {
			log.error("Failed to update the application", e);
		} catch (JSONException e) {
			log.error("Failed to update the application", e);
		}
		return false;
	}

	private byte[] get(String path) throws IOException {
		return IOUtils.toByteArray(execute(path).getEntity().getContent());
	}

	/**
	 * A GET of the path under the backend's base URL with the device's credentials and the remote
	 * service's timeouts; any status but 200 throws HttpException.
	 */
	private HttpResponse execute(String path) throws IOException {
		HttpGet request = new HttpGet(remote.getBaseUrl() + path);
		request.setHeader("User-Agent", remote.getUserAgent());
		if (remote.getAuthHeader() != null) {
			request.setHeader("Authorization", remote.getAuthHeader());
		}
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpResponse response = new DefaultHttpClient(params).execute(request);
		int code = response.getStatusLine().getStatusCode();
		if (code != HttpStatus.SC_OK) {
			throw new HttpException(code, response.getStatusLine().getReasonPhrase());
		}
		return response;
	}
}
