/*
 * Builds and configures Rhino JavaScript environments and converts values between JavaScript and
 * the data layer. createDefaultScope makes a standard scope, strips the Java-access globals and
 * installs print, console, inspect and help. The add*Scopes methods then layer application, view
 * and store adapters onto that scope. setupContext must run on a context before scripts execute so
 * the class shutter applies. jsToJava and javaToJs translate values by schema Type, and
 * expressionFromArgs uses jsToJava to turn script query arguments into a BoundExpression. The
 * property, inspect and help helpers walk prototype chains to describe objects for the shell.
 */
package com.brinorio.rhino;

import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.data.Location;
import com.brinorio.data.ObjectStore;
import com.brinorio.data.ObjectStoreSet;
import com.brinorio.data.Query;
import com.brinorio.log.Logger;
import com.brinorio.query.BoundExpression;
import com.brinorio.query.Expression;
import com.brinorio.query.Parser;
import com.brinorio.query.UnparsableExpressionException;
import com.brinorio.rhino.ui.View;
import com.brinorio.schema.MultipleChoiceIntegerType;
import com.brinorio.schema.MultipleChoiceStringType;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.QueryType;
import com.brinorio.schema.SingleChoiceIntegerType;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

/**
 * Containing bootstrap logic for building a new JS runtime environment.
 */
public class Environment {

    private static final Logger jsLog = Logger.get("js");
    /**
     * Names deleted from every default scope: the Java package roots and Rhino's Java-bridge,
     * continuation and E4X globals that initStandardObjects installs.
     */
    private static final String[] BLACKLIST = new String[] {"Packages", "java", "javax", "org", "com", "edu", "net",
                    "getClass", "JavaAdapter", "JavaImporter", "Continuation", "XML", "XMLList", "Namespace", "QName"};


    /**
     * Lets scripts see a Java class only when its fully qualified name starts with "adapter";
     * every other class is hidden from scripts.
     */
    private static final ClassShutter CLASS_SHUTTER = new ClassShutter() {
        @Override
        public boolean visibleToScripts(String className) {
            return className.startsWith("adapter");
        }
    };

    /**
     * Widens CLASS_SHUTTER by two test class-name prefixes.
     */
    private static final ClassShutter TEST_CLASS_SHUTTER = new ClassShutter() {
        @Override
        public boolean visibleToScripts(String className) {
            return CLASS_SHUTTER.visibleToScripts(className)
                            || className.startsWith("com.brinorio.rhino.jasmine.JasmineTestRunner") // For testing
                            || className.startsWith("com.brinorio.rhino.JsTest"); // For testing
        }
    };

