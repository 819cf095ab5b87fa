/*
 * Hosts one scripted view as an Android screen. It loads a retained, UI-less JavaScriptFragment
 * that owns the view instance, then builds a widget tree from the view's content once
 * onViewInitialized runs, and keeps those widgets refreshed. Buttons and links pass through
 * validation and the fragment's action queue, and the flows they return either open another view
 * for result, close this one, make an HTTP call through the fragment or launch an external URI.
 * While resumed it listens for sync progress broadcasts that drive the window progress bars,
 * refresh data, reload when the application changes and toast the outcome of a manual sync. The
 * resumed flag gates navigation: it is cleared whenever the screen navigates away or shows an
 * error dialog.
 */
package com.brinorio.android;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.EmbarkFragmentBackdoor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.ExpressionWatcher;
import com.brinorio.android.diagnostics.StorageDiagnostic;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.android.ui.ValidationFailure;
import com.brinorio.android.widgets.Widget;
import com.brinorio.android.widgets.WidgetGroup;
import com.brinorio.log.Logger;
import com.brinorio.remote.SyncResult;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.DevLog;
import com.brinorio.rhino.ExternalUriAdapter;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.HttpCall;
import com.brinorio.rhino.LinkFlow;
import com.brinorio.rhino.ui.Link;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.ViewInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.DialogFragment;

public class ViewActivity extends Activity implements JavaScriptFragment.Callback, WidgetEnvironment {
    
    protected static final Logger log = Logger.get("ViewActivity");
    
    private static final DevLog devLog = DevLog.getInstance();
    
    /**
     * Progress value reported when not ready to report progress
     */
    private static int UNKNOWN = -3;

    /**
     * Progress value reported when not syncing
     */
    private static int IDLE = -2;

    /**
     * Progress value reported when syncing but progress not known 
     */
    private static int BUSY = -1;
    
    /**
     * Set when the user picks the synchronize menu item and cleared by reportSyncResult after it
     * toasts once; being static, it is shared by every instance of this activity.
     */
    private static boolean manualSync = false;

    /**
     * True from onResume until the next navigation, pause or error dialog; canNavigate requires
     * it, so after one link opens, later actions are dropped until the screen resumes or the
     * dialog is dismissed.
     */
    private boolean resumed;

    /**
     * Map containing the elements we're waiting for a request code for in
     * onActivityResult.
     */
    private Bundle claimedCodes = new Bundle();

    /**
     * Bound to the looper of the thread that constructs the activity; nextTick posts its delayed
     * refreshes here.
     */
    private Handler handler = new Handler();

    /**
     * Function name taken from the EXTRA_ON_COMPLETE of a child view that closed with RESULT_OK;
     * it is cleared at the start of every onActivityResult and after performOnDismiss runs it.
     */
    private String onDismissAction = null;

    /**
     * Starts at UNKNOWN, which matches neither IDLE, BUSY nor a 0 to 100 percentage, so the first
     * updateProgress(int) call always updates the bars.
     */
    private int lastProgress = UNKNOWN;

