/*
 * Builds the test app's files and puts the app on the device for the Android tests. files() yields
 * the name-to-content map, with caller replacements applied, that both storePackage() and
 * SyncTest.serve() use. install() enrolls with made-up credentials and then stores the zipped
 * package. MediaStoreProvider answers the scan call that comes before a camera capture with the
 * file's own URI.
 */
package com.brinorio.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * A small business app for the Android tests, installed as the enrolled application the way
 * ApplicationSync stores a downloaded package (apps/NAME.zip and NAME.version). The main view has
 * one item of every kind; "second" takes two parameters and has a dismiss link.
 */
public class TestApp {

    /**
     * Must agree in application.xml, in the zip and version file names and in the credentials' app
     * name.
     */
    public static final String NAME = "test-app";

    /**
     * Only a person with name and email; SyncTest swaps in a schema that also has companies.
     */
    public static final String SCHEMA = "<data-model><object name='person' label='Person'>"
            + "<field name='name' label='Name' type='text'/><field name='email' label='Email' type='text:email'/>"
            + "<display format='{name}'/></object></data-model>";

    /**
     * The 'second' link passes name and person as arguments, in the order of SECOND's params who
     * and owner; dismissing it calls secondDone.
     */
    public static final String MAIN = "<view title='Main {name}'>"
            + "<var name='name' type='text'/><var name='email' type='text:email'/><var name='flag' type='boolean'/>"
            + "<var name='greeting' type='text'/><var name='back' type='text'/><var name='person' type='person'/>"
            + "<var name='people' type='query:person'/><var name='chosen' type='person'/>"
            + "<var name='day' type='date'/><var name='moment' type='datetime'/>"
            + "<var name='color' type='single-choice'><option value='red'>Red</option><option value='blue'>Blue</option></var>"
            + "<var name='size' type='single-choice-integer'><option value='1'>Small</option><option value='2'>Large</option></var>"
            + "<var name='extras' type='multiple-choice-integer'><option value='1'>Milk</option><option value='2'>Sugar</option></var>"
            + "<var name='code' type='text'/><var name='photo' type='photo'/><var name='signature' type='signature'/>"
            + "<var name='position' type='location'/>"
            + "<link name='second' path='second' ondismiss='secondDone'><arg bind='name'/><arg bind='person'/></link>"
            + "<heading>Welcome</heading>"
            + "<info label='Greeting' value='{greeting}'/>"
            + "<info label='Flagged' value='flag on' show-if='flag'/>"
            + "<info label='Unflagged' value='flag off' hide-if='flag'/>"
            + "<text-input label='Name' bind='name' required='true'/>"
            + "<text-input label='Email' bind='email'/>"
            + "<button label='Greet' on-press='greet'/>"
            + "<button label='Open second' link='second'/>"
            + "<single-choice-dropdown label='Color' bind='color'/>"
            + "<single-choice-radio label='Size' bind='size'/>"
            + "<multiple-choice-checklist label='Extras' bind='extras'/>"
            + "<object-list label='People' query='people' bind='chosen'/>"
            + "<object-dropdown label='Pick' query='people' bind='chosen'/>"
            + "<object-table label='Table' query='people'><column heading='Name'>{name}</column></object-table>"
            + "<date-input label='Day' bind='day'/>"
            + "<datetime-input label='Moment' bind='moment'/>"
            + "<scan-barcode label='Code' bind='code'/>"
            + "<capture-photo label='Photo' bind='photo'/>"
            + "<display-photo label='Shown photo' bind='photo'/>"
            + "<capture-signature label='Signature' bind='signature'/>"
            + "<capture-coordinates label='Position' bind='position'/>"
            + "<html src='page.html'/>"
            + "<display-image src='logo.png'/>"
            + "<columns><column label='Left'><info label='L' value='left'/></column>"
            + "<column label='Right'><info label='R' value='right'/></column></columns>"
            + "<menu label='Menu'><button label='Menu greet' on-press='greet'/></menu>"
            + "<info-table><row label='Row' value='{name}'/></info-table>"
            + "</view>";

