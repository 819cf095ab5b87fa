/*
 * Application test double that serves its files from an in-memory map. openFile returns the mapped
 * text as UTF-8 bytes or throws FileNotFoundException. load() reads application.xml and parses
 * schema.xml, and instance() puts the loaded schema over fresh in-memory main and local stores.
 * withSchema() seeds an API 3.0 app with the person/task data model; tests add scripts and views
 * to files before calling load().
 */
package com.brinorio.rhino;

import com.brinorio.data.MemoryObjectStore;
import com.brinorio.data.ObjectStoreSet;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An application serving its files from a map; load() reads application.xml and schema.xml.
 */
class MapApplication extends Application {
    /**
     * Keys are the file names the application asks for; tests must fill this before load().
     */
    final Map<String, String> files = new HashMap<>();

    MapApplication load() throws IOException {
        loadApplication();
        // The parser reads through openFile, so a missing schema.xml makes load() throw
        // FileNotFoundException.
        setSchema(XmlSchemaParser.loadSchema(this, openFile("schema.xml")));
        return this;
    }

    /** An instance of the loaded application over new in-memory main and local stores. */
    ApplicationInstance instance() {
        // Each call creates new, empty stores, so separate instances never share data.
        ObjectStoreSet stores = new ObjectStoreSet();
        stores.putMain(new MemoryObjectStore(getSchema()));
        stores.putLocal(new MemoryObjectStore(getSchema()));
        return new ApplicationInstance(this, stores);
    }

    @Override
    public InputStream openFile(String fileName) throws IOException {
        String text = files.get(fileName);
        if (text == null) throw new FileNotFoundException(fileName);
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    static MapApplication withSchema() {
        MapApplication app = new MapApplication();
        app.files.put("application.xml", "<application><name>t</name><api>3.0</api></application>");
        // Mirrors TestSchema: person has-many tasks as the inverse of task's belongs-to owner.
        app.files.put("schema.xml", "<data-model>"
                + "<object name='person' label='Person'><field name='name' label='Name' type='text'/>"
                + "<field name='age' label='Age' type='integer'/><field name='city' label='City' type='text'/>"
                + "<display format='{name}'/><has-many name='tasks' type='task' inverse-of='owner'/></object>"
                + "<object name='task' label='Task'><field name='title' label='Title' type='text'/>"
                + "<belongs-to name='owner' type='person'/><display format='{title}'/></object></data-model>");
        return app;
    }
}
