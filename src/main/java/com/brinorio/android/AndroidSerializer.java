package com.brinorio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brinorio.CodeError;
import com.brinorio.UUID;
import com.brinorio.data.Item;
import com.brinorio.data.Location;
import com.brinorio.data.ObjectReference;
import com.brinorio.data.ObjectStoreSet;
import com.brinorio.data.UndefinedTypeException;
import com.brinorio.rhino.ui.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Puts a view and its arguments into an intent and reads them back. Items go by reference (store
 * name, type and id) and are looked up again in the stores of the opened view.
 */
public class AndroidSerializer {

    public static final String EXTRA_VIEW_NAME = "com.brinorio.view.name";
    public static final String EXTRA_ON_COMPLETE = "com.brinorio.view.oncomplete";
    public static final String EXTRA_ARGUMENTS = "com.brinorio.view.arguments";

    /**
     * The view name always starts with "/", so the main view is "/main".
     */
    public static Intent getViewIntent(Context context, Class<? extends android.app.Activity> activity,
            View view, String onComplete, List<Object> arguments) throws CodeError {
        Intent intent = new Intent(context, activity);
        String path = view.getPath();
        intent.putExtra(EXTRA_VIEW_NAME, path.startsWith("/") ? path : "/" + path);
        intent.putExtra(EXTRA_ON_COMPLETE, onComplete);
        ArrayList<Bundle> serialized = new ArrayList<Bundle>();
        if (arguments != null) {
            for (Object argument : arguments) {
                serialized.add(serialize(argument));
            }
        }
        intent.putParcelableArrayListExtra(EXTRA_ARGUMENTS, serialized);
        return intent;
    }

    /**
     * The view name without its leading "/", as the application names its views.
     */
    public static String getViewName(Intent intent) {
        String name = intent.getStringExtra(EXTRA_VIEW_NAME);
        return name == null ? "main" : name.substring(1);
    }

    /**
     * An item no longer in its store comes back as null.
     */
    public static List<Object> getArguments(Intent intent, ObjectStoreSet stores)
            throws UndefinedTypeException {
        List<Object> arguments = new ArrayList<Object>();
        ArrayList<Bundle> serialized = intent.getParcelableArrayListExtra(EXTRA_ARGUMENTS);
        if (serialized != null) {
            for (Bundle bundle : serialized) {
                arguments.add(deserialize(bundle, stores));
            }
        }
        return arguments;
    }

    private static Bundle serialize(Object value) throws CodeError {
        Bundle bundle = new Bundle();
        if (value instanceof Item) {
            ObjectReference reference = new ObjectReference((Item) value);
            bundle.putString("database", reference.getDatabase());
            bundle.putString("type", reference.getType());
            bundle.putString("id", reference.getId().toString());
        } else if (value instanceof Location) {
            Location location = (Location) value;
            bundle.putDoubleArray("location", new double[] { location.getLatitude(),
                    location.getLongitude(), location.getAltitude(), location.getAccuracy() });
        } else if (value instanceof UUID) {
            bundle.putString("uuid", value.toString());
        } else if (value == null || value instanceof Serializable) {
            bundle.putSerializable("value", (Serializable) value);
        } else {
            throw new CodeError("Cannot pass " + value + " to a view");
        }
        return bundle;
    }

    private static Object deserialize(Bundle bundle, ObjectStoreSet stores)
            throws UndefinedTypeException {
        if (bundle.containsKey("id")) {
            return stores.getItem(new ObjectReference(bundle.getString("database"),
                    bundle.getString("type"), UUID.from(bundle.getString("id"))));
        } else if (bundle.containsKey("location")) {
            double[] l = bundle.getDoubleArray("location");
            return new Location(l[0], l[1], l[2], l[3]);
        } else if (bundle.containsKey("uuid")) {
            return UUID.from(bundle.getString("uuid"));
        }
        return bundle.getSerializable("value");
    }
}
