package com.journeyapps;

import android.content.Context;

import com.brinorio.CodeError;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.widgets.Widget;
import com.brinorio.rhino.ui.ViewItem;
import com.brinorio.rhino.ui.XmlViewParser;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;

/**
 * An extension named in res/xml/plugins.xml: it may add view items for its own tags, widgets for
 * its items, and names to each script scope. Needs a public no-argument constructor.
 */
public interface Plugin {

    /**
     * Called once when the app starts, with the application context.
     */
    void initialize(Context context);

    /**
     * Called for each new shared script scope.
     */
    void initializeJavaScript(org.mozilla.javascript.Context cx, Scriptable sharedScope);

    /**
     * The item for a view element, or null when the element is not this plugin's.
     */
    ViewItem loadItem(XmlViewParser parser, Element element) throws CodeError;

    /**
     * The widget for an item, or null when the item is not this plugin's.
     */
    Widget createWidget(WidgetEnvironment environment, ViewItem item);
}
