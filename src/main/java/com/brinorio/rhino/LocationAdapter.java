/*
 * Copies a Location's four values into read-only properties when it is built, and keeps the
 * Location itself for Java callers.
 */
package com.brinorio.rhino;

import com.brinorio.data.Location;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A read-only script view of a GPS location: latitude, longitude, altitude and accuracy.
 */
public class LocationAdapter extends ScriptableObject {

    private final Location location;

    public LocationAdapter(Scriptable scope, Location location) {
        super(scope, null);
        this.location = location;
        // The values are copied once, here, so a script sees them as they were at construction; a
        // script writing to them does not change them.
        super.defineProperty("latitude", location.getLatitude(), READONLY);
        super.defineProperty("longitude", location.getLongitude(), READONLY);
        super.defineProperty("altitude", location.getAltitude(), READONLY);
        super.defineProperty("accuracy", location.getAccuracy(), READONLY);
        // DONTENUM keeps toString out of for-in loops over the location, unlike the four value
        // properties.
        super.defineProperty("toString", Environment.TOSTRING, DONTENUM);
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public String getClassName() {
        return "Location";
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
