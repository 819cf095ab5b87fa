/*
 * The common base of the flow objects; it only sets the scope each flow is made in as its parent,
 * and gives it no prototype.
 */
package com.brinorio.rhino;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * What a script action can return to say what happens next: open or dismiss a view (LinkFlow),
 * call a backend endpoint (HttpCall) or open an external URI (ExternalUriAdapter.ExternalUriAction).
 * The view that ran the action carries it out.
 */
public abstract class Flow extends ScriptableObject {

    protected Flow(Scriptable scope) {
        super(scope, null);
    }
}
