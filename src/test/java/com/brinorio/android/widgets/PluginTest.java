/*
 * Checks the plugin path from start to end. While PluginApplication starts, it makes the platform
 * read a plugins.xml that names StarsPlugin. StarsPlugin turns each stars tag into a StarsItem,
 * and StarsWidget shows that item as its label prefixed with stars. The test opens a main view
 * that has such a tag and checks that the plain heading and the plugin widget's text both appear.
 * PluginManager keeps one static instance, so it is cleared before the app starts and again after
 * each test.
 */
package com.brinorio.android.widgets;

import static com.brinorio.android.ViewActivityTest.openMain;
import static com.brinorio.android.ViewActivityTest.shownTexts;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.android.ContainerApplication;
import com.brinorio.android.R;
import com.brinorio.android.TestApp;
import com.brinorio.android.WidgetEnvironment;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.ViewItem;
import com.brinorio.rhino.ui.XmlViewParser;
import com.journeyapps.Plugin;
import com.journeyapps.PluginManager;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

/**
 * A plugin named in plugins.xml adds a view item for its own tag and the widget that shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PluginTest.PluginApplication.class)
public class PluginTest {

    /**
     * The app, started with a plugins.xml that names StarsPlugin.
     */
    public static class PluginApplication extends ContainerApplication {
        /**
         * This flag is true only while super.onCreate runs, so plugins.xml is replaced during
         * startup and nowhere else.
         */
        private boolean starting;

        @Override
        public void onCreate() {
            // Clearing first makes startup build a new manager from this app's plugins.xml,
            // instead of keeping one left over from an earlier test in the same process.
            clearPluginManager();
            starting = true;
            super.onCreate();
            starting = false;
        }

        @Override
        public Resources getResources() {
            // After startup, the real resources are returned unchanged.
            if (!starting) {
                return super.getResources();
            }
            Resources base = super.getResources();
            // The new Resources shares the base assets, metrics and configuration; only getXml for
            // R.xml.plugins returns something different.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public XmlResourceParser getXml(int id) {
                    return id == R.xml.plugins ? parser("<plugins><plugin class='" + StarsPlugin.class.getName()
                            + "'/></plugins>") : super.getXml(id);
                }
            };
        }
    }

    /**
     * Presents a pull parser over the given string as an XmlResourceParser through a dynamic
     * proxy. Each call goes to the XmlPullParser method with the same name and parameter types. A
     * method that XmlPullParser does not declare makes getMethod throw.
     */
    private static XmlResourceParser parser(String xml) {
        try {
            final XmlPullParser pull = Xml.newPullParser();
            pull.setInput(new StringReader(xml));
            return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
                    new Class<?>[] { XmlResourceParser.class }, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            return XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes())
                                    .invoke(pull, args);
                        }
                    });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The manager is one per process; each test's app starts with a new one.
     */
    @After
    public void resetPluginManager() {
        clearPluginManager();
    }

    private static void clearPluginManager() {
        try {
            // Nulls the private static field singleton by reflection; a missing or renamed field
            // surfaces as a RuntimeException.
            Field singleton = PluginManager.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds nothing to ViewItem; its type alone lets createWidget tell plugin items from the rest.
     */
    public static class StarsItem extends ViewItem {
        public StarsItem(View view, FormatString label) {
            super(view, label);
        }
    }

    public static class StarsWidget extends Widget<StarsItem> {
        public StarsWidget(WidgetEnvironment environment, StarsItem item) {
            super(environment, item);
        }

        @Override
        public void constructView(ViewGroup parent) {
            // activity comes from Widget; the item is shown as a single plain TextView.
            setView(new TextView(activity));
        }

        @Override
        public void refresh(Evaluable localScope) {
            // The base refresh runs first. The label is evaluated against the local scope, so
            // label 'Service' shows as "***** Service".
            super.refresh(localScope);
            ((TextView) view).setText("***** " + item.getLabel(localScope));
        }
    }

    public static class StarsPlugin implements Plugin {
        @Override
        public void initialize(Context context) {
        }

        @Override
        public void initializeJavaScript(org.mozilla.javascript.Context cx, Scriptable sharedScope) {
        }

        @Override
        public ViewItem loadItem(XmlViewParser parser, Element element) throws CodeError {
            // Returning null marks any other tag as not this plugin's.
            if (!element.getTagName().equals("stars")) {
                return null;
            }
            // XmlViewParser does not hand out the view it is building.
            try {
                // Reads the parser's private field view.
                Field view = XmlViewParser.class.getDeclaredField("view");
                view.setAccessible(true);
                return new StarsItem((View) view.get(parser), XmlViewParser.constructLabel(element));
            } catch (ReflectiveOperationException e) {
                // Reflection failures are turned into a CodeError, the one checked exception
                // loadItem may throw.
                throw new CodeError(e);
            }
        }

        @Override
        public Widget createWidget(WidgetEnvironment environment, ViewItem item) {
            // Items of any other type get null, so this plugin builds no widget for them.
            return item instanceof StarsItem ? new StarsWidget(environment, (StarsItem) item) : null;
        }
    }

    @Test
    public void pluginAddsItemAndWidget() throws Exception {
        // The view mixes a built-in heading with the plugin's stars tag, and main.js is empty.
        TestApp.install(RuntimeEnvironment.getApplication(), "main.view.xml",
                "<view title='Plugged'><heading>Rate us</heading><stars label='Service'/></view>", "main.js", "");
        assertTrue(shownTexts(openMain().get()).containsAll(java.util.Arrays.asList("Rate us", "***** Service")));
    }
}
