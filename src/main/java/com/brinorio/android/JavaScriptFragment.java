/*
 * Loads a script view off the main thread and runs its actions one at a time, reporting results to
 * the hosting activity. onCreate submits the loading task, and performAction, queueOne and apiCall
 * submit action tasks to the same single-thread executor, so tasks never overlap. Each outcome is
 * posted to a main-thread Handler, where pending drops and the Callback, if the fragment is still
 * attached, is told. The loaded application is cached statically and reused by later fragments
 * unless a reload is asked for.
 */
package com.brinorio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.brinorio.data.ObjectStore;
import com.brinorio.data.ObjectStoreSet;
import com.brinorio.log.Logger;
import com.brinorio.remote.RemoteService.HttpCallResponse;
import com.brinorio.rhino.Application;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.HttpCall;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.ViewInstance;
import com.journeyapps.PluginManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Headless fragment holding the script side of a ViewActivity: the application, its stores and the
 * ViewInstance of the view the activity's intent names. It is retained across configuration
 * changes. Loading and every script action run in order on its own thread; the results are handed
 * to the activity (the Callback) on the main thread.
 */
public class JavaScriptFragment extends Fragment {

    public interface Callback {

        void onViewInitialized();

        void onActionSuccess(Flow result);

        void onActionFailed(Exception error);

        void showError(int message, Throwable e);
    }

    private static final Logger log = Logger.get("JavaScriptFragment");

    /**
     * Argument key; when true, loading reloads the stored application instead of reusing the
     * cached one.
     */
    static final String LOAD_LATEST_APPLICATION = "com.brinorio.android.JavaScriptFragment.LOAD_LATEST_APPLICATION";

    /**
     * The application the views of this app (its application context) share. The main view, and
     * any view when told to, loads the latest stored one instead, as those are the views
     * ViewActivity reloads when the application changes.
     */
    private static Application sharedApplication;
    /**
     * The context sharedApplication was loaded for; a call with a different context forces a
     * reload.
     */
    private static Context sharedFor;

    /**
     * Work done off the main thread; done or failed then runs on the main thread.
     */
    private abstract class Task<T> implements Runnable {

        abstract T work() throws Exception;

        abstract void done(T result);

        /**
         * Default failure handling forwards the exception to the activity, or drops it when the
         * fragment is no longer attached.
         */
        void failed(Exception e) {
            Callback callback = getCallback();
            if (callback != null) {
                callback.onActionFailed(e);
            }
        }

        /**
         * Any exception from work is caught, so the main-thread step always runs and pending is
         * always decremented, keeping isBusy accurate.
         */
        public void run() {
            T result = null;
            Exception error = null;
            try {
                result = work();
            } catch (Exception e) {
                error = e;
            }
            final T finalResult = result;
            final Exception finalError = error;
            handler.post(new Runnable() {

                public void run() {
                    // Decremented only once the result is on the main thread, so isBusy stays true
                    // until done or failed has run.
                    pending--;
                    if (finalError == null) {
                        done(finalResult);
                    } else {
                        failed(finalError);
                    }
                }
            });
        }
    }

    /**
     * A script action: its flow goes to the activity.
     */
    private abstract class ActionTask extends Task<Flow> {

        void done(Flow result) {
            Callback callback = getCallback();
            if (callback != null) {
                callback.onActionSuccess(result);
            }
        }
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Latest not-yet-started call per queueOne tag; locked on itself because queueOne and the
     * executor thread both change it.
     */
    private final Map<String, FunctionCall> waitingOnes = new HashMap<String, FunctionCall>();
    /**
     * The application context, which outlives the activities this retained fragment is attached
     * to.
     */
    private Context context;
    private ViewInstance viewInstance;
    private ObjectStoreSet stores;
    /**
     * Tasks queued or running.
     */
    private int pending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so a configuration change keeps the loaded view, the stores and the executor,
        // and this onCreate does not run again to reload.
        setRetainInstance(true);
        context = getActivity().getApplicationContext();
        final Intent intent = getActivity().getIntent();
        // Read from the fragment's arguments, not the intent; a fragment without arguments reuses
        // the cached application.
        final boolean latest = getArguments() != null && getArguments().getBoolean(LOAD_LATEST_APPLICATION);
        submit(new Task<ViewInstance>() {

            ViewInstance work() throws Exception {
                return initialize(intent, latest);
            }

            // Fields are set on the main thread before the activity hears the view is ready, so
            // getStore and loadUser work from that callback on.
            void done(ViewInstance result) {
                viewInstance = result;
                stores = result.getApplicationInstance().getStores();
                deliverInitialized();
            }

            @Override
            void failed(Exception e) {
                log.error("Failed to load view", e);
                Callback callback = getCallback();
                if (callback != null) {
                    callback.showError(R.string.error_loading_view, e);
                }
            }
        });
    }

