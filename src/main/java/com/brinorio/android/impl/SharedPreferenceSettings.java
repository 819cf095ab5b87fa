/*
 * Keeps the device's enrollment, chosen backend, application and developer settings in one private
 * shared-preferences file. All writes go through a single pending editor that edit() creates on
 * first use and save() commits and discards. enroll, setBaseURL and the application setters only
 * stage changes, so a caller must call save afterwards. unenroll and the developer setters save at
 * once. Because the editor is shared, saving also commits any enrollment changes staged before
 * that call.
 */
package com.brinorio.android.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinorio.Message;
import com.brinorio.Settings;
import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.data.ObjectStore;

/**
 * The device's enrollment and developer settings, kept in the app's shared preferences. Changes to
 * the enrollment are collected and written by save(); unenroll and the developer settings are
 * written at once.
 */
public class SharedPreferenceSettings implements Settings {

	/**
	 * The name of the shared-preferences file; every key below lives in it.
	 */
	private static final String PREFERENCES = "com.brinorio.settings";

	private static final String ENROLLMENT_ID = "enrollment_id";
	private static final String KEY = "key";
	private static final String ACCOUNT_ID = "account_id";
	private static final String USER_ID = "user_id";
	private static final String USER_TYPE = "user_type";
	private static final String BASE_URL = "base_url";
	private static final String APPLICATION_NAME = "application_name";
	private static final String APPLICATION_LABEL = "application_label";
	private static final String DEVELOPMENT_MODE = "development_mode";
	private static final String DEVELOPMENT_SERVER = "development_server";
	private static final String DEVELOPMENT_TOKEN = "development_token";

	private final SharedPreferences preferences;
	/**
	 * Holds the changes staged since the last save; it is null when nothing is pending.
	 */
	private SharedPreferences.Editor editor;

	public SharedPreferenceSettings(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Reuses the one pending editor so that all staged changes are committed together by the next
	 * save.
	 */
	private SharedPreferences.Editor edit() {
		if (editor == null) {
			editor = preferences.edit();
		}
		return editor;
	}

	/**
	 * Writes the changes made since the last save.
	 */
	public void save() {
		if (editor != null) {
			// commit writes synchronously, and the editor is dropped so the next change starts a
			// new batch.
			editor.commit();
			editor = null;
		}
	}

	public boolean isEnrolled() {
		// Both keys must be present. An enrollment id without a base URL, for example before
		// setBaseURL has been saved, does not count as enrolled.
		return preferences.contains(ENROLLMENT_ID) && preferences.contains(BASE_URL);
	}

	public void enroll(Message.UserCredentials credentials) {
		// The enrollment id arrives as bytes and is stored as the UUID's text form, which
		// getEnrollmentId parses back.
		edit().putString(ENROLLMENT_ID, UUID.from(credentials.getEnrollmentId().toByteArray()).toString())
				.putLong(KEY, credentials.getKey())
				.putString(ACCOUNT_ID, credentials.getAccountId());
		// An enrollment without a user removes any user left from an earlier enrollment, so
		// getUserId then gives null.
		if (credentials.hasUserId()) {
			edit().putString(USER_ID, UUID.from(credentials.getUserId().toByteArray()).toString())
					.putString(USER_TYPE, credentials.getUserType());
		} else {
			edit().remove(USER_ID).remove(USER_TYPE);
		}
	}

	/**
	 * Forgets the credentials, the backend and the application. The account id stays, so that
	 * enrolling into another account later still clears this account's data.
	 */
	public void unenroll() {
		// ACCOUNT_ID is not in the list, which is why the account id survives unenrolling.
		edit().remove(ENROLLMENT_ID).remove(KEY).remove(USER_ID).remove(USER_TYPE).remove(BASE_URL)
				.remove(APPLICATION_NAME).remove(APPLICATION_LABEL);
		save();
	}

	@Override
	public UUID getEnrollmentId() {
		String id = preferences.getString(ENROLLMENT_ID, null);
		// A missing id gives null rather than a parse failure.
		return id == null ? null : UUID.from(id);
	}

	@Override
	public long getKey() {
		// A device that was never enrolled, or has been unenrolled, gives 0.
		return preferences.getLong(KEY, 0);
	}

	public String getAccountId() {
		return preferences.getString(ACCOUNT_ID, null);
	}

	/**
	 * The id of the enrolled user's object, or null when the enrollment names no user.
	 */
	private UUID getUserId() {
		String id = preferences.getString(USER_ID, null);
		return id == null ? null : UUID.from(id);
	}

	/**
	 * The enrolled user's object; null when the enrollment names no user or the store (which may be
	 * null) does not hold it.
	 */
	public Item getUser(ObjectStore store) {
		UUID userId = getUserId();
		String userType = preferences.getString(USER_TYPE, null);
		// The user's type must also be known to the store; otherwise the lookup is skipped and
		// null is returned.
		if (store == null || userId == null || userType == null || store.getObjectType(userType) == null) {
			return null;
		}
		// This can still be null when the store has no object with that id.
		return store.get(userType, userId);
	}

	/**
	 * The display text of the enrolled user's object when the store holds it, otherwise the user's
	 * id; null when the enrollment names no user.
	 */
	public String getUserName(ObjectStore store) {
		UUID userId = getUserId();
		if (userId == null) {
			return null;
		}
		Item user = getUser(store);
		// When the object cannot be found, the stored id's text is shown instead, so an enrolled
		// user always has some name.
		return user == null ? userId.toString() : user.getDisplay();
	}

	@Override
	public String getBaseURL() {
		return preferences.getString(BASE_URL, null);
	}

	public void setBaseURL(String baseURL) {
		// The new URL is only staged; isEnrolled and getBaseURL still see the old value until save
		// is called.
		edit().putString(BASE_URL, baseURL);
	}

	public String getApplicationName() {
		return preferences.getString(APPLICATION_NAME, null);
	}

	public void setApplicationName(String name) {
		edit().putString(APPLICATION_NAME, name);
	}

	public void setApplicationLabel(String label) {
		edit().putString(APPLICATION_LABEL, label);
	}

	public boolean isDevelopmentMode() {
		// Off unless it has been turned on.
		return preferences.getBoolean(DEVELOPMENT_MODE, false);
	}

	public void setDevelopmentMode(boolean developmentMode) {
		// save also commits any enrollment changes still pending in the shared editor.
		edit().putBoolean(DEVELOPMENT_MODE, developmentMode);
		save();
	}

	public String getDevelopmentServer() {
		return preferences.getString(DEVELOPMENT_SERVER, null);
	}

	public void setDevelopmentServer(String server) {
		edit().putString(DEVELOPMENT_SERVER, server);
		save();
	}

	public String getDevelopmentToken() {
		return preferences.getString(DEVELOPMENT_TOKEN, null);
	}

	public void setDevelopmentToken(String token) {
		edit().putString(DEVELOPMENT_TOKEN, token);
		save();
	}
}
