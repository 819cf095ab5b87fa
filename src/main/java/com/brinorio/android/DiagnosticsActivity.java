/*
 * Shows an expandable list of diagnostic groups: application info, network, storage, GPS,
 * application errors and developer logs. Each group has a status icon, a message row and optional
 * action buttons. onCreate builds the groups in a fixed order, and updateViews relies on that
 * order when it expands failed groups by position. On resume the activity registers for diagnostic
 * broadcasts, asks Diagnostic to refresh, and updateStatus copies progress and results into the
 * groups before notifying the adapter; every broadcast repeats that pass. The options menu
 * restarts tests, re-enrolls, clears the cache after confirmation, opens the system app details or
 * emails a text report built from the same groups.
 */
package com.brinorio.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brinorio.CodeError;
import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.android.diagnostics.DiagnosticsResult;
import com.brinorio.android.impl.AndroidLog;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.rhino.DevLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ExpandableListActivity;

/**
 * Lists errors related to enrollment/connectivity. It also offers the user a
 * way to resolve the problem..
 */
public class DiagnosticsActivity extends ExpandableListActivity implements ActionBarSherlock.OnCreateOptionsMenuListener, ActionBarSherlock.OnMenuItemSelectedListener {
    public static final Logger log = Logger.get("StatusActivity");

    /**
     * Adapter group positions index this list directly. The order set in onCreate is therefore
     * also the order updateViews expands by index.
     */
    private List<Group> groups = new ArrayList<Group>();

	private Group info;

	private Group network;
	private Group storage;
	private Group gps;
	private Group application;
	private Group devlog;

