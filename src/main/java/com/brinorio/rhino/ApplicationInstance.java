/*
 * Pairs an Application with its ObjectStoreSet and builds script scopes for them: createScope
 * enters a configured Context, builds the default scope, adds the application objects and then the
 * store objects, and exits the Context before returning.
 */
package com.brinorio.rhino;

import com.brinorio.data.ObjectStoreSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * A loaded application joined with the object stores its scripts work on.
 */
public class ApplicationInstance {

    private final Application application;
    private final ObjectStoreSet stores;

    public ApplicationInstance(Application application, ObjectStoreSet stores) {
        this.application = application;
        this.stores = stores;
    }

    /**
     * A new top-level scope holding the default globals (print, console, inspect, ...), the
     * application's (http, external, journey) and the stores (DB, Store, TempDB, TempStore).
     */
    public Scriptable createScope() {
        Context cx = enterContext();
        try {
            Scriptable scope = Environment.createDefaultScope(cx);
            Environment.addApplicationScopes(scope, application);
            Environment.addStoreScopes(scope, stores);
            return scope;
        } finally {
            // Exit pairs with the enter in enterContext and runs even if one of the scope steps
            // throws, so the thread is never left inside a Context.
            Context.exit();
        }
    }

    /**
     * Enters a Context set up for scripts; the caller must call Context.exit().
     */
    public Context enterContext() {
        Context cx = Context.enter();
        // Every Context gets the same setup from Environment, whichever caller entered it.
        Environment.setupContext(cx);
        return cx;
    }

    public Application getApplication() {
        return application;
    }

    public ObjectStoreSet getStores() {
        return stores;
    }
}