    /**
     * A recreated activity gets the view that is already loaded, once its own onCreate is done.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On the first attach the view is normally still loading and the loading task delivers it;
        // this path serves only an already-loaded view.
        if (viewInstance != null) {
            handler.post(new Runnable() {

                public void run() {
                    deliverInitialized();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops taking tasks; a task already running still completes, but its result finds no
        // callback since the fragment is no longer added.
        executor.shutdown();
    }

    private void deliverInitialized() {
        Callback callback = getCallback();
        if (callback != null) {
            callback.onViewInitialized();
        }
    }

    private Callback getCallback() {
        // The hosting activity must implement Callback, or this cast fails.
        return isAdded() ? (Callback) getActivity() : null;
    }

    private static synchronized Application loadApplication(Context context, boolean latest) throws IOException {
        // Reloads when asked, when nothing is cached, or for another context; static and
        // synchronized because fragments of several activities can load at once. Example: the main
        // view always passes latest true and reloads, while a later non-main view reuses that
        // object.
        if (latest || sharedApplication == null || sharedFor != context) {
            sharedApplication = Env.getApplication(context, null);
            sharedFor = context;
        }
        if (sharedApplication == null) {
            // A null application means nothing is installed; throwing here sends the loading task
            // to failed, which shows the error dialog.
            throw new IOException("No application is installed");
        }
        return sharedApplication;
    }

    /**
     * Builds the view instance: base scope (with the plugins' additions), parameters from the
     * intent's arguments, the user, then the view's scripts and its init function.
     */
    private ViewInstance initialize(Intent intent, boolean latest) throws Exception {
        String name = AndroidSerializer.getViewName(intent);
        Application application = loadApplication(context, latest || name.equals("main"));
        ObjectStoreSet stores = Env.getStores(context, application);
        ApplicationInstance applicationInstance = new ApplicationInstance(application, stores);
        View view = application.getView(name);
        ViewInstance instance = new ViewInstance(applicationInstance, view);
        instance.initializeBaseScope();
        // Plugins add to the scope through a Rhino context entered on this thread; it is exited in
        // finally even when a plugin throws.
        org.mozilla.javascript.Context cx = applicationInstance.enterContext();
        try {
            PluginManager.getInstance(context).initializeJavaScript(cx, instance.getScope());
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        List<Object> arguments = AndroidSerializer.getArguments(intent, stores);
        List<String> parameters = view.getParameters();
        // Arguments are matched to parameters by position and extras on either side are ignored.
        // Example: parameters [a, b] with one argument sets only a.
        for (int i = 0; i < parameters.size() && i < arguments.size(); i++) {
            instance.set(parameters.get(i), arguments.get(i));
        }
        // Set before the view scope and init run, so init already sees the user.
        instance.loadUser(Env.getSettings(context).getUser(stores.getMain()));
        instance.initializeViewScope();
        instance.init();
        return instance;
    }

    private <T> void submit(Task<T> task) {
        // Counted before queuing, so isBusy turns true at once rather than when the executor picks
        // the task up.
        pending++;
        executor.execute(task);
    }

    public void performAction(final FunctionCall action) {
        submit(new ActionTask() {

            Flow work() {
                return viewInstance.runAction(action);
            }
        });
    }

    public void queueAction(FunctionCall action) {
        // Same as performAction: every queued action runs, with no merging.
        performAction(action);
    }

    /**
     * Queues the action unless one with the same tag is still waiting; that one is then replaced,
     * so only the latest runs.
     */
    public void queueOne(final String tag, FunctionCall action) {
        synchronized (waitingOnes) {
            // put returns the previous entry, so non-null means a task for this tag is already
            // queued and will pick up this newer call.
            if (waitingOnes.put(tag, action) != null) {
                return;
            }
        }
        submit(new ActionTask() {

            Flow work() {
                FunctionCall call;
                synchronized (waitingOnes) {
                    // Removing the entry as the task starts lets a later queueOne with the same
                    // tag queue a fresh task.
                    call = waitingOnes.remove(tag);
                }
                return viewInstance.runAction(call);
            }
        });
    }

    /**
     * Makes the request at the backend's endpoint, then runs the script's function for the
     * response (or for the failure) as an action.
     */
    public void apiCall(final HttpCall call) {
        submit(new ActionTask() {

            Flow work() {
                FunctionCall next;
                try {
                    HttpCallResponse response = Env.getRemote(context).callHttp(call.getEndpoint(),
                            call.getMethod(), call.getPath(), call.getPayload(), call.getHeaders());
                    // A null next call runs no action, and the activity then gets a null flow in
                    // onActionSuccess.
                    next = call.getResponseCall(response);
                } catch (Exception e) {
                    log.error("HTTP call failed", e);
                    // A failed request does not reach Task.failed; the script's failure call
                    // decides what happens.
                    next = call.getFailureCall(e);
                }
                return next == null ? null : viewInstance.runAction(next);
            }
        });
    }

    /**
     * Sets the script's "user" to the enrolled user's object as the store now holds it.
     */
    public void loadUser() {
        // Runs on the calling thread, not the executor, and needs loading to have finished so
        // stores is set.
        viewInstance.loadUser(Env.getSettings(context).getUser(stores.getMain()));
    }

    /**
     * Busy until the view is loaded and while actions are queued or running.
     */
    public boolean isBusy() {
        return viewInstance == null || pending > 0;
    }

    public ObjectStore getStore() {
        // Both stores are available only after the loading task's done has run; before that stores
        // is null.
        return stores.getMain();
    }

    public ObjectStore getTemporaryStore() {
        return stores.getLocal();
    }

    public ViewInstance getViewInstance() {
        return viewInstance;
    }
}
