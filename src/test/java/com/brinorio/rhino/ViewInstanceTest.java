/*
 * Builds a view instance from map-backed files and runs its lifecycle: base scope, view scope,
 * then init. It checks view variables, watchers that report on nextTick, button actions that
 * return LinkFlow results, and the debug console's evaluate and completion. app.js runs in the
 * base scope, so its prefix is visible to main.js.
 */
package com.brinorio.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brinorio.ExpressionWatcher;
import com.brinorio.data.Item;
import com.brinorio.rhino.ui.ButtonItem;
import com.brinorio.rhino.ui.ViewInstance;
import com.brinorio.rhino.ui.ViewItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ViewInstanceTest {

    @Test
    public void viewScriptsActionsWatchesAndDebug() throws Exception {
        MapApplication app = MapApplication.withSchema();
        app.files.put("app.js", "var prefix = 'Dr ';");
        app.files.put("main.view.xml", "<view title='Main'><var name='person' type='person'/><var name='count' type='integer'/>"
                + "<link name='edit' path='edit'><arg bind='person'/></link>"
                + "<button label='A' on-press='byName'/><button label='B' on-press='byLink'/><button label='C' on-press='close'/></view>");
        // Top-level code computes who before init runs, and init then sets both view variables.
        app.files.put("main.js", "var who = prefix + 'Ann';\nfunction init() { view.person = DB.person.create({name: who}); view.count = 1; }\n"
                + "function byName() { return 'edit'; }\nfunction byLink() { view.count = 2; return link.edit(view.person); }\n"
                + "function close() { return dismiss(); }");
        app.files.put("edit.view.xml", "<view title='Edit'><param name='who' type='person'/></view>");
        ViewInstance vi = new ViewInstance(app.load().instance(), app.getMainView());
        // The base scope comes first, then the view scope, then init; the test depends on this
        // order.
        vi.initializeBaseScope();
        vi.initializeViewScope();
        vi.init();
        assertTrue(vi.isInitialized());
        assertEquals("Dr Ann", ((Item) vi.get("person")).get("name"));

        final List<Object> seen = new ArrayList<>();
        vi.watch("count", new ExpressionWatcher() {
            @Override
            public void expressionChanged(Object value, Object oldValue) {
                seen.add(oldValue + ">" + value);
            }
        });
        // The first tick reports count with old value null even though init already set it to 1.
        vi.nextTick();

        List<ViewItem> buttons = vi.getView().getContent().getChildren();
        // An action that returns a view path string becomes a LinkFlow to that path.
        LinkFlow byName = (LinkFlow) vi.runAction(((ButtonItem) buttons.get(0)).getOnPress());
        assertEquals("edit", byName.getViewPath());
        // link.edit uses the <link> named edit with its bound argument, and the very same person
        // object is passed on.
        LinkFlow byLink = (LinkFlow) vi.runAction(((ButtonItem) buttons.get(1)).getOnPress());
        assertEquals("edit", byLink.getViewPath());
        assertSame(vi.get("person"), byLink.getArguments().get(0));
        // dismiss() gives a dismiss link with no view path.
        LinkFlow close = (LinkFlow) vi.runAction(((ButtonItem) buttons.get(2)).getOnPress());
        assertTrue(close.isDismissLink());
        assertNull(close.getViewPath());

        vi.nextTick();
        // byLink set count to 2, so one tick reports "1>2" and the following tick, with no change,
        // adds nothing.
        vi.nextTick();
        assertEquals(Arrays.asList("null>1", "1>2"), seen);

        DebugInterface debug = vi.getDebug();
        // execute returns the result as text, an empty string for a declaration, and null for
        // input that is not yet complete.
        assertEquals("3", debug.execute("view.count + 1"));
        assertEquals("", debug.execute("var x = 5"));
        assertNull(debug.execute("function f() {"));
        // Completion matches dotted view properties as well as globals defined in app.js.
        assertEquals(Arrays.asList("view.count"), new ArrayList<>(debug.complete("view.co")));
        assertEquals(Arrays.asList("prefix"), new ArrayList<>(debug.complete("pref")));
    }
}
