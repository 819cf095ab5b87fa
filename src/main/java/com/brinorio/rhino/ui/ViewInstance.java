/*
 * Runs one live instance of a view: it owns the JavaScript scope the view's scripts execute in,
 * the map of variable values that expression evaluation reads and writes, and a list of expression
 * watches polled on each tick. Setup has a fixed order: initializeBaseScope creates the scope,
 * initializeViewScope adds view bindings and runs app.js and the view scripts in it, and init
 * calls the script's init function. It also offers a debug console that evaluates and completes
 * code in the same scope, and it saves, reloads or invalidates object and query variables.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.ExpressionWatcher;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.data.ObjectReference;
import com.brinorio.data.Query;
import com.brinorio.data.UndefinedTypeException;
import com.brinorio.log.Logger;
import com.brinorio.rhino.ApplicationInstance;
import com.brinorio.rhino.DebugInterface;
import com.brinorio.rhino.Environment;
import com.brinorio.rhino.Flow;
import com.brinorio.rhino.FunctionCall;
import com.brinorio.rhino.ItemAdapter;
import com.brinorio.rhino.LinkFlow;
import com.brinorio.rhino.ViewInstanceAdapter;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.Type;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class ViewInstance implements Evaluable {
    private static final Logger log = Logger.get("ViewInstance");
    /**
     * Holds variable values keyed by name in insertion order; get and set touch only this map,
     * while the valid names and their types come from the view.
     */
    private Map<String, Object> variables = new LinkedHashMap<>();
    private Scriptable scope;
    private ApplicationInstance appInstance;
    private View view;
    private boolean initialized = false;
    /**
     * Starts as a random UUID for each instance and can be replaced through setTag.
     */
    private String tag;
    /**
     * Console hooks that run inside this instance's script scope, so they see the same variables
     * and functions as the view's scripts.
     */
    private final DebugInterface debug = new DebugInterface() {
        @Override
        public String execute(String code) throws Exception {
            String result = null;
            Context cx = Context.enter();
            try {
                Environment.setupContext(cx);
                // Incomplete input, such as an unclosed brace, returns null without being
                // evaluated.
                if (!cx.stringIsCompilableUnit(code)) {
                    return result;
                }
                Object executed = cx.evaluateString(scope, code, "<console>", 1, null);
                // Declarations echo as an empty string instead of undefined or the function
                // itself; every other non-null result is rendered by Environment.inspect.
                if (executed == null
                        || (executed == Context.getUndefinedValue() && code.trim().startsWith("var"))
                        || (executed instanceof Function && code.trim().startsWith("function"))) {
                    result = "";
                } else {
                    result = Environment.inspect(cx, scope, executed);
                }
            } finally {
                Context.exit();
            }
            return result;
        }

        @Override
        public Collection<String> complete(String command) {
            // Text containing a parenthesis gets no suggestions, so completion never evaluates a
            // call expression.
            if (command.contains("(")) {
                return Collections.emptyList();
            } else {
                Context cx = Context.enter();
                Environment.setupContext(cx);
                try {
                    // Splits at the last dot and evaluates the prefix to find the object to
                    // search; for example app.us evaluates app, passes us to
                    // Environment.getAllPropertyNames, and returns each name prefixed with app.,
                    // sorted by the TreeSet.
                    int lastDot = command.lastIndexOf('.');
                    Scriptable preobj = scope;
                    String base = "";
                    if (lastDot != -1) {
                        String pre = command.substring(0, lastDot);
                        base = pre + ".";
                        command = command.substring(lastDot + 1);
                        Object result = cx.evaluateString(scope, pre, "<autocomplete>", 1, null);
                        if (result == null || !(result instanceof Scriptable)) {
                            return Collections.emptyList();
                        } else {
                            preobj = (Scriptable) result;
                        }
                    }
                    Collection<String> names = Environment.getAllPropertyNames(preobj, command);
                    TreeSet<String> newNames = new TreeSet<>();
                    for (String name : names) {
                        newNames.add(base + name);
                    }
                    return newNames;
                } catch (Exception ex) {
                    // Any failure while evaluating the prefix or collecting names yields an empty
                    // list instead of an error.
                    return Collections.emptyList();
                } finally {
                    Context.exit();
                }
            }
        }
    };
    private final List<Watch> watches = new ArrayList<>();

    /**
     * Remembers the last value of one expression and reports changes to its watcher whenever check
     * runs.
     */
    private class Watch {
        boolean forceTrigger = true;
        Object lastValue = null;
        final String expression;
        final ExpressionWatcher watcher;

        private Watch(String expression, ExpressionWatcher watcher) {
            this.expression = expression;
            this.watcher = watcher;
        }

        Object currentValue() {
            return evaluate(this.expression);
        }

        public void check() {
            Object value = currentValue();
            // Compares with equals on the previous value; forceTrigger makes the first check fire
            // even without a change, so a watch whose expression is null still reports once, with
            // null as both new and old value.
            boolean changed = lastValue == null ? value != null : !lastValue.equals(value);
            if (changed || forceTrigger) watcher.expressionChanged(value, lastValue);
            lastValue = value;
            forceTrigger = false;
        }
    }

    public ViewInstance(ApplicationInstance appInstance, View view) {
        this.appInstance = appInstance;
        this.view = view;
        this.tag = UUID.create().toString();
    }

    public void initializeBaseScope() throws IOException {
        this.scope = appInstance.createScope();
    }

    /**
     * Needs initializeBaseScope first; the view bindings and the view adapter are added before any
     * script runs so that app.js and the view scripts can use them, and app.js runs before the
     * view's own scripts, which run in the view's map order.
     */
    public void initializeViewScope() throws IOException {
        Environment.addViewScopes(scope, view);
        scope.put("view", scope, new ViewInstanceAdapter(scope, this));
        try {
            Context cx = appInstance.enterContext();
            Reader reader = appInstance.getApplication().getScript("app.js");
            if (reader != null) {
                try {
                    cx.evaluateReader(scope, reader, "app.js", 1, null);
                } finally {
                    reader.close();
                }
            }

            Map<String, String> scripts = view.getScripts();
            for (Map.Entry<String, String> script : scripts.entrySet()) {
                cx.evaluateString(scope, script.getValue(), script.getKey(), 1, null);
            }

        } finally {
            // Each enterContext is matched by this Context.exit, even when a script throws.
            Context.exit();
        }
        log.info("Loaded ViewInstance");
    }

    public void init() throws CodeError {
        try {
            Context cx = appInstance.enterContext();
            // init is optional: a missing or non-function init is skipped and the instance still
            // counts as initialized, but if init throws, the flag stays unchanged.
            Object init = scope.get("init", scope);
            if (init != null && init instanceof Function) {
                Function f = (Function) init;
                f.call(cx, scope, null, new Object[]{});
            }
            initialized = true;
        } finally {
            Context.exit();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public DebugInterface getDebug() {
        return debug;
    }

    /**
     * Saves every non-null variable whose view type is an object type and leaves all other
     * variables alone.
     */
    public void autoSave() {
        for (String key : getAllVariableNames()) {
            Type type = getType(key);
            Object value = get(key);
            if (type instanceof ObjectType) {
                Item obj = (Item) value;
                if (obj != null) obj.save();
            }
        }
    }

    /**
     * For each persisted object variable, fetches a fresh copy from the stores, replays the
     * pending attribute and relationship updates onto it and puts it in place of the old one; if
     * the store returns null, the old object stays. An UndefinedTypeException is logged and clears
     * the variable, an attribute that fails to set is logged and skipped, and query variables are
     * only invalidated.
     */
    public void reloadObjects() {
        for (String key : getAllVariableNames()) {
            Type type = getType(key);
            Object value = get(key);
            if (type instanceof ObjectType) {
                Item obj = (Item) value;
                if (obj != null && obj.isPersisted()) {
                    try {
                        ObjectReference ref = new ObjectReference(obj);
                        Item reloadedObj = appInstance.getStores().getItem(ref);
                        if (reloadedObj != null) {
                            for (Map.Entry<String, Object> e : obj.getAttributeUpdates().entrySet()) {
                                try {
                                    reloadedObj.set(e.getKey(), e.getValue());
                                } catch (ScriptError ex) {
                                    log.error(ex);
                                }
                            }

                            for (Map.Entry<String, Item> e : obj.getRelationshipUpdates().entrySet()) {
                                reloadedObj.setLeft(e.getKey(), e.getValue());
                            }
                            set(key, reloadedObj);
                        }
                    } catch (UndefinedTypeException ex) {
                        log.error(ex);
                        set(key, null);
                    }
                }
            } else if (type instanceof QueryType) {
                Query query = (Query) value;
                if (query != null) {
                    query.invalidate();
                }
            }
        }
    }

    /**
     * Does nothing before the scope exists; a null object is stored as a null user.
     */
    public void loadUser(Item object) {
        if (getScope() != null) {
            ItemAdapter user = object == null ? null : new ItemAdapter(getScope(), object);
            getScope().put("user", getScope(), user);
        }
    }

    /**
     * Calls the script function with arguments evaluated in the scope: a string result becomes a
     * LinkFlow to that target, a Flow is returned as it is, and a missing function or any other
     * result gives null.
     */
    public Flow runAction(FunctionCall call) throws EcmaError {
        Context cx = Context.enter();
        try {
            Environment.setupContext(cx);
            Function function = call.getFunction(scope);
            if (function != null) {
                Object target = function.call(cx, scope, null, call.getArgs(scope));
                if (target != null) {
                    if (target instanceof String) {
                        return new LinkFlow(scope, (String) target, null);
                    } else if (target instanceof Flow) {
                        return (Flow) target;
                    }
                }
            }
        } finally {
            Context.exit();
        }
        return null;
    }

    public LinkFlow createLinkAction(Link link) {
        return link.createAction(scope, this);
    }

    @Override
    public void set(String key, Object value) {
        variables.put(key, value);
    }

    @Override
    public boolean isWritable(String key) {
        return view.isWritable(key);
    }

    @Override
    public Object get(String key) {
        return variables.get(key);
    }

    public View getView() {
        return view;
    }

    public Collection<String> getAllVariableNames() {
        return view.getAllVariableNames();
    }

    public String getTitle() {
        return view.getTitle().format(this);
    }

    public Type getType(String key) {
        return view.getVariableType(key);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Scriptable getScope() {
        return scope;
    }

    @Override
    public Type getType() {
        return view;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Both evaluate forms go through Evaluator with this instance as the Evaluable.
     */
    @Override
    public Object evaluate(String expression) {
        return Evaluator.evaluate(this, expression);
    }

    @Override
    public void evaluate(String expression, Object value) throws ScriptError {
        Evaluator.evaluate(this, expression, value);
    }

    public void watch(String expression, ExpressionWatcher watcher) {
        watches.add(new Watch(expression, watcher));
    }

    /**
     * Checks every watch in registration order; each watcher fires on its first tick and
     * afterwards only when its expression's value changes.
     */
    public void nextTick() {
        for (Watch watch : watches) {
            watch.check();
        }
    }

    public ApplicationInstance getApplicationInstance() {
        return appInstance;
    }
}
