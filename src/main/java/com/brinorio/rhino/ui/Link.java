/*
 * Describes a named link out of a view and turns it into a LinkFlow when it is followed.
 * getAbsolutePath resolves the path against the owning view's path. createAction evaluates each
 * argument binding in the given ViewInstance at that moment, in the order the bindings were added.
 * It hands them, with the resolved path, to a new LinkFlow and copies over the onDismiss script.
 */
package com.brinorio.rhino.ui;

import com.brinorio.rhino.LinkFlow;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;

/**
 * A named way out of a view: type 0 opens the view at path, passing the values of the argument
 * bindings as its parameters; type 1 dismisses the view, returning to the view at path.
 */
public class Link {
    private final View view;
    private final String name;
    private final String path;
    private String onDismiss;
    /**
     * Defaults to 0, the opening kind, until setType is called.
     */
    private int type;
    private final List<String> argumentBindings = new ArrayList<>();

    public Link(View view, String name, String path) {
        this.view = view;
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    /**
     * The path as a view name of the application: a leading "/" is dropped, "dismiss" stays as it
     * is, and any other path is taken relative to the folder of this link's view, so "edit" from
     * view "forms/list" gives "forms/edit".
     */
    public String getAbsolutePath() {
        if (path.startsWith("/")) {
            // For example "/forms/edit" becomes "forms/edit", whatever the current view's folder.
            return path.substring(1);
        } else if (path.equals("dismiss")) {
            return path;
        }
        int slash = view.getPath().lastIndexOf('/');
        // A view path without a slash lies at the top, so the path is returned unchanged: from
        // view "list", "edit" stays "edit".
        return slash == -1 ? path : view.getPath().substring(0, slash + 1) + path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOnDismiss() {
        return onDismiss;
    }

    public void setOnDismiss(String onDismiss) {
        this.onDismiss = onDismiss;
    }

    /**
     * An arg without a bind is kept as null and passes a null argument.
     */
    public void addArgumentBinding(String binding) {
        argumentBindings.add(binding);
    }

    public List<String> getArgumentBindings() {
        return argumentBindings;
    }

    /**
     * The flow that follows this link from the given view instance, with the current values of the
     * argument bindings as arguments.
     */
    public LinkFlow createAction(Scriptable scope, ViewInstance viewInstance) {
        List<Object> arguments = new ArrayList<>();
        for (String binding : argumentBindings) {
            // A null binding adds a null entry, so every argument keeps its position among the
            // parameters.
            arguments.add(binding == null ? null : viewInstance.evaluate(binding));
        }
        LinkFlow flow = new LinkFlow(scope, getAbsolutePath(), arguments);
        flow.setOnDismiss(onDismiss);
        // Either type 1 or the special path makes a dismiss flow, so a type 0 link whose path is
        // "dismiss" also dismisses.
        flow.setDismissLink(type == 1 || getAbsolutePath().equals("dismiss"));
        return flow;
    }
}
