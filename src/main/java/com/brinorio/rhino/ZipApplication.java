/*
 * Serves an application's files from a zip archive opened read-only at construction. preload loads
 * the application and its schema, then parses every entry ending in .view.xml into a map keyed by
 * view name; once that map exists getView and getAllErrors answer from it, and before that getView
 * defers to the superclass.
 */
package com.brinorio.rhino;

import com.brinorio.CodeError;
import com.brinorio.rhino.ui.View;
import com.brinorio.schema.Schema;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipApplication extends Application {

	private ZipFile zipFile;
	private Map<String, View> views;

	public ZipApplication(File zipFile) throws IOException {
		this.zipFile = new ZipFile(zipFile, ZipFile.OPEN_READ);
	}

	@Override
	public InputStream openFile(String path) throws IOException {
		// Paths are looked up without a leading slash, so '/schema.xml' and 'schema.xml' find the
		// same entry.
		if (path.startsWith("/"))
			path = path.substring(1);
		ZipEntry entry = zipFile.getEntry(path);
		if (entry == null)
			throw new FileNotFoundException(path + " not found");
		return zipFile.getInputStream(entry);
	}

	public ZipFile getZipFile() {
		return zipFile;
	}

	@Override
	public View getView(String name) throws IOException {
		if (views == null)
			return super.getView(name);
		else {
			View view = views.get(name);
			if (view == null)
				throw new FileNotFoundException("View " + name + " not found");
			else
				return view;
		}
	}

	private static String getViewName(ZipEntry entry) {
		String name = entry.getName();
		// Strips the suffix but keeps any directory prefix, so 'forms/edit.view.xml' becomes
		// 'forms/edit'.
		return name.substring(0, name.length() - ".view.xml".length());
	}

	public void preload() throws IOException {
		loadApplication();
		// The schema is stored before views are parsed, and views is assigned before the loop, so
		// getView answers from the map from then on.
		Schema schema = XmlSchemaParser.loadSchema(this, openFile("schema.xml"));
		setSchema(schema);
		views = new HashMap<String, View>();
		ZipFile zipFile = getZipFile();

		for (Enumeration<? extends ZipEntry> enu = zipFile.entries(); enu.hasMoreElements();) {
			ZipEntry entry = enu.nextElement();
			if (entry.getName().endsWith(".view.xml")) {
				InputStream inputStream = zipFile.getInputStream(entry);
				String viewName = getViewName(entry);
				View view = parseView(viewName, inputStream);
				views.put(viewName, view);
			}
		}
	}

	@Override
	public List<CodeError> getAllErrors() {
		List<CodeError> errors = new ArrayList<CodeError>();
		// Nothing is loaded before preload(), so there are no errors to report yet.
		if (views == null)
			return errors;
		for (View view : views.values()) {
			for (CodeError error : view.getErrors()) {
				errors.add(error);
			}
		}
		// View errors come first, then schema errors.
		for (CodeError error : getSchema().getErrors()) {
			errors.add(error);
		}
		return errors;
	}

}