    /**
     * Ignores its arguments and returns the Java toString of whatever object the function is
     * invoked on.
     */
    public static final Function TOSTRING = new StandardFunction("toString") {

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            return thisObj.toString();
        }

    };

    /**
     * Returns the default module scope with default globals and API's installed.
     * 
     * @param cx
     * @return
     */
    public static Scriptable createDefaultScope(Context cx) {
        Scriptable scope = cx.initStandardObjects();

        // Deletion happens after initStandardObjects, which is what defines these names, and
        // before the helpers are added, so no installed helper is removed.
        for (String name : BLACKLIST) {
            scope.delete(name);
        }

        addDefaultScopes(scope);
        return scope;
    }

    /**
     * Joins every argument's JS string form with single spaces, falling back to Java string
     * concatenation when the JS conversion throws.
     */
    private static String argsToString(Object[] args) {
        String result = "";
        for (Object arg : args) {
            String str;
            try {
                str = ScriptRuntime.toString(arg);
            } catch (Exception e) {
                str = "" + arg;
            }
            result += str + " ";
        }
        // Drops the trailing space from the last argument. For example, args ("a", 3) build "a 3 "
        // and return "a 3". No arguments give "", and the check skips the substring.
        if (result.length() > 0) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Adds default scopes to the provided scope.
     * 
     * @param scope
     */
    public static void addDefaultScopes(Scriptable scope) {
        // Writes to the "js" logger and returns null, which scripts see as undefined.
        Scriptable print = new StandardFunction("print") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                jsLog.info(argsToString(args));
                return null;
            }
        };
        BaseFunction log = new StandardFunction("console.log") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                String result = argsToString(args);
                DevLog devLog = DevLog.getInstance();
                // The error is built only for its position: constructError fills sourceName and
                // lineNumber from the script currently running, so each log line is tagged
                // "@file:line". The "test" text is never shown.
                EcmaError error = ScriptRuntime.constructError("test", "test");
                devLog.info(result + " @" + error.sourceName() + ":" + error.lineNumber());
                return null;
            }
        };
        BaseFunction dismiss = new StandardFunction("dismiss") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Returns the fixed string "dismiss" whatever the arguments.
                return "dismiss";
            }
        };
        BaseFunction inspect = new StandardFunction("inspect") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // Called with no arguments, it returns an empty string and does not inspect
                // undefined.
                return args.length > 0 ? inspect(cx, scope, args[0]) : "";
            }
        };
        BaseFunction help = new StandardFunction("help") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                String result;
                if (args.length > 0) {
                    result = help(cx, scope, args[0]);
                } else {
                    // With no argument, help describes the global scope itself.
                    result = help(cx, scope, scope);
                }
                // print is looked up in the scope at call time, so a script that redefines print
                // changes where help output goes. A non-function value there makes the cast throw.
                Function print = (Function) scope.get("print", scope);
                print.call(cx, scope, null, new Object[] {result});
                return null;
            }
        };

        // A bare BaseFunction serves only as the holder object for console.log.
        Scriptable console = new BaseFunction();
        console.put("log", console, log);
        ScriptableObject.putProperty(scope, "print", print);
        ScriptableObject.putProperty(scope, "console", console);
        ScriptableObject.putProperty(scope, "dismiss", dismiss);
        ScriptableObject.putProperty(scope, "inspect", inspect);
        ScriptableObject.putProperty(scope, "help", help);
    }

    /**
     * Each call creates fresh http, external and journey adapters. The last one wraps the given
     * Application.
     */
    public static void addApplicationScopes(Scriptable scope, com.brinorio.rhino.Application journey) {
        ScriptableObject.putProperty(scope, "http", new HttpApi(scope));
        ScriptableObject.putProperty(scope, "external", new ExternalUriAdapter(scope));
        ScriptableObject.putProperty(scope, "journey", new JourneyApiAdapter(scope, journey));
    }

    public static void addViewScopes(Scriptable scope, View view) {
        ScriptableObject.putProperty(scope, "link", LinkFlow.createLinkFunction(view));
    }

    /**
     * The main store is exposed under both Store and DB, and the local store under TempStore and
     * TempDB. Each name gets its own adapter object over the same store.
     */
    public static void addStoreScopes(Scriptable scope, ObjectStoreSet stores) {
        addStoreScopes(scope, "Store", stores.getMain());
        addStoreScopes(scope, "DB", stores.getMain());
        addStoreScopes(scope, "TempStore", stores.getLocal());
        addStoreScopes(scope, "TempDB", stores.getLocal());
    }

    public static void addStoreScopes(Scriptable scope, String name, ObjectStore store) {
        // scope.put writes the adapter directly onto this scope object rather than onto a
        // prototype that already holds the name.
        scope.put(name, scope, new ObjectStoreAdapter(scope, store));
    }

    /**
     * Configures the context: interpreted mode, language version 1.8 and the script class shutter.
     * 
     * @param context
     */
    public static void setupContext(Context context) {

        // Only update if it hasn't been done yet
        if (context.getLanguageVersion() != Context.VERSION_1_8) {
            context.setOptimizationLevel(-1);
            context.setLanguageVersion(Context.VERSION_1_8);
            // Rhino allows a class shutter to be set only once per context, so the version guard
            // also keeps a second setupContext call from failing.
            context.setClassShutter(CLASS_SHUTTER);
        }
    }

    /**
     * Builds a BoundExpression from JS function arguments. These can be in the form of an object
     * containing key/value pairs, or string, value, value, ...
     * 
     * @param args
     * @return
     * @throws IllegalArgumentException
     * @throws UnparsableExpressionException
     */
    public static BoundExpression expressionFromArgs(ObjectType type, Object... args) throws IllegalArgumentException,
                    UnparsableExpressionException {
        BoundExpression expression;
        // Object form: each string key must name an attribute of the type, and the clauses are
        // joined in the order getIds returns the keys. An object with no string keys yields null.
        if (args.length > 0 && args[0] instanceof Scriptable) {
            Scriptable criteria = (Scriptable) args[0];
            expression = null;
            // Integer ids, such as array indices, are skipped because only String ids are handled.
            for (Object id : criteria.getIds()) {
                if (id instanceof String) {
                    String key = (String) id;
                    Variable attribute = type.getAttribute(key);
                    Object jsArg = criteria.get(key, criteria);

                    if (attribute == null) {
                        throw new IllegalArgumentException("'" + key + "' is not defined on '" + type.getName() + "'");
                    }

                    Object value = jsToJava(attribute.getType(), jsArg);
                    // A relationship value arrives from jsToJava as an Item and is reduced to its
                    // id string for the query. A null or undefined value stays null.
                    if (attribute.isRelationship() && value != null) {
                        value = ((Item) value).getId().toString();
                    } else if (attribute.isRelationshipId() && value != null && !(jsArg instanceof String)) {
                        throw new IllegalArgumentException("'" + key + "' must be a string");
                    }

                    if (expression == null) {
                        expression = new BoundExpression(attribute, value);
                    } else {
                        expression = expression.join(new BoundExpression(attribute, value));
                    }
                }
            }
        } else if (args.length > 0 && args[0] instanceof String) {
            // String form: the first argument is the query text and the rest are its values. For
            // example, args ("q", "x", 5) give n = 2 and jsArguments ["x", 5].
            final int n = args.length - 1;
            final Object[] jsArguments = new Object[n];
            System.arraycopy(args, 1, jsArguments, 0, n);

            final Expression baseExpression = Parser.parse(type, (String) args[0]);
            final Variable[] vars = baseExpression.getAttributes();
            // The parsed expression must report exactly one attribute per supplied value, and
            // values are paired with attributes by position.
            if (vars.length != n) {
                throw new IllegalArgumentException("The query requires " + vars.length + " arguments, received " + n);
            }

            Object[] javaArguments = new Object[n];
            for (int i = 0; i < n; i++) {
                Object jsArgument = jsArguments[i];
                Variable variable = vars[i];
                Object javaArgument = jsToJava(variable.getType(), jsArgument);

                if (variable.isRelationship() && javaArgument != null) {
                    javaArgument = ((Item) javaArgument).getId().toString();
                } else if (variable.isRelationshipId() && jsArgument != null && !(jsArgument instanceof String)) {
                    throw new IllegalArgumentException("'" + variable.getName() + "' must be a string");
                }

                javaArguments[i] = javaArgument;
            }
            // Construction failures and a non-null validation message both leave this method as a
            // WrappedException. A parse failure has already left as UnparsableExpressionException.
            try {
                expression = new BoundExpression(baseExpression, javaArguments);
                String error = expression.getValidationMessage();
                if (error != null) {
                    throw new WrappedException(new IllegalArgumentException(error));
                }
            } catch (Exception e) {
                throw new WrappedException(e);
            }    
        } else {
            // With no arguments, or a first argument that is neither an object nor a string, there
            // is no filter and null is returned.
            expression = null;
        }
        return expression;
    }

    /**
     * Wraps a query and returns a JS object representing the query.
     * 
     * @param scope
     *            The JS scope to use
     * @param query
     *            The query to wrap
     * @return
     */
    public static Scriptable wrapQuery(Scriptable scope, Query query) {
        return new QueryAdapter(scope, query);
    }

    /**
     * Converts JS objects to Java objects, applying the special logic needed to convert JS objects
     * into UUID and other objects.
     * 
     * @param value
     * @param type
     * @return
     * @throws WrappedException
     */
    public static Object jsToJava(Type type, Object value) throws WrappedException {
        Object converted;
        // Both JS undefined and null map to Java null before the type is consulted.
        if (value instanceof Undefined || value == null) {
            converted = null;
        } else {
            // Any failure in the branches below, including a ClassCastException when the JS value
            // has the wrong shape, is rethrown wrapped in a WrappedException.
            try {
                Class<?> klass = type.getValueClass();
                // Single-choice integers are tested before the value-class branches, so they get
                // option validation whatever their value class is.
                if (type instanceof SingleChoiceIntegerType) {
                    if (!(value instanceof Number)) {
                        throw new IllegalArgumentException("Integer option expected, got " + value);
                    }
                    Number optionNumber = (Number) value;
                    // This rejects fractional numbers. For example, 2.0 gives doubleValue 2.0 and
                    // intValue 2 and is accepted as 2, while 2.5 gives 2.5 against 2 and throws.
                    if (optionNumber.doubleValue() != optionNumber.intValue()) {
                        throw new IllegalArgumentException("Integer option expected, got " + value);
                    }
                    int optionIndex = optionNumber.intValue();

                    SingleChoiceIntegerType enumType = (SingleChoiceIntegerType) type;
                    if (!enumType.hasOption(optionIndex)) {
                        throw new IllegalArgumentException("Invalid option value");
                    }
                    converted = optionIndex;
                } else if (klass.equals(Integer.class)) {
                    // Truncates toward zero, so 3.9 becomes 3.
                    converted = ((Number) value).intValue();
                } else if (klass.equals(Boolean.class)) {
                    converted = (Boolean) value;
                } else if (klass.equals(String.class)) {
                    // Uses JS string conversion, so a number such as 3 becomes "3" rather than a
                    // cast failure.
                    converted = ScriptRuntime.toString(value);
                } else if (klass.equals(Float.class)) {
                    converted = ((Number) value).floatValue();
                } else if (klass.equals(Double.class)) {
                    converted = ((Number) value).doubleValue();
                } else if (klass.equals(UUID.class)) {
                    // The value must already be a JS string. An empty string means no id and gives
                    // null rather than a parse error.
                    String idString = (String) value;
                    converted = idString.length() == 0 ? null : UUID.from(idString);
                } else if (klass.equals(Date.class)) {
                    // A number is read as seconds since the epoch and scaled to milliseconds after
                    // truncation: 1.5 gives 1 and so 1000 ms. Other values go through Rhino's Date
                    // conversion.
                    converted = value instanceof Number ? new Date(1000L * ((Number) value).longValue()) : dateFromJs(value);
                } else if (klass.equals(Location.class)) {
                    if (!(value instanceof LocationAdapter)) {
                        throw new RuntimeException("Location expected");
                    }
                    converted = ((LocationAdapter) value).getLocation();
                } else if (type instanceof MultipleChoiceIntegerType) {
                    // The JS array is read as a List. The TreeSet sorts and de-duplicates, and
                    // each element is truncated, so [3, 1.7, 3] becomes {1, 3}.
                    List list = (List) value;
                    Set<Integer> options = new TreeSet<Integer>();
                    for (Object element : list) {
                        if (!(element instanceof Number)) {
                            throw new IllegalArgumentException("Only numbers are allowed");
                        }
                        options.add(((Number) element).intValue());
                    }
                    converted = options;
                } else if (type instanceof MultipleChoiceStringType) {
                    List list = (List) value;
                    // Strings are kept as given, sorted and de-duplicated, and any non-string
                    // element rejects the whole array.
                    Set<String> options = new TreeSet<String>();
                    for (Object element : list) {
                        if (!(element instanceof String)) {
                            throw new IllegalArgumentException("Only strings are allowed");
                        }
                        options.add((String) element);
                    }
                    converted = options;
                } else if (type instanceof ObjectType) {
                    // The item's type must equal the declared type exactly, so an item of any
                    // other type is refused.
                    ItemAdapter item = (ItemAdapter) value;
                    if (!item.getItem().getType().equals(type)) {
                        throw new IllegalArgumentException("Object of type '" + type + "' expected, not '" + item.getItem().getTypeName() + "'");
                    }
                    converted = item.getItem();
                } else if (type instanceof QueryType) {
                    converted = ((QueryAdapter) value).getQuery();
                } else {
                    throw new IllegalArgumentException("Unsupported type");
                }
            } catch (Exception e) {
                throw new WrappedException(e);
            }
        }
        return converted;
    }

    public static Scriptable newObject(Scriptable scope, String prototype, Object... args) {
        // Context.enter joins any context already active on this thread and counts the nesting, so
        // the paired exit leaves an outer caller's context in place.
        Context cx = Context.enter();
        try {
            return cx.newObject(scope, prototype, args);
        } finally {
            Context.exit();
        }
    }

    public static Object dateToJs(Scriptable scope, Date date) {
        Context cx = Context.enter();
        try {
            // The JS Date is built from milliseconds, taken directly from Date.getTime.
            return cx.newObject(scope, "Date", new Object[] {date.getTime()});
        } finally {
            Context.exit();
        }
    }

    public static Date dateFromJs(Object object) {
        return (Date) Context.jsToJava(object, Date.class);
    }

    /**
     * Converts a given java value of a particular type into a JS representation. Note that if the
     * value is a java object, it should be immutable, so that calling code that mutates the object
     * does not affect the underlying value.
     * 
     * @param scope
     * @param type
     * @param value
     * @return
     */
    public static Object javaToJs(Scriptable scope, Type type, Object value) {
        Class<?> klass = type.getValueClass();

        // A null value stays null and is never turned into undefined.
        if (value == null) {
            value = null;
        } else if (klass.equals(Integer.class) || klass.equals(String.class) || klass.equals(Float.class) || klass.equals(Double.class)
                        || klass.equals(Boolean.class)) {
            // Do nothing
        } else if (klass.equals(UUID.class)) {
            UUID id = (UUID) value;
            value = id.toString();
        } else if (klass.equals(Date.class)) {
            value = dateToJs(scope, (Date) value);
        } else if (klass.equals(Location.class)) {
            value = new LocationAdapter(scope, (Location) value);
        } else if (klass.equals(Set.class)) {
            Set set = (Set) value;
            value = new JavascriptArray(set.toArray());
        } else if (type instanceof ObjectType) {
            value = new ItemAdapter(scope, (Item) value);
        } else if (type instanceof QueryType) {
            value = wrapQuery(scope, (Query) value);
        } else {
            // An unrecognised type yields JS undefined rather than an exception.
            value = Context.getUndefinedValue();
        }

        return value;
    }

    public static Collection<String> getAllPropertyNames(Scriptable object) {
        return getAllPropertyNames(object, "");
    }

    /**
     * Collects the string property names from the object and every prototype above it. getAllIds
     * on a ScriptableObject includes non-enumerable names. The sorted set lists each shadowed name
     * once, and an empty prefix matches every name.
     */
    public static Collection<String> getAllPropertyNames(Scriptable object, String prefix) {
        SortedSet<String> result = new TreeSet<String>();
        while (object != null) {
            Object[] ids;
            if (object instanceof ScriptableObject) {
                ids = ((ScriptableObject) object).getAllIds();
            } else {
                ids = object.getIds();
            }
            for (Object id : ids) {
                if (id instanceof String) {
                    String key = (String) id;
                    if (key.startsWith(prefix)) {
                        result.add(key);
                    }
                }
            }
            object = object.getPrototype();
        }
        return result;
    }

    /**
     * Returns the property, walking up the prototype chain if necessary
     * @param object
     * @param key
     * @return
     */
    public static Object getProperty(Scriptable object, String key) {
        // Returns the value from the first object in the chain that owns the key, so own
        // properties shadow inherited ones. Java null means the key was found nowhere, which is
        // distinct from a stored JS undefined.
        while (object != null) {
            if (object.has(key, object)) {
                return object.get(key, object);
            }
            object = object.getPrototype();
        }
        return null;
    }

    public static Map<String, Object> getAllProperties(Scriptable object) {
        Collection<String> keys = getAllPropertyNames(object);
        // The LinkedHashMap keeps the sorted key order from getAllPropertyNames.
        Map<String,Object> result = new LinkedHashMap<String, Object>();
        for (String key : keys) {
            try {
            result.put(key, getProperty(object, key));
            } catch (Exception e) {
                // A property whose read throws is still listed, with the exception itself stored
                // as its value.
                result.put(key, e);
            }
        }
        return result;
    }

    /**
     * Returns a string representation of the object, and where possible a JSON view of it
     * @param cx
     * @param scope
     * @param object
     * @return
     */
    public static String inspect(Context cx, Scriptable scope, Object object) {
        String string = ScriptRuntime.toString(object);
        // Json.toString may return null, in which case only the plain string form is returned.
        String json = Json.toString(cx, scope, object);
        
        if (json != null) {
            // JSON for an object is appended to the string form, giving for example "[object
            // Object] {...}". Any other JSON, such as for an array or a string, replaces the
            // string form.
            if (json.startsWith("{")) {
                string += " "+json;
            } else {
                string = json;
            }
        }
        return string;
    }
    
    /**
     * Never throws: a failing conversion returns the exception's text instead.
     */
    public static String toString(Object object) {
        String text;
        try {
            text = ScriptRuntime.toString(object);
        } catch (Exception e) {
            text = e.toString();
        }
        return text;
    }
    
    public static String help(Context cx, Scriptable scope, Object object) {
        // The argument must be a Scriptable, so help on a primitive such as a number throws a
        // ClassCastException here.
        Map<String,Object>properties = getAllProperties((Scriptable) object);
        
        String result = toString(object);
        
        result += "\nFunctions:";

        // Two passes over the same sorted map list all functions first and then all other
        // properties, each group in name order.
        for (Iterator<Map.Entry<String, Object>> iterator = properties.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Object> entry = iterator.next();
            if (entry.getValue() instanceof Function) {
                // A function's string form is trimmed of surrounding whitespace so it stays on its
                // listing line.
                result += "\n  "+entry.getKey()+": "+toString(entry.getValue()).trim();
            }
        }
        result += "\nProperties:";
        for (Iterator<Map.Entry<String, Object>> iterator = properties.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Object> entry = iterator.next();
            if (!(entry.getValue() instanceof Function)) {
                result += "\n  "+entry.getKey()+": "+toString(entry.getValue());
            }
        }
        return result;
    }

    public static void defineProperty(Context cx, ScriptableObject object, String name, BaseFunction getter,
                    BaseFunction setter, boolean configurable, boolean enumerable) {
        // Builds an accessor descriptor. A null getter or setter is left out of the descriptor
        // rather than stored as null.
        ScriptableObject desc = new NativeObject();
        if (getter != null) {
            desc.put("get", desc, getter);
        }
        if (setter != null) {
            desc.put("set", desc, setter);
        }
        desc.put("configurable", desc, configurable);
        desc.put("enumerable", desc, enumerable);
        object.defineOwnProperty(cx, name, desc);
    }

    public static void defineHiddenConstant(Context cx, ScriptableObject object, String name, Object value) {
        // The descriptor omits writable, so the property is read-only as well as non-configurable.
        // Being non-enumerable keeps it out of for-in, though getAllPropertyNames still lists it
        // through getAllIds.
        ScriptableObject desc = new NativeObject();
        desc.put("value", desc, value);

        desc.put("configurable", desc, false);
        desc.put("enumerable", desc, false);
        object.defineOwnProperty(cx, name, desc);
    }
}
