/*
 * Holds an application's metadata read from application.xml and loads its views and scripts, with
 * every file read going through the subclass's openFile. loadApplication must run before the
 * getters and version checks, because it fills the name, label, API version, minimum Android
 * version and update URL. getView turns a view name into a "<name>.view.xml" file and hands it to
 * an XmlViewParser set up with the plugin manager. Equality and hashing depend only on the tag.
 */
package com.brinorio.rhino;

import com.brinorio.CodeError;
import com.brinorio.ElementIterator;
import com.brinorio.Version;
import com.brinorio.rhino.ui.ParserPluginManager;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.XmlViewParser;
import com.brinorio.schema.Schema;
import com.brinorio.xml.XmlHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class Application {

    public static final Version SUPPORTED_API_VERSION = new Version("3.0");
    public static final Version V3 = new Version("3.0");
    public static final Version DEFAULT_VERSION = new Version("1.0");
    
    private ParserPluginManager pluginManager;
    private Schema schema;
    private String name, label, tag, androidUpdateUrl;
    private Version apiVersion, minAndroidVersion;
    
    protected Application() {
    }
    
    public void loadApplication() throws IOException {
        // Missing child elements leave the matching fields null; only the API version falls back
        // to DEFAULT_VERSION, so after loading, isSupportedApiVersion and isV3 always see a
        // non-null API version.
        Document document = XmlHelper.parse(openFile("application.xml"), "application.xml");
        Element root = document.getDocumentElement();
        name = text(ElementIterator.getFirstChild(root, "name"));
        label = text(ElementIterator.getFirstChild(root, "label"));
        apiVersion = parseVersion(ElementIterator.getFirstChild(root, "api"), DEFAULT_VERSION);
        minAndroidVersion = parseVersion(ElementIterator.getFirstChild(root, "minimum-version-android"), null);
        androidUpdateUrl = text(ElementIterator.getFirstChild(root, "update-url-android"));
    }
    
    private static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }

    /**
     * Falls back to the given default when the element is absent, has no text, or the Version
     * constructor rejects the text with IllegalArgumentException.
     */
    private static Version parseVersion(Element element, Version defaultVersion) {
        if (element != null && element.getTextContent() != null) {
            try {
                return new Version(element.getTextContent());
            } catch (IllegalArgumentException e) {
            }
        }
        return defaultVersion;
    }
        
    public void setPluginManager(ParserPluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }
    
    public abstract InputStream openFile(String fileName) throws IOException;
    
    public View getView(String viewName) throws IOException {
        InputStream in = openFile(viewName + ".view.xml");
        return parseView(viewName, in);
    }

    /**
     * Builds a fresh parser on each call and gives it the plugin manager from setPluginManager,
     * which is null if that was never called.
     */
    protected View parseView(String viewName, InputStream in) throws IOException {
        XmlViewParser parser = new XmlViewParser(this);
        parser.setPlugins(pluginManager);
        return parser.loadView(viewName, in);
    }
    
    /**
     * Returns null instead of throwing when openFile reports FileNotFoundException, so callers
     * must check for null; other IOExceptions still propagate. The bytes are decoded as UTF-8.
     */
    public Reader getScript(String script) throws IOException {
        InputStreamReader reader = null;        
        try {
            InputStream in = openFile(script);
            reader = new InputStreamReader(in, "UTF-8");
        } catch (FileNotFoundException e) {
        }
        return reader;
    }
    
    public View getMainView() throws IOException {
        return getView("main");
    }

    public Schema getSchema() {
        return schema;
    }
    
    protected void setSchema(Schema schema) {
        this.schema = schema;
    }
    
    public void setTag(String tag) {
        this.tag = tag;
    }
    
    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getApiVersion() {
        return apiVersion == null ? null : apiVersion.toString();
    }

    public String getTag() {
        return tag;
    }

    public boolean isSupportedApiVersion() {
        // Passes when the API version compares no greater than SUPPORTED_API_VERSION, so an
        // application declaring exactly 3.0 is supported.
        return apiVersion == null || apiVersion.compareTo(SUPPORTED_API_VERSION) <= 0;
    }

    public boolean isSupportedLauncherVersion(Version launcherVersion) {
        // A missing minimum Android version or an unknown launcher version skips the launcher
        // comparison, but the API check still applies.
        return (minAndroidVersion == null || launcherVersion == null || minAndroidVersion.compareTo(launcherVersion) <= 0) && isSupportedApiVersion();
    }

    public boolean isV3() {
        // Unlike isSupportedApiVersion, this treats a null API version as not V3; an API of
        // exactly 3.0 is both V3 and supported.
        return apiVersion != null && apiVersion.compareTo(V3) >= 0;
    }

    public String getAndroidUpdateUrl() {
        return androidUpdateUrl;
    }

    /**
     * Two applications of the same class are equal when their tags are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Application that = (Application) o;

        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return tag != null ? tag.hashCode() : 0;
    }

    /**
     * Needs a schema from setSchema first, because getSchema() is dereferenced directly; the
     * schema's errors are copied into a new list the caller may change.
     */
    public List<CodeError> getAllErrors() {
        final List<CodeError> codeErrors = new ArrayList<CodeError>();
        for (CodeError error : getSchema().getErrors()) {
            codeErrors.add(error);
        }
        return codeErrors;
    }


}
