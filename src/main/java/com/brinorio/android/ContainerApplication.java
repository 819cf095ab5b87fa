/*
 * Sets up process-wide services when the app starts: it adds the system-log writer to Logger, then
 * registers and initializes plugins through the shared PluginManager.
 */
package com.brinorio.android;

import com.brinorio.android.impl.AndroidLog;
import com.brinorio.log.Logger;
import com.journeyapps.PluginManager;

/**
 * The app's process: Logger messages go to the system log, and the plugins named in
 * res/xml/plugins.xml are registered and initialized once when it starts, before any activity
 * parses a view.
 */
public class ContainerApplication extends android.app.Application {

    private static final Logger log = Logger.get("ContainerApplication");

    @Override
    public void onCreate() {
        super.onCreate();
        // Added first, so a failure while registering plugins below is already written to the
        // system log.
        Logger.addWriter(new AndroidLog());
        PluginManager plugins = PluginManager.getInstance(this);
        try {
            plugins.registerPlugins();
        } catch (Exception e) {
            log.error("Failed to register plugins", e);
        }
        plugins.initialize();
    }
}
