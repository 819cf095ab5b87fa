/*
 * Maps a view's native implementation class name to an Activity class by reflection, falling back
 * to ViewActivity.
 */
package com.brinorio.android;

import com.brinorio.log.Logger;

/**
 * Finds the activity that shows a view. A view's "native" attribute names an Activity class;
 * views without one are shown by ViewActivity.
 */
public class ImplementationRegistry {

    private static final Logger log = Logger.get("ImplementationRegistry");

    /**
     * An unknown class name is logged, and the view is shown by ViewActivity.
     */
    public static Class<? extends android.app.Activity> getImplementation(String nativeImplementationName) {
        if (nativeImplementationName != null) {
            try {
                // asSubclass throws ClassCastException when the named class is not an Activity, so
                // such a name is handled like a missing class.
                return Class.forName(nativeImplementationName).asSubclass(android.app.Activity.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                log.warn("No activity " + nativeImplementationName + " for native view", e);
            }
        }
        return ViewActivity.class;
    }
}