    /**
     * The dismiss link back to main is what fires MAIN's ondismiss handler; {owner.name} reads the
     * name of the person passed in.
     */
    public static final String SECOND = "<view title='Second {who}'>"
            + "<param name='who' type='text'/><param name='owner' type='person'/>"
            + "<link name='done' path='main' type='dismiss'/>"
            + "<info label='Owner' value='{owner.name}'/>"
            + "<button label='Done' link='done'/>"
            + "</view>";

    /**
     * The main view's init creates the person it links with; greet saves a second one.
     */
    public static final String MAIN_JS = "function init() { view.person = DB.person.create({name: 'Ann'}); }\n"
            + "function secondDone() { view.back = 'returned'; }\n";

    /**
     * Shared by the main view's Greet button and its menu button; every press also saves a new
     * person, so the person count grows with each greet.
     */
    public static final String APP_JS = "function greet() { view.greeting = 'Hello ' + view.name; DB.person.create({name: view.name}).save(); }\n";

    /**
     * The default files, with any given as name, content pairs added or replaced.
     */
    public static Map<String, String> files(String... replacements) {
        // LinkedHashMap keeps the insertion order for the zip entries and written files; a
        // replaced name keeps its original slot.
        Map<String, String> files = new LinkedHashMap<String, String>();
        // The application's name here is NAME, so the stored package matches the enrolled app
        // name.
        files.put("application.xml", "<application><name>" + NAME + "</name><label>Test</label><api>3.0</api></application>");
        files.put("schema.xml", SCHEMA);
        files.put("main.view.xml", MAIN);
        files.put("second.view.xml", SECOND);
        files.put("main.js", MAIN_JS);
        files.put("app.js", APP_JS);
        files.put("page.html", "<p>Page</p>");
        // Names and contents are read in pairs; i + 1 < length drops a trailing name that has no
        // content, so three arguments apply only the first pair.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            files.put(replacements[i], replacements[i + 1]);
        }
        return files;
    }

    /**
     * Enrolls the device (with a backend address nothing answers at) and stores the package, with
     * any files given as name, content pairs added or replaced, as its application.
     */
    public static void install(Context context, String... replacements) throws IOException {
        // Made-up credentials: a random enrollment id, key 1 and a fixed account, under NAME.
        Message.UserCredentials credentials = Message.UserCredentials.newBuilder()
                .setEnrollmentId(ByteString.copyFrom(UUID.create().getBytes())).setKey(1)
                .setAccountId("test-account").setAppName(NAME).build();
        Env.enroll(context, "http://127.0.0.1:1/", credentials);
        // The package is stored after Env.enroll, under the enrolled app's name.
        storePackage(context, replacements);
    }

    /**
     * Stores the package, with any files given as name, content pairs added or replaced.
     */
    public static void storePackage(Context context, String... replacements) throws IOException {
        File apps = ApplicationSync.getAppsDir(context);
        // mkdirs also covers the first install, when the apps folder does not exist yet.
        apps.mkdirs();
        // try-with-resources closes the zip, which writes its central directory before the version
        // file appears.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(apps, NAME + ".zip")))) {
            for (Map.Entry<String, String> file : files(replacements).entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The version file is written after the zip, with the value "1".
        FileUtils.writeStringToFile(new File(apps, NAME + ".version"), "1", "UTF-8");
    }

    /**
     * The device's media store (authority MediaStore.AUTHORITY), as far as a camera request
     * reaches it: for an app targeting Android 10 or lower, Android asks it to scan a file://
     * EXTRA_OUTPUT before the camera starts, and hands the camera the URI it answers: here the
     * file's own.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as created, so calls to it can reach call().
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The other content operations do nothing: queries and type lookups give null, insert
            // gives no URI, and delete and update report zero rows.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