    /**
     * Each group has one status child followed by one child per action. Child 0 is the message and
     * child n is action n-1.
     */
    private BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The +1 is for the message row at child 0, so a group with two actions has three
            // children.
            return getGroup(groupPosition).getActionCount() + 1;
        }

        @Override
        public Group getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {

            Group group = getGroup(groupPosition);

            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(
                        R.layout.diagnostics_group, parent, false);
            }

            TextView text = (TextView) view.findViewById(R.id.diagnostics_content);
            text.setText(group.name);

            ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.diagnostics_status_switcher);
            ImageView iconView = (ImageView) view.findViewById(R.id.diagnostics_status_icon);

            // Status: 0 = ok, -1 = in progress, -2 = no status icon, anything else = failed
            if (group.status == 0) {
                iconView.setImageResource(R.drawable.icon_tick);
                // Child 0 of the switcher is what shows while a test runs, and child 1 holds the
                // icon; status -2 shows child 1 with an empty image.
                switcher.setDisplayedChild(1);

            } else if (group.status == -1) {
                // Test in progress
                iconView.setImageDrawable(null);
                switcher.setDisplayedChild(0);

            } else if (group.status == -2) {
                iconView.setImageDrawable(null);
                switcher.setDisplayedChild(1);

            } else {
                // updateStatus and the error checks use 2 for failure, which always lands in this
                // branch.
                iconView.setImageResource(R.drawable.icon_cross);
                switcher.setDisplayedChild(1);
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Two view types keep message rows and button rows from being recycled into each
            // other, although getChildView always inflates a new view.
            return childPosition == 0 ? 0 : 1;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            Group group = getGroup(groupPosition);

            View view;
            if (childPosition == 0) {
                view = getLayoutInflater().inflate(
                        R.layout.diagnostics_status, parent, false);
                TextView text = (TextView) view.findViewById(R.id.diagnostics_content);
                text.setText(group.message);

            } else {
                // Child 1 maps to action 0 because child 0 is the message row.
                int action = childPosition - 1;

                view = getLayoutInflater().inflate(
                        R.layout.diagnostics_action, parent, false);
                Button button = (Button) view.findViewById(R.id.diagnostics_button);
                button.setText(group.actionNames.get(action));
                button.setOnClickListener(group.actionListeners.get(action));
            }
            return view;
        }

    };

    /**
     * Refreshes the list, then expands each group whose status is 2 by its fixed position: network
     * 1, storage 2, GPS 3, logs 5. The application group at position 4 is never expanded here.
     * Expanding the log group also marks every developer log message as read, so logs count as
     * seen once an error has been shown.
     */
    private void updateViews() {
    	adapter.notifyDataSetChanged();
    	
    	if (network.status == 2) {
    		getExpandableListView().expandGroup(1);
    	}
    	if (storage.status == 2) {
    		getExpandableListView().expandGroup(2);
    	}
    	if (gps.status == 2) {
    		getExpandableListView().expandGroup(3);
    	}
    	if (devlog.status == 2) {
        	getExpandableListView().expandGroup(5);
        	DevLog.getInstance().markAllAsRead();
    	}
    }

    /**
     * One list row. status uses the adapter's codes. A code above 0 selects the Diagnostic test
     * whose progress and results updateStatus copies in, while code 0 marks groups filled only by
     * this activity. actionNames and actionListeners are parallel lists that addAction keeps the
     * same length.
     */
    private class Group {
        private Group(String name, int code) {
            this.name = name;
            this.code = code;
        }

        int status = 0;
        String name;
        int code;
        String message = null;

        List<String> actionNames = new ArrayList<String>();
        List<View.OnClickListener> actionListeners = new ArrayList<View.OnClickListener>();

        private void addAction(String text, View.OnClickListener listener) {
            actionNames.add(text);
            actionListeners.add(listener);
        }

        int getActionCount() {
            return actionNames.size();
        }
    }

    /**
     * Opens the system settings page for this app. From API 9 it uses the public details action
     * with a package: URI. On API 8 it uses the explicit InstalledAppDetails screen with the
     * package under the extra "pkg", and below that under the longer extra name. startActivity
     * errors are not caught here.
     */
    public static void showInstalledAppDetails(Context context) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        final String packageName = context.getPackageName();
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3 and above
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
        } else { // below 2.3
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? "pkg"
                    : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        context.startActivity(intent);
    }

    /**
     * A running test sets status -1 with its progress text. Otherwise the latest result sets the
     * message "code. description" and a status of 0 or 2, and a group with neither keeps its
     * previous values. The application group (code 400) is polled too, but updateApplicationErrors
     * runs afterwards and overwrites its message and status, so that order decides what is shown.
     */
    private void updateStatus() {
    	// Update diagnostics information
        for (Group group : groups) {
        	if (group.code > 0) {
	            String progress = Diagnostic.getProgress(group.code);
	            if (progress != null) {
	                group.status = -1;
	                group.message = progress;
	            } else {
	            	DiagnosticsResult result = Diagnostic.getLatestResult(group.code);
	            	if (result != null) {
		            	group.message = result.getCode() + ". " + result.getDescription(this);
		            	if (result.isOk()) {
		            		group.status = 0;
		            	} else {
		            		group.status = 2;
		            	}
	            	}
	            }
        	}
        }
        
        // Update Log Information
        updateLogs();
        
        // Update application errors
        updateApplicationErrors();

        updateViews();
    }
    
    /**
     * Status stays -2 (no icon) when there are no errors and becomes 2 when any exist, with each
     * error message on its own line; two errors "a" and "b" give "a\nb\n". A null application and
     * an IOException from loading both report "Application not loaded" with status 2.
     */
    private void updateApplicationErrors() {
		try {
			String text = "";
			int status = -2;
			com.brinorio.rhino.Application app = Env.getApplication(this, null);
			if (app == null) {
				application.message = "Application not loaded";
				application.status = 2;
				return;
			}
			List<CodeError> errors = app.getAllErrors();
			if (errors.size() > 0) {
				status = 2;
				for (CodeError err : errors) {
					text += err.getMessage() + "\n";
				}
			}
			else {
				text = "(No errors)";
			}
			application.message = text;
			application.status = status;
		} catch (IOException e) {
			application.message = "Application not loaded";
			application.status = 2;
			return;
		}
	}

	private void updateLogs() {
		// Takes up to 50 messages and reverses their order before joining them one per line.
		List<DevLog.Message> logs = DevLog.getInstance().getMessages(50);
		Collections.reverse(logs);
		
		// -2 shows no icon. A single ERROR message anywhere makes it 2, so updateViews expands the
		// log group.
		int status = -2;
		String text = "";
		for (DevLog.Message m : logs) {
			text += m.toString() + '\n';
			if (m.getSeverity() == DevLog.Severity.ERROR) {
				status = 2;
			}
		}
		
		if (logs.size() == 0) {
			text = getString(R.string.empty_parenthesis);
		}
		this.devlog.message = text;
		this.devlog.status = status;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Group codes 100 to 400 tie groups to Diagnostic tests, while info and logs use 0 and are
        // filled locally. The statuses and messages set here are placeholders until updateStatus
        // runs in onResume.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostics);

        // Create group for application information
        info = new Group(getString(R.string.application_info), 0);
        info.status = -2;
        SharedPreferenceSettings settings = Env.getSettings(this);
        String version = DeviceData.getApplicationVersion(this);
        // Fills the info text from a format resource with the app version and the configured base
        // URL; a null version is passed as is.
        info.message = getString(R.string.diagnostics_application_details, version, settings.getBaseURL());

        // Network
        network = new Group(getString(R.string.diagnostics_network), 100);
        network.status = 0;
        network.message = "";
        network.addAction(getString(R.string.diagnostics_network_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableData();
            }
        });
        
        // Storage space
        storage = new Group(getString(R.string.diagnostics_storage), 200);
        storage.message = getString(R.string.ok);
        storage.status = 0;
        storage.addAction(getString(R.string.diagnostics_manage_applications), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try {
	                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
	                startActivity(intent);
            	}
            	catch (Exception exc) {
            		DiagnosticsActivity.log.warn("Unable to open application management settings", exc);
            		toast("Unable to open application management settings");  
            	}
            }
        });

        // GPS
        gps = new Group(getString(R.string.diagnostics_gps), 300);
        gps.message = getString(R.string.ok);
        gps.status = 0;
        gps.addAction(getString(R.string.diagnostics_location_settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try {
	            	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                startActivity(intent);
            	}
            	catch (Exception exc) {
            		DiagnosticsActivity.log.warn("Unable to open location settings", exc);
            		toast("Unable to open location settings");
            	}
            }
        });
        
        application = new Group("4. Application", 400);
        application.message = "";
        application.status = -2;

        devlog = new Group(getString(R.string.logs), 0);
        devlog.message = "";
        devlog.status = -2;
        devlog.addAction(getString(R.string.clear), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DevLog.getInstance().clear();
				// Clearing rebuilds only the log group and refreshes the list without rerunning
				// the diagnostics.
				updateLogs();
				updateViews();
			}        	
        });

        // This add order fixes the positions that updateViews expands by, so inserting or
        // reordering groups here must be matched there.
        groups.add(info);
        groups.add(network);
        groups.add(storage);
        groups.add(gps);
        groups.add(application);
        groups.add(devlog);

        setListAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts update the list only while the
        // activity is in the foreground.
        Util.safeUnregisterReceiver(this, broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(broadcastReceiver, Diagnostic.getBroadcastFilter());
        // Diagnostic is asked to refresh, then updateStatus shows whatever is current; later
        // results arrive through the broadcast receiver.
        Diagnostic.autoRefresh(this);
        updateStatus();
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Exceptions are logged rather than thrown, so a failure during an update does not
                // escape onReceive.
                updateStatus();
            } catch (Exception exc) {
                log.error(exc);
            }
        }
    };

    /**
     * Runs only after the user confirms dialog 1. It purges the database cache, clears temporary
     * sync data, shows a toast, then starts a full sync to repopulate.
     */
    private final DialogInterface.OnClickListener clearCacheListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			DatabaseHelper.purgeCache(DiagnosticsActivity.this);
			SyncImplementation.clearTemporaryData();
			Toast.makeText(DiagnosticsActivity.this, "Cache cleared", Toast.LENGTH_LONG).show();
			Env.getSyncInterface(DiagnosticsActivity.this).fullSync();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only id 1, the clear-cache confirmation, is built; any other id returns null.
        if (id == 1) {
            builder.setTitle(R.string.clear_cache)
            .setMessage(R.string.confirm_clear_cache).setCancelable(true)
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes, clearCacheListener);
            dialog = builder.create();
        }
        return dialog;
    }

    private void restartTests() {
        Diagnostic.refreshAll(this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = this.getSupportMenuInflater();
	        inflater.inflate(R.menu.diagnostics, menu);
	        return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_restart_tests) {
            restartTests();
        } else if (itemId == R.id.menu_re_enroll) {
            OptionsMenu menu = new OptionsMenu(this);
            menu.scanEnrollmentBarcode();
        } else if (itemId == R.id.menu_clear_cache) {
            showDialog(1);
        } else if (itemId == R.id.menu_application_info) {
            showInstalledAppDetails(this);
        } else if (itemId == R.id.menu_email_diagnostics) {
        	emailDiagnostics();
        } else {
        	// Unhandled items return false so other handlers can process them.
        	return false;
        }
        
        return true;
	}
	
	/**
	 * Builds a plain-text report in which marker lines bracket the device and account details,
	 * every group's name and current message, and the system log. If reading the log throws an
	 * IOException, a note appears in its place. Group messages reflect the last updateStatus pass,
	 * not a fresh test run.
	 */
	private String generateDiagnosticsReport() {
		String result = "";
		SharedPreferenceSettings settings = Env.getSettings(this);
		result += "\n\n\n";
		result += "\nPLEASE DO NOT MODIFY THE TEXT BELOW";
		result += "\n";
		result += "\nApplication: " + settings.getApplicationName();
		result += "\nServer: " + settings.getBaseURL();
		result += "\nAccount: " + settings.getAccountId();
		result += "\nUser ID: " + settings.getEnrollmentId();
		result += "\nUser: " + Env.getUserName(this);
		result += "\nJourney Version: " + DeviceData.getApplicationVersion(this);
		result += "\nPackage Name: " + DeviceData.getPackageName(this);
		result += "\nIMEI: " + DeviceData.getIMEI(this);
		result += "\nIMSI: " + DeviceData.getIMSI(this);
		result += "\nAndroid Version: " + Build.VERSION.RELEASE;
		result += "\nDevice Model: " + Build.BRAND + " - " + Build.MODEL;
		result += "\nFingerprint: " + Build.FINGERPRINT;
		
		result += "\n";
		
		for (Group group : groups) {
			result += "\n## " + group.name;
			
			result += "\n" + group.message;
			result += "\n";
		}
		
		result += "\n# System Logs";
		try {
			result += "\n" + AndroidLog.readLog();
		} catch (IOException e) {
			result += "\nUnable to read logs";
		}
		
		result += "\n";
		result += "\nPLEASE DO NOT MODIFY THE TEXT ABOVE";
		
		result += "\n\n\n";
		
		return result;
	}
	
	private void emailDiagnostics() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser toward email apps, and the report goes in
		// the message body.
		intent.setType("message/rfc822");

		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Diagnostics Report for " + Env.getUserName(this));
		intent.putExtra(Intent.EXTRA_TEXT, generateDiagnosticsReport());
		startActivity(Intent.createChooser(intent, getString(R.string.send_report_using)));
	}

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void enableData() {
    	try {
            try {
            	// Opens the roaming settings menu where supported
            	Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            	// The explicit phone Settings component may be missing or refuse the caller, and
            	// the inner catch handles both by falling back.
            	intent.setClassName("com.android.phone", "com.android.phone.Settings");
            	startActivity(intent);
            } catch (SecurityException | ActivityNotFoundException exc) {
            	// Otherwise open the standard wireless settings
            	Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            	startActivity(intent);
            }
        } catch (Exception exc) {
            toast("Unable open network settings");
            log.warn("Unable to open network settings", exc);
        }
    }

}
