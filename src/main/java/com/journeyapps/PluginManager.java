/*
 * Reads plugin class names from an XML resource, creates each plugin by reflection, and passes
 * lifecycle calls and view-building requests on to the plugins in registration order.
 * registerPlugins or registerPlugin must fill the shared plugin list before initialize,
 * initializeJavaScript, loadItem and createWidget go through it. loadItem and createWidget return
 * the first non-null result, so plugins registered earlier take precedence.
 */
package com.journeyapps;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.brinorio.CodeError;
import com.brinorio.android.R;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.android.widgets.Widget;
import com.brinorio.rhino.ui.ParserPluginManager;
import com.brinorio.rhino.ui.ViewItem;
import com.brinorio.rhino.ui.XmlViewParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParserException;

public class PluginManager implements ParserPluginManager {

    private static PluginManager singleton;

    /**
     * Only the first call's context is used; later calls return the same instance and ignore their
     * argument. Storing the application context keeps the singleton from holding a shorter-lived
     * context.
     */
    public static PluginManager getInstance(Context appContext) {
        if (singleton == null) {
            singleton = new PluginManager(appContext.getApplicationContext());
        }
        return singleton;
    }

    private Context context;

    private List<Plugin> plugins = new ArrayList<Plugin>();

    public PluginManager(Context context) {
        this.context = context;
    }

    public void registerPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public void registerPlugins() throws IOException, XmlPullParserException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        XmlResourceParser xml = context.getResources().getXml(R.xml.plugins);
        if (xml != null) {
            try {
                // Moves off the initial position so the loop starts at the first real event.
                xml.next();
                int eventType = xml.getEventType();
                while (eventType != XmlResourceParser.END_DOCUMENT) {
                    if (eventType == XmlResourceParser.START_DOCUMENT) {
                        // Do nothing
                    } else if (eventType == XmlResourceParser.START_TAG) {
                        // Tags other than "plugin" are skipped.
                        if (xml.getName().equals("plugin")) {
                            String klassName = xml.getAttributeValue(null, "class");
                            Class<?> klass = Class.forName(klassName);
                            // The class needs a public no-argument constructor, and it must
                            // implement Plugin or the cast fails. Any exception stops the scan,
                            // but plugins already added stay registered.
                            Plugin plugin = (Plugin) klass.newInstance();
                            registerPlugin(plugin);
                        }
                    }
                    eventType = xml.next();
                }
            } finally {
                // The parser is closed even when loading a plugin throws.
                xml.close();
            }
        }
    }

    public void initialize() {
        for (Plugin p : plugins) {
            p.initialize(context);
        }
    }

    public void initializeJavaScript(org.mozilla.javascript.Context cx, Scriptable sharedScope) {
        for (Plugin p : plugins) {
            p.initializeJavaScript(cx, sharedScope);
        }
    }

    @Override
    public ViewItem loadItem(XmlViewParser parser, Element element) throws CodeError {
        ViewItem item;
        // A null result means the plugin does not handle this element, so the next plugin is
        // asked.
        for (Plugin p : plugins) {
            item = p.loadItem(parser, element);
            if (item != null) {
                return item;
            }
        }
        // Null is returned when no plugin handles the element, including when none are registered.
        return null;
    }

    public Widget createWidget(WidgetEnvironment widgetEnv, ViewItem item) {
        Widget widget;
        for (Plugin p : plugins) {
            widget = p.createWidget(widgetEnv, item);
            if (widget != null) {
                return widget;
            }
        }
        return null;
    }
}