    /**
     * Registered only between onResume and onPause. Every broadcast ends in updateProgress, and
     * any exception is logged rather than thrown out of onReceive.
     */
    private final BroadcastReceiver updateProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Both extras default to 0 when missing, so a broadcast with no state never
                // matches the check below, but it still updates the progress bars.
                int action = intent.getIntExtra(AndroidSyncImplementation.EXTRA_ACTION, 0);
                int state = intent.getIntExtra(AndroidSyncImplementation.EXTRA_STATE, 0);
                if (state == 2) {
                    if (action == 4) {
                        // Only a broadcast that reports synced data checks for a newer
                        // application, and it toasts if the view reloads.
                        boolean synced = intent.getBooleanExtra(AndroidSyncImplementation.EXTRA_SYNCED, false);
                        if (synced) {
                            updateApplicationIfChanged(true);
                        }
                    } else if (action == 1) {
                        refreshData();
                    } else if (action == 0) {
                        reportSyncResult();
                    }
                }
                updateProgress();
            } catch (Exception e) {
                log.error(e);
            }
        }
    };

    /**
     * Window hierarchy state saved by reloadView; loadUI restores it on the rebuilt widgets and
     * then drops it.
     */
    Bundle state;
    /**
     * Retained fragment that owns the view instance, the store and the action queue; it is null
     * until onCreate loads it.
     */
    private JavaScriptFragment javaScriptFragment;
    private JsDebuggerService mBoundService;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a connection that exists.
     */
    private boolean debuggerBound;
    /**
     * Root widget built by loadUI. It is null before the view is initialized and again after
     * reloadView, and isInitialized uses that to skip widget work.
     */
    private WidgetGroup content;
    /**
     * True while a delayed refresh is posted; nextTick uses it to merge calls.
     */
    private boolean queuedTick = false;
    /**
     * One toast is kept and reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast validationToast = null;
    /**
     * Set while validate runs and left true when validation fails, so showValidationErrors() keeps
     * reporting true until a later validate passes.
     */
    private boolean showValidationErrors = false;
    private Toast toast;
    /**
     * Holds a widget result that arrived before content existed; loadUI delivers it, and
     * processWidgetResult clears it.
     */
    private WidgetResult pendingWidgetResult;
    /**
     * Tracks the receiver registration so onPause and onDestroy unregister it only once.
     */
    private boolean progressReceiverRegistered;

    /**
     * Passed to every error dialog; dismissing a dialog sets resumed again, undoing the block that
     * showErrorDialog sets.
     */
    private final DialogListener dismissedListener = new DialogListener() {

        @Override
        public void dialogDismissed(DialogFragment dialog) {
            resumed = true;
        }
    };

    /**
     * Connection to the JavaScript debugger service, which onCreate binds only in development
     * mode.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to LocalBinder assumes the service runs in this process and returns its
            // local binder.
            mBoundService = ((JsDebuggerService.LocalBinder) service).getService();
            // The service can connect before the view instance exists. onViewInitialized registers
            // it once the view has loaded.
            if (getViewInstance() != null) {
                mBoundService.registerInterface(getViewInstance().getDebug());
            } else {
                log.warn("Unable to register interface");
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    /**
     * Builds the menu and its dialogs, and follows this activity's onResume and onPause.
     */
    private OptionsMenu optionsMenu = new OptionsMenu(this);

    /**
     * Checks if the views should be closed on launch. If so, closes them
     */
    private boolean finishIfRequested() {
        // onCreate, onResume, onRestoreInstanceState and onActivityResult all skip the rest of
        // their work when this finishes the activity.
        if (ViewCloser.shouldClose(this)) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Looks up the fragment of the given type by a tag built from its class name, for
     * JavaScriptFragment com.brinorio.fragment-com.brinorio.android.JavaScriptFragment. If none
     * exists, or forceCreate is set, it adds a new UI-less instance with the given arguments, and
     * any old one is replaced by a new one that starts from its saved state.
     */
    private <T extends Fragment> T getBackgroundFragment(Class<T> type, Bundle arguments,
            boolean forceCreate) {
        String tag = "com.brinorio.fragment-" + type.getName();
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment instance = fragmentManager.findFragmentByTag(tag);
            if (instance == null || forceCreate) {
                log.trace("New fragment");
                // Remove the old fragment (if it exists), passing its saved
                // state on to the new instance.
                Fragment.SavedState state = null;
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                if (instance != null) {
                    // The old fragment's state is captured before its removal is queued in the
                    // same transaction as the add.
                    state = fragmentManager.saveFragmentInstanceState(instance);
                    fragmentTransaction.remove(instance);
                }
                // newInstance needs a public no-argument constructor; reflection failures are
                // rethrown unchecked.
                instance = type.newInstance();
                instance.setInitialSavedState(state);
                instance.setArguments(arguments);
                EmbarkFragmentBackdoor.setFragmentId(instance, -10);
                fragmentTransaction.add(instance, tag);
                // commit() runs the transaction later, so the new instance is returned directly
                // rather than looked up again.
                fragmentTransaction.commit();
            } else {
                log.trace("Existing fragment");
            }
            return type.cast(instance);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Changes the two window progress indicators only when the value differs from the last one.
     * IDLE hides both, BUSY shows only the spinner, and a percentage shows both, scaled to the
     * window range: 40 gives 40 * 10000 / 100 = 4000.
     */
    private void updateProgress(int progress) {
        if (progress != lastProgress) {
            lastProgress = progress;
            if (progress == IDLE) {
                setSupportProgressBarVisibility(false);
                setSupportProgress(Window.PROGRESS_END);
                setSupportProgressBarIndeterminateVisibility(false);
            } else if (progress == BUSY) {
                setSupportProgressBarVisibility(false);
                setSupportProgress(Window.PROGRESS_END);
                setSupportProgressBarIndeterminateVisibility(true);
            } else {
                setSupportProgressBarVisibility(true);
                // Multiplying before dividing keeps integer precision; dividing 40 by 100 first
                // would give 0.
                setSupportProgress((progress * Window.PROGRESS_END) / 100);
                setSupportProgressBarIndeterminateVisibility(true);
            }
        }
    }

    /**
     * A sync that is not busy shows IDLE. A busy sync with no successful result yet, or one
     * already at 100, shows the spinner alone, and otherwise the latest result's percentage is
     * shown.
     */
    private void updateProgress() {
        AndroidSyncImplementation.SyncState state = AndroidSyncImplementation.getState();
        if (state.isBusy()) {
            SyncResult result = state.getLatestSuccessfulResult();
            if (result == null || result.getProgress() == 100) {
                updateProgress(BUSY);
            } else {
                updateProgress(result.getProgress());
            }
        } else {
            updateProgress(IDLE);
        }
    }

    /**
     * Acts only after a sync the user started from the menu. Success needs a complete sync state
     * and an empty upload queue. Otherwise the message depends on the queue: if it still holds
     * items, the upload failed.
     */
    private void reportSyncResult() {
        if (manualSync) {
            boolean stfComplete = (StorageDiagnostic.getTotalQueueSize(ViewActivity.this) == 0);
            if (AndroidSyncImplementation.getState().isComplete() && stfComplete) {
                toastValidation("Data synchronized");
            } else {
                if (stfComplete) {
                    toastValidation("Failed to synchronize data");
                } else {
                    toastValidation("Failed to upload data");
                }
            }
            manualSync = false;
        }
    }

    /**
     * Rebuilds the view after an application update. Window state is saved, content is cleared so
     * widget calls are skipped, and a new JavaScriptFragment is forced in its place; loadUI,
     * reached through onViewInitialized, restores the saved state.
     */
    private void reloadView() {
        // Copy state so we can restore it on the reloaded view
        state = getWindow().saveHierarchyState();
        content = null;
        loadJavaScriptFragment(true);
    }

    private boolean shouldReloadView() throws IOException, CodeError {
        // Only a loaded main view, or any loaded view in development mode, reloads. A null current
        // tag never triggers a reload.
        if (getViewInstance() != null && (isMainView() || Env.getSettings(this).isDevelopmentMode())) {
            // Compares the tag of the running application with that of the latest one from Env;
            // running tag a and latest b reloads, and a null latest application never does.
            String currentTag = getApplicationInstance().getApplication().getTag();
            if (currentTag != null) {
                Application latest = Env.getApplication(this, null);
                return latest != null && !currentTag.equals(latest.getTag());
            }
        }
        return false;
    }

    /**
     * When the view's application does not support this launcher version, it requests a restart
     * from ViewCloser and finishes; it returns true only in that case.
     */
    private boolean restartIfIncompatible() {
        if (getView() != null) {
            Application app = getView().getApplication();
            com.brinorio.Version launcherVersion = DeviceData.getLauncherVersion(this);
            if (!app.isSupportedLauncherVersion(launcherVersion)) {
                ViewCloser.requestRestart(this);
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when this activity has either finished for a restart or begun reloading. Errors
     * while checking show the loading error dialog and return false.
     */
    protected boolean updateApplicationIfChanged(boolean showToast) {
        try {
            if (restartIfIncompatible()) {
                return true;
            }
            if (shouldReloadView()) {
                log.trace("Application updated, reloading " + getView());
                if (showToast) {
                    toast(R.string.application_updated);
                }
                reloadView();
                return true;
            }
        } catch (Exception e) {
            devLog.error("Failed to load application", e).read();
            showError(R.string.error_loading, e);
        }
        return false;
    }

    private boolean isInitialized() {
        return content != null;
    }
    
    /**
     * Works in order: the view instance's own autosave, then the widgets' data into the view
     * instance, then the store is forwarded through the sync interface. It needs both content and
     * the fragment to exist.
     */
    public void autoSave() throws IOException {
        getViewInstance().autoSave();
        submitData();
        storeAndForward();
    }

    private void storeAndForward() throws IOException {
        javaScriptFragment.getStore().storeAndForward(Env.getSyncInterface(this));
    }

    /**
     * Used after actions, where a failure must not propagate; it is logged and shown as an error
     * dialog instead.
     */
    private void safeStoreAndForward() {
        try {
            storeAndForward();
        } catch (Exception e) {
            devLog.error("Failed to store and forward", e);
            showError(R.string.error_unknown, e);
        }
    }

    /**
     * Hook that refreshAll calls with the view instance's title; subclasses can override it.
     */
    protected void setViewTitle(String title) {
        super.setTitle(title);
    }

    /**
     * Reloads the user and objects from the fragment, then redraws. Without a view instance it
     * only logs a warning.
     */
    private void refreshData() {
        if (getViewInstance() != null) {
            reloadObjects();
            refreshAll();
        } else {
            log.warn("View not loaded -- cannot reload objects");
        }
    }

    /**
     * Also runs when a child view opened with request code 5001 returns, so changes made there
     * show here.
     */
    private void reloadObjects() {
        javaScriptFragment.loadUser();
        getViewInstance().reloadObjects();
    }

    /**
     * Does nothing before loadUI. It sets the title, runs the view instance's nextTick, then
     * refreshes the widget tree from the view instance; any error opens the action error dialog.
     */
    public void refreshAll() {
        if (isInitialized()) {
            setViewTitle(getViewInstance().getTitle());
            try {
                getViewInstance().nextTick();
                content.refresh(getViewInstance());
            } catch (Exception e) {
                devLog.error("Error on refresh", e).read();
                showError(R.string.error_action, e);
            }
        }
    }

    /**
     * Merges refresh requests. The first call posts a refresh 100 ms later, and calls made before
     * it runs are dropped, so ten calls within those 100 ms cause one refreshAll.
     */
    public void nextTick() {
        if (!queuedTick) {
            queuedTick = true;
            Runnable tick = new Runnable() {

                public void run() {
                    // The flag is cleared before refreshing, so a nextTick raised during the
                    // refresh schedules another one.
                    queuedTick = false;
                    refreshAll();
                }
            };
            handler.postDelayed(tick, 100);
        }
    }

    /**
     * The lifecycle forwarding methods below reach the widgets only once loadUI has built them.
     */
    private void pauseAll() {
        if (isInitialized()) {
            content.onPause();
        }
    }

    private void resumeAll() {
        if (isInitialized()) {
            content.onResume();
        }
    }

    private void stopAll() {
        if (isInitialized()) {
            content.onStop();
        }
    }

    /**
     * Widget expressions are evaluated and watched against the current view instance.
     */
    @Override
    public Evaluable getScope() {
        return getViewInstance();
    }

    @Override
    public void watch(String expression, ExpressionWatcher watcher) {
        getViewInstance().watch(expression, watcher);
    }

    public ApplicationInstance getApplicationInstance() {
        return getViewInstance().getApplicationInstance();
    }

    public View getView() {
        return getViewInstance() == null ? null : getViewInstance().getView();
    }

    /**
     * Requires content to exist; the widget failures are copied into a new list in widget order.
     */
    public List<ValidationFailure> doValidate() {
        List<ValidationFailure> errors = new ArrayList<ValidationFailure>();
        errors.addAll(content.validate());
        return errors;
    }

    /**
     * Returns whether the current view is free of errors. An error toast
     * will be shown if necessary.
     */
    public boolean validate() {
        showValidationErrors = true;
        List<ValidationFailure> errors = doValidate();
        if (errors.size() == 0) {
            showValidationErrors = false;
            return true;
        } else {
            // Only the first failure is toasted and focused.
            toastValidation(errors.get(0).getError());
            // Bring the first item with an error into view
            android.view.View view = errors.get(0).getWidget().getView();
            view.getParent().requestChildFocus(view, view);
            return false;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    public void toastValidation(String message) {
        if (message != null && message.length() != 0) {
            if (validationToast == null) {
                validationToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            } else {
                validationToast.setText(message);
            }
            validationToast.show();
        }
    }

    public FragmentActivity getActivity() {
        return this;
    }

    public ViewInstance getViewInstance() {
        return javaScriptFragment == null ? null : javaScriptFragment.getViewInstance();
    }

    /**
     * From WidgetEnvironment. Claims the request code, then calls
     * startActivityForResult().
     */
    @Override
    public void startActivity(Widget claimingWidget, Intent intent, Bundle extra) {
        int requestCode = 5002;
        claimRequestCode(claimingWidget, requestCode, extra);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void claimRequestCode(Widget claimingWidget, int requestCode, Bundle extra) {
        claimedCodes.putInt("" + requestCode, claimingWidget.getItem().getCid());
        if (extra != null) {
            claimedCodes.putBundle(requestCode + "-extra", extra);
        }
    }

    /**
     * Copies the widgets' current values into the view instance.
     */
    private void submitData() {
        content.submitData(getViewInstance());
    }

    public boolean isBusy() {
        // With no fragment loaded yet, the activity counts as busy, so canNavigate blocks actions.
        return javaScriptFragment == null ? true : javaScriptFragment.isBusy();
    }

    @Override
    public void queueAction(FunctionCall action) {
        javaScriptFragment.queueAction(action);
    }

    @Override
    public void queueOne(String tag, FunctionCall action) {
        javaScriptFragment.queueOne(tag, action);
    }

    public boolean canNavigate() {
        return !isBusy() && resumed;
    }

    /**
     * Returns true if validation is not requested or the view is valid.
     */
    public boolean isValid(boolean validate) {
        // Short-circuits: validate(), with its toast and focus change, runs only when validation
        // was requested.
        return !validate || validate();
    }
    /**
     * Performs an action defined in the view.
     * 
     * @param action
     *            FunctionCall cues the event and parameters.
     * @param validate
     *            Whether to validate before cueing the action.
     */
    public void performButtonAction(FunctionCall action, boolean validate) {
        // An action that is not valid is dropped without further notice. Exceptions from
        // validation or the action open the action error dialog.
        try {
            if (isValid(validate)) {
                performAction(action);
            }
        } catch (Exception e) {
            devLog.error("Error in action", e).read();
            showError(R.string.error_action, e);
        }
    }

    /**
     * Builds a link flow from the view instance and hands it to performFlow, which ignores it
     * unless navigation is allowed.
     */
    public void performLink(Link link, boolean validate) {
        if (isValid(validate)) {
            try {
                LinkFlow action = getViewInstance().createLinkAction(link);
                performFlow(action);
            } catch (Exception e) {
                devLog.error("Error opening link", e).read();
                showError(R.string.error_action, e);
            }
        }
    }

    /**
     * Silently dropped when the fragment is busy or the screen is not resumed.
     */
    public void performAction(FunctionCall action) {
        if (canNavigate()) {
            javaScriptFragment.performAction(action);
        }
    }

    /**
     * Callback for a failed queued action. Stored data is still forwarded and the view data
     * reloaded before the error dialog appears.
     */
    public void onActionFailed(Exception error) {
        safeStoreAndForward();
        refreshData();
        devLog.error("Failed to perform action", error).read();
        showError(R.string.error_action, error);
    }

    /**
     * Callback for a finished queued action. The store is forwarded and data reloaded before the
     * returned flow, which may be null, is performed.
     */
    public void onActionSuccess(Flow result) {
        safeStoreAndForward();
        refreshData();
        performFlow(result);
    }
    
    /**
     * Ignored entirely unless canNavigate holds. A null flow only refreshes, and a failing flow
     * shows the action error dialog before the refresh.
     */
    public void performFlow(Flow flow) {
        if(canNavigate()) {
            if(flow != null) {
                try {
                    executeFlow(flow);
                } catch(Exception e) {
                    devLog.error("Error performing action", e).read();
                    showError(R.string.error_action, e);
                }
            }
            refreshAll();
        }
    }

    /**
     * Dispatches on the flow type. A link autosaves first, then either closes this view with
     * RESULT_OK and the link's view path as the return target, or opens the linked view for
     * result; both paths clear resumed. HTTP calls go to the fragment, and external URIs open
     * through ACTION_VIEW. It returns true only for links.
     */
    private boolean executeFlow(Flow flow) throws IOException, CodeError {
        if(flow != null) {
            if (flow instanceof LinkFlow) {
                LinkFlow link = (LinkFlow) flow;
                
                String onDismiss = link.getOnDismiss();

                // The widgets' data is stored before leaving, so it is not lost when this view
                // closes or is covered.
                autoSave();
                if(link.isDismissLink()) {
                    closeView(true, link.getViewPath());
                    resumed = false;
                    return true;
                }

                try {
                    openView(getApplicationInstance().getApplication().getView(link.getViewPath()), onDismiss,
                            link.getArguments());
                    resumed = false;
                    return true;
                } catch (Exception e) {
                    // A view that fails to open leaves resumed set, so the user can still
                    // navigate.
                    devLog.error("Unable to open view '" + link.getViewPath() + "'", e).read();
                    showError(R.string.error_action, e);
                    return true;
                }
            } else if(flow instanceof HttpCall) {
                HttpCall call = (HttpCall) flow;
                javaScriptFragment.apiCall(call);
                return false;
            } else if(flow instanceof ExternalUriAdapter.ExternalUriAction) {
                ExternalUriAdapter.ExternalUriAction action = (ExternalUriAdapter.ExternalUriAction) flow;
                String uri = action.getUri();
                openExternalUri(uri);
            }      
        }
        return false;
    }

    /**
     * Navigation stays blocked until dismissedListener sees the dialog dismissed.
     */
    private void showErrorDialog(ErrorDialogFragment dialog) {
        dialog.showDialog(this, dismissedListener);
        resumed = false;
    }

    /**
     * Finishes with a result for the view that opened this one. When completed, it passes back
     * that view's on-complete function with RESULT_OK. The returnTo path is always included, so
     * each parent's onActivityResult can keep closing until the view at that path is reached.
     */
    public void closeView(boolean completed, String returnTo) {
        Intent data = new Intent();
        if (completed) {
            data.putExtra(AndroidSerializer.EXTRA_ON_COMPLETE, getIntent().getStringExtra(
                    AndroidSerializer.EXTRA_ON_COMPLETE));
        }
        data.putExtra("com.brinorio.view.returnto", returnTo);
        setResult(completed ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }

    /**
     * Returns the type of activity used to display the given view.
     */
    private static Class<? extends android.app.Activity> getViewActivity(View view) {
        // ImplementationRegistry maps the view's native implementation name to the activity class
        // that displays it.
        String nativeImplementation = view.getNativeImplementation();
        return ImplementationRegistry.getImplementation(nativeImplementation);
    }

    public static Intent getMainIntent(android.app.Activity activity, Application app) throws CodeError,
            IOException {
        // The main view opens with no on-complete function and no arguments.
        return getViewIntent(activity, app.getMainView(), null, null);
    }

    public static void openView(android.app.Activity activity, View view,
            String onComplete, List<Object> arguments) throws IOException,
            CodeError {
        Intent intent = getViewIntent(activity, view, onComplete, arguments);
        // Request code 5001 is the one onActivityResult treats as a returning child view.
        activity.startActivityForResult(intent, 5001);
    }

    public static Intent getViewIntent(Context context, View view, String onComplete,
            List<Object> arguments) throws IOException, CodeError {
        return AndroidSerializer.getViewIntent(context, getViewActivity(view), view, onComplete,
                arguments);
    }

    public void openView(View view, String onComplete, List<Object> arguments)
            throws IOException, CodeError {
        openView(this, view, onComplete, arguments);
    }

    public void openExternalUri(String uri) {
        // Cleared first so no second navigation starts while the external activity opens.
        resumed = false;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private void loadJavaScriptFragment(boolean forceCreate) {
        // In development mode the fragment is told to load the latest application.
        boolean developmentMode = Env.getSettings(this).isDevelopmentMode();
        Bundle arguments = new Bundle();
        arguments.putBoolean(JavaScriptFragment.LOAD_LATEST_APPLICATION, developmentMode);
        javaScriptFragment = getBackgroundFragment(JavaScriptFragment.class, arguments, forceCreate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.trace("onCreate()" + (savedInstanceState != null ? " with state" : ""));
        // Window features must be requested before the content view is set, so these come before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        // A blank layout shows until loadUI replaces it.
        setContentView(R.layout.blank);
        if (!finishIfRequested()) {
            loadJavaScriptFragment(false);
            boolean developmentMode = Env.getSettings(this).isDevelopmentMode();
            if (developmentMode) {
                Intent jsDebugger = new Intent(this, JsDebuggerService.class);
                // startService keeps the debugger running beyond this activity, and binding with
                // no flags attaches to that already-started service.
                startService(jsDebugger);
                debuggerBound = bindService(jsDebugger, mConnection, 0);
            }
        }
    }

    /**
     * Runs once the fragment's view instance is ready. It checks launcher compatibility, runs any
     * pending dismiss action, forwards the store, builds the widgets, and registers the debug
     * interface if the debugger is already connected; failures show the view loading error dialog.
     */
    public void onViewInitialized() {
        log.trace("onViewInitialized() at " + getView());
        try {
            if (restartIfIncompatible()) {
                return;
            }
            performOnDismiss();
            storeAndForward();
            loadUI();
            if (mBoundService != null) {
                mBoundService.registerInterface(getViewInstance().getDebug());
            }
        } catch (Exception e) {
            devLog.error("Failed to load view", e).read();
            showError(R.string.error_loading_view, e);
        }
    }

    private void performOnDismiss() {
        // The action is cleared only when it runs; otherwise it stays pending and onResume tries
        // again.
        if (canNavigate() && onDismissAction != null) {
            performAction(new FunctionCall(onDismissAction));
            onDismissAction = null;
        }
    }

    protected WidgetGroup createContent() {
        return createContent(R.layout.dsl_layout, R.id.main_container);
    }

    /**
     * The content view is replaced with the given layout, and the widget tree is built from the
     * view's content. If no container has the given id, the tree is built but not attached.
     */
    protected WidgetGroup createContent(int layout, int id) {
        setContentView(layout);
        ViewGroup mainContainer = (ViewGroup) findViewById(id);
        WidgetGroup container = (WidgetGroup) Widget.construct(this, mainContainer, getView()
                .getContent());
        if (mainContainer != null) {
            mainContainer.addView(container.getView());
        }
        return container;
    }
    
    /**
     * Order matters: the saved hierarchy state can be restored only onto widgets that already
     * exist, a pending widget result needs content, and the final refresh shows everything.
     */
    protected final void loadUI() {
        content = createContent();

        if (state != null) {
            getWindow().restoreHierarchyState(state);
            state = null;
        }
        if (pendingWidgetResult != null) {
            processWidgetResult(pendingWidgetResult);
        }
        refreshAll();
    }

    @Override
    protected void onResume() {
        log.trace("onResume() at " + getView());
        super.onResume();
        // Set before the rest of resume so performOnDismiss and actions can navigate.
        resumed = true;
        optionsMenu.onResume();
        if (!finishIfRequested()) {
            if (isInitialized()) {
                performOnDismiss();
                if (mBoundService != null) {
                    mBoundService.registerInterface(getViewInstance().getDebug());
                }
                // Each time the main view resumes, the fragment's temporary store is emptied.
                if (isMainView()) {
                    javaScriptFragment.getTemporaryStore().clear();
                }
                try {
                    refreshAll();
                } catch (Exception e) {
                    log.error("Failed to refresh", e);
                    showError(R.string.error_action, e);
                }
                // An application update found on resume reloads the view without a toast.
                updateApplicationIfChanged(false);
                resumeAll();
            }
            updateProgress();
            // Registered on every resume and unregistered in onPause, so progress is followed only
            // while visible.
            IntentFilter filter = new IntentFilter();
            filter.addAction(AndroidSyncImplementation.PROGRESS_BROADCAST);
            registerReceiver(updateProgressReceiver, filter);
            progressReceiverRegistered = true;
            log.trace("resumed " + getView());
        }
    }
    
    protected boolean isMainView() {
        String name = getIntent().getStringExtra(AndroidSerializer.EXTRA_VIEW_NAME);
        // An intent without a view name, such as the one that starts the app, also counts as the
        // main view.
        return name == null || name.equals("/main");
    }

    @Override
    protected void onPause() {
        log.trace("onPause() at " + getView());
        super.onPause();
        resumed = false;
        pauseAll();
        optionsMenu.onPause();
        if (progressReceiverRegistered) {
            Util.safeUnregisterReceiver(this, updateProgressReceiver);
            progressReceiverRegistered = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAll();
    }

    @Override
    protected void onDestroy() {
        log.trace("onDestroy() at " + getView());
        super.onDestroy();
        // Also unregisters here in case onPause did not.
        if (progressReceiverRegistered) {
            Util.safeUnregisterReceiver(this, updateProgressReceiver);
            progressReceiverRegistered = false;
        }
        if (mBoundService != null) {
            if (getViewInstance() != null) {
                mBoundService.unregisterInterface(getViewInstance().getDebug());
            } else {
                log.warn("Failed to unregister interface");
            }
            mBoundService = null;
        }
        if (debuggerBound) {
            unbindService(mConnection);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        log.trace("onSaveInstanceState() at " + getView());
        super.onSaveInstanceState(outState);
        // Claimed codes are saved, so a result delivered to a re-created activity still finds its
        // widget.
        outState.putBundle("com.brinorio.view.claimed_request_codes", claimedCodes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (!finishIfRequested()) {
            // A missing bundle leaves an empty map instead of null.
            claimedCodes = savedInstanceState.getBundle("com.brinorio.view.claimed_request_codes");
            if (claimedCodes == null) {
                claimedCodes = new Bundle();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu.createOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_synchronize) {
            // Marks the sync as manual before the menu starts it, so reportSyncResult toasts its
            // outcome.
            manualSync = true;
        }
        return optionsMenu.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return optionsMenu.createDialog(id, args);
    }

    private void toast(int message) {
        if (toast == null) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    @Override
    public void showError(int message, Throwable e) {
        showErrorDialog(ErrorDialogFragment.create(message, e));
    }
    
    public boolean showValidationErrors() {
        return showValidationErrors;
    }

    /**
     * Snapshot of one onActivityResult call together with the claiming widget's stored value and
     * extra, so it can be delivered after the widgets exist.
     */
    private class WidgetResult {

        int widgetIndex;
        int requestCode;
        int resultCode;
        Intent data;
        Bundle extra;

        private WidgetResult(int widgetIndex, int requestCode, int resultCode, Intent data, Bundle extra) {
            super();
            this.widgetIndex = widgetIndex;
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
            this.extra = extra;
        }
    }

    /**
     * A missing child is ignored, and the pending result is cleared either way, so it is delivered
     * at most once.
     */
    private void processWidgetResult(WidgetResult result) {
        Widget widget = content.getChild(result.widgetIndex);
        if (widget != null) {
            widget.onActivityResult(result.requestCode, result.resultCode, result.data, result.extra);
        }
        pendingWidgetResult = null;
    }

    /**
     * Cases are checked in order. A finish request wins. A claimed code goes to its widget now or
     * after loadUI. Code 5001 means a child view closed: objects are reloaded, and on RESULT_OK
     * this view either closes too or keeps the child's on-complete function for performOnDismiss.
     * Any other code goes to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.trace("onActivityResult() at " + getView());
        // Cleared so an action from an earlier result never runs after a new one.
        onDismissAction = null;
        try {
            if (finishIfRequested()) {
                log.trace("Finish requested");
            } else if (claimedCodes.containsKey("" + requestCode)) {
                int viewIndex = claimedCodes.getInt("" + requestCode);
                // The claim is removed, so a repeated code is not routed to the widget again.
                claimedCodes.remove("" + requestCode);
                Bundle extra = null;
                if (claimedCodes.containsKey(requestCode + "-extra")) {
                    extra = claimedCodes.getBundle(requestCode + "-extra");
                    claimedCodes.remove(requestCode + "-extra");
                }
                WidgetResult result = new WidgetResult(viewIndex, requestCode, resultCode, data, extra);
                if (content == null) {
                    pendingWidgetResult = result;
                } else {
                    processWidgetResult(result);
                }
            } else if (requestCode == 5001) {
                reloadObjects();
                if (resultCode == RESULT_OK) {
                    String onDismiss = data.getStringExtra(AndroidSerializer.EXTRA_ON_COMPLETE);
                    String returnTo = data.getStringExtra("com.brinorio.view.returnto");
                    // Example: a child closes with returnTo /main while this view's path is
                    // /orders, so this view closes too and passes /main on to its own parent.
                    if(returnTo != null && !getView().getPath().equals(returnTo)) {
                        closeView(true, returnTo);
                    } else {
                        onDismissAction = onDismiss;
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            devLog.error("Failed to load view", e).read();
            showError(R.string.error_loading_view, e);
        }
    }
}
