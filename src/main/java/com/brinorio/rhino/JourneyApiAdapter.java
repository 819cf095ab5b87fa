/*
 * The script-visible journey object, which holds the API version a script runs under and exposes
 * useApi, a fixed platform string and toString. The version starts from the Application, can be
 * changed by useApi, and defaults to "1.0". get finds the instance bound in the top-level scope,
 * and useNewRelationships turns the version into the switch that ItemAdapter reads for
 * relationship behavior.
 */
package com.brinorio.rhino;

import com.brinorio.Version;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JourneyApiAdapter extends ScriptableObject {

    private final BaseFunction useApi = new StandardFunction("useApi") {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            if (args.length > 0) {
                // useApi("2.0") stores that version; calling it with no arguments resets the
                // version to the 1.0 default.
                apiVersion = (String) args[0];
            }
            else {
                apiVersion = null;
            }
            
            return null;
        }
    };

    private String apiVersion;

    public JourneyApiAdapter(Scriptable scope, Application application) {
        super(scope, null);
        if (application != null) apiVersion = application.getApiVersion();
        super.defineProperty("useApi", useApi, EMPTY);
        super.defineProperty("platform", "Android", EMPTY);
        super.defineProperty("toString", Environment.TOSTRING, EMPTY);
    }
    
    public String getApiVersion() {
        return (apiVersion == null) ? "1.0" : apiVersion;
    }
    
    public static JourneyApiAdapter get(Scriptable scope) {
        Object journey = ScriptableObject.getProperty(ScriptableObject.getTopLevelScope(scope), "journey");
        // When the top-level scope has no journey object, a fresh adapter with no application is
        // returned, so callers see version 1.0.
        return (journey instanceof JourneyApiAdapter) ? (JourneyApiAdapter) journey : new JourneyApiAdapter(scope, null);
    }
    
    public boolean useNewRelationships() {
        Version relVersion = new Version("2.0");
        Version thisVersion = new Version(getApiVersion());
        // Example: "2.1" compares at or above 2.0 and gives true; the default "1.0" gives false.
        return (thisVersion.compareTo(relVersion) >= 0);
    }
    
    @Override
    public String getClassName() {
        return "Journey";
    }
    
    @Override
    public String toString() {
        return "[Journey API " + getApiVersion() + "]";
    }
}
