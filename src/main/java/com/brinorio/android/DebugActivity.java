/*
 * Lets a developer switch development mode and see the development server, taking values from the
 * launching intent's URI query. onCreate writes any dev, dev_server and token parameters into the
 * shared settings, then starts and binds the JavaScript debugger service. onResume copies the
 * settings into the checkbox and text view. onPause writes the checkbox back and, if the service
 * has connected, restarts it and unbinds. onDestroy unbinds only when onPause never did.
 */
package com.brinorio.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brinorio.android.impl.SharedPreferenceSettings;

public class DebugActivity extends SherlockActivity {

	private SharedPreferenceSettings settings;
	private CheckBox developmentMode;
	private TextView server;
	private JsDebuggerService mBoundService;
	/**
	 * True from a successful bindService until onPause unbinds; onDestroy reads it so the
	 * connection is released once.
	 */
	private boolean bound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug);

		settings = Env.getSettings(this);

		Uri data = getIntent().getData();

		if (data != null) {

			String dev = data.getQueryParameter("dev");
			if (dev != null) {
				// Any value other than "enabled", such as "disabled" or "1", turns development
				// mode off; an absent parameter leaves the setting unchanged.
				if (dev.equals("enabled")) {
					settings.setDevelopmentMode(true);
				} else {
					settings.setDevelopmentMode(false);
				}
			}

			// This local shadows the server field, which is assigned from the layout further down.
			// The token is stored only when a server is given, and is null if the URI lacks it.
			String server = data.getQueryParameter("dev_server");
			if (server !=null) {
				settings.setDevelopmentServer(server);
				settings.setDevelopmentToken(data.getQueryParameter("token"));
			}
		}

		developmentMode = (CheckBox) findViewById(R.id.CheckDevelopmentMode);
		server = (TextView) findViewById(R.id.TextDevelopmentServer);

		// Launch the javascript debugger
		Intent jsDebugger = new Intent(this, JsDebuggerService.class);
		this.startService(jsDebugger);
		// Flags of 0 mean the bind does not create the service, so the startService call above
		// must come first to have it running.
		bound = this.bindService(jsDebugger, mConnection, 0);
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((JsDebuggerService.LocalBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		developmentMode.setChecked(settings.isDevelopmentMode());
		server.setText(settings.getDevelopmentServer());
	}

	@Override
	protected void onPause() {
		super.onPause();
		settings.setDevelopmentMode(developmentMode.isChecked());

		if (mBoundService != null) {
			mBoundService.restart();
			unbindService(mConnection);
			mBoundService = null;
			bound = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Still bound when the service had not connected by the time the screen paused
		if (bound) {
			unbindService(mConnection);
		}
	}

}
