/*
 * Drives the JavaScript API that app scripts see through Rhino. Each test gets a fresh instance
 * and scope from MapApplication.withSchema(). The tests cover DB and TempDB types and queries,
 * relationship access in the API 1.0 and 2.0 styles, Environment.newObject, and console, print,
 * inspect and help output captured by a log writer and DevLog.
 */
package com.brinorio.rhino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinorio.log.LogWriter;
import com.brinorio.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class ScriptApiTest {
    private ApplicationInstance instance;
    private Scriptable scope;

    @Before
    public void setUp() throws Exception {
        instance = MapApplication.withSchema().load().instance();
        scope = instance.createScope();
    }

    /**
     * The scope persists across calls, so variables declared in one run (such as ann) are visible
     * to the next. Context.exit runs in finally to pair with enterContext even when the script
     * throws.
     */
    private String run(String code) {
        Context cx = instance.enterContext();
        try {
            return Context.toString(cx.evaluateString(scope, code, "test.js", 1, null));
        } finally {
            Context.exit();
        }
    }

    @Test
    public void objectTypesItemsAndQueries() {
        // The unknown key does not make create fail. TempDB writes to its own store, so it holds
        // one person while DB holds three.
        run("var ann = DB.person.create({name: 'Ann', age: 30, city: 'Paris', unknown: 1}); ann.save();"
                + "DB.person.create({name: 'Bob', age: 25, city: 'Oslo'}).save();"
                + "var cid = DB.person.create(); cid.set_all({name: 'Cid', age: 40, city: 'Paris'}); cid.save();"
                + "TempDB.person.create({name: 'Tmp'}).save();");
        assertEquals("3 3 1", run("DB.person.all().count() + ' ' + DB.person.all().length + ' ' + TempDB.person.all().count()"));
        assertEquals("Ann,Cid", run("var q = DB.person.where('city = ?', 'Paris').order_by('name'); q[0].name + ',' + q[1].name"));
        // find_one returns the person over 35, Cid. By age the order is Bob 25, Ann 30, Cid 40, so
        // skip 1 and limit 1 give Ann.
        assertEquals("Bob Cid Ann", run("DB.person.where({city: 'Oslo'}).get().name + ' ' + DB.person.find_one('age > ?', 35).name"
                + " + ' ' + DB.person.all().order_by('age').skip(1).limit(1)[0].name"));
        // An unknown id gives null, and an index past the end gives undefined. Chained where calls
        // combine: age over 26 and Paris match Ann and Cid, and limit 1 leaves length 1.
        assertEquals("Ann null undefined 1", run("DB.person.get(ann.id).name + ' ' + DB.person.get('" + com.brinorio.UUID.create()
                + "') + ' ' + DB.person.all()[5] + ' ' + DB.person.where('age > ?', 26).where({city: 'Paris'}).limit(1).length"));
        // reload drops unsaved changes; writing an undefined property fails
        assertEquals("30 TypeError", run("ann.age = 31; ann.reload(); var e; try { ann.nmae = 'x'; } catch (x) { e = x.name; } ann.age + ' ' + e"));
        // n is taken after Bob is destroyed (2); destroy_all then removes both Paris people.
        assertEquals("2 0", run("DB.person.find_one({name: 'Bob'}).destroy(); var n = DB.person.all().count();"
                + "DB.person.where('city = ?', 'Paris').destroy_all(); n + ' ' + DB.person.all().count()"));
    }

    @Test
    public void relationshipsInBothApiStyles() {
        run("var ann = DB.person.create({name: 'Ann'}); ann.save();");
        // In API 1.0 style the owner is assigned and read as a property, and owner_id holds the
        // same id as ann.id.
        assertEquals("Ann true 1", run("journey.useApi('1.0'); var t = DB.task.create({title: 'T1'}); t.owner = ann; t.save();"
                + "var t1 = DB.task.get(t.id); t1.owner.name + ' ' + (t1.owner_id == ann.id) + ' ' + ann.tasks.count()"));
        // In API 2.0 style owner is a method, and assigning it as a property throws InternalError.
        // The owner query counts 2 because T1 from the previous run is still in the store.
        assertEquals("Ann 2 1 InternalError", run("journey.useApi('2.0'); var t = DB.task.create({title: 'T2'}); t.owner(ann); t.save();"
                + "var e; try { t.owner = ann; } catch (x) { e = x.name; }"
                + "DB.task.get(t.id).owner().name + ' ' + DB.task.where({owner: ann}).count() + ' ' + ann.tasks.where('title = ?', 'T2').count() + ' ' + e"));
    }

    @Test
    public void newObjectPassesConstructorArguments() {
        // The extra argument goes to the Date constructor, so getTime() returns 5000.
        scope.put("d", scope, Environment.newObject(scope, "Date", 5000.0));
        assertEquals("5000", run("d.getTime()"));
    }

    @Test
    public void consoleLogPrintInspectAndHelp() {
        final List<String> printed = new ArrayList<>();
        // Keeps only entries from the "js" component: print output and help text arrive here,
        // while console.log goes to DevLog.
        LogWriter writer = new LogWriter() {
            @Override
            public void log(String component, int level, String message, Throwable e) {
                if (component.equals("js")) printed.add(message);
            }
        };
        Logger.addWriter(writer);
        try {
            run("\nconsole.log('hello', 2); print('a', 1);");
            assertTrue(DevLog.getInstance().getMessages(1).get(0).toString().endsWith(": hello 2 @test.js:2"));
            // A plain object shows as its string form followed by its JSON, and a string shows
            // quoted.
            assertEquals("[object Object] {\"a\":[1,\"b\"]}|\"s\"", run("inspect({a: [1, 'b']}) + '|' + inspect('s')"));
            // An item shows its display text ("Ann") followed by JSON that includes its
            // attributes.
            assertTrue(run("inspect(DB.person.create({name: 'Ann'}))").matches("Ann \\{.*\"name\":\"Ann\".*\\}"));
            run("help(DB.person)");
            assertEquals("a 1", printed.get(0));
            assertTrue(printed.get(1), printed.get(1).startsWith("[ObjectType person]\nFunctions:\n  all: function where() { [native code] }"));
        } finally {
            // Logger writers are static, so removal happens in finally even if an assertion fails.
            Logger.removeWriter(writer);
        }
    }
}
