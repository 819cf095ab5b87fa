/*
 * Stand-in for the backend server: the business-app package it serves. Not the real backend.
 */
package stubserver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A business-app zip, or a folder zipped on each read (its files at the zip's root, in name
 * order, with a fixed entry time, so unchanged content gives the same bytes; the server's own
 * DATA_FILE left out). Read afresh each time, so edits show as a new version.
 */
class AppPackage {
	/** In an app folder: the objects the server starts with (see BackendServer). */
	static final String DATA_FILE = "server-data.txt";

	private static final long ENTRY_TIME = new GregorianCalendar(2000, Calendar.JANUARY, 1).getTimeInMillis();

	private final File path;

	AppPackage(File path) throws FileNotFoundException {
		if (!path.exists()) {
			throw new FileNotFoundException(path.toString());
		}
		this.path = path;
	}

	byte[] zip() throws IOException {
		if (!path.isDirectory()) {
			return Files.readAllBytes(path.toPath());
		}
		List<String> names = new ArrayList<String>();
		list(path, "", names);
		Collections.sort(names);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String name : names) {
			ZipEntry entry = new ZipEntry(name);
			entry.setTime(ENTRY_TIME);
			zip.putNextEntry(entry);
			zip.write(Files.readAllBytes(new File(path, name).toPath()));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void list(File dir, String prefix, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				list(file, prefix + file.getName() + "/", names);
			} else if (!(prefix + file.getName()).equals(DATA_FILE)) {
				names.add(prefix + file.getName());
			}
		}
	}

	/**
	 * The package's version: the SHA-1 of its bytes, in hex.
	 */
	static String version(byte[] zip) {
		try {
			return BackendServer.hex(MessageDigest.getInstance("SHA-1").digest(zip));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The name element of the package's application.xml, or null without one.
	 */
	static String name(byte[] zip) throws IOException {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				if (!entry.getName().equals("application.xml")) {
					continue;
				}
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("name")) {
						return child.getTextContent();
					}
				}
				return null;
			}
			return null;
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Unreadable application.xml: " + e.getMessage(), e);
		} finally {
			in.close();
		}
	}
}
