/*
 * Models one view: its variables, parameters, links, scripts, content items and the errors found
 * while reading it, all kept in insertion-ordered maps and lists. Because it is a Type whose
 * attributes are its variables, getExpressionType can walk a dotted expression through Evaluator
 * starting from the view. Items use that to check their bindings when they are built. Each item
 * draws its cid from nextCid, so the content root, created in the constructor, takes cid 1 and
 * later items count up from there. Maps keyed by name keep the last entry added under that name.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;
import com.brinorio.rhino.Application;
import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * One screen of an application, as read from NAME.view.xml: its variables and parameters (the
 * names a ViewInstance holds values for), links, items and script. As a Type, its attributes are
 * its variables, so expressions such as "job.owner.name" resolve against it.
 */
public class View extends Type<ViewInstance> {
    private final Application application;
    private final String path;
    private final FormatString title;
    private final Map<String, Variable> variables = new LinkedHashMap<>();
    private final List<String> parameters = new ArrayList<>();
    private final Map<String, Link> links = new LinkedHashMap<>();
    private final Map<String, String> scripts = new LinkedHashMap<>();
    private final List<CodeError> errors = new ArrayList<>();
    private String nativeImplementation;
    private int lastCid = 0;
    private final ItemGroup content;

    public View(Application application, String path, FormatString title) {
        super(ViewInstance.class);
        this.application = application;
        this.path = path;
        this.title = title;
        this.content = new ItemGroup(this);
    }

    /**
     * Each item of the view gets the next number, so cids are unique within the view.
     */
    int nextCid() {
        // Pre-increment, so the first number handed out is 1, which goes to this view's content
        // group.
        return ++lastCid;
    }

    /**
     * Reads the view's script, NAME.js beside NAME.view.xml, if the application has one.
     */
    public void loadScript() throws IOException {
        String name = path + ".js";
        // A null reader means the application has no script for this view, and the scripts map
        // stays unchanged.
        Reader reader = application.getScript(name);
        if (reader != null) {
            try {
                // The file name is the key, so loading twice replaces the source instead of adding
                // a second entry.
                scripts.put(name, IOUtils.toString(reader));
            } finally {
                // The reader is closed even when reading fails.
                reader.close();
            }
        }
    }

    /**
     * Script source by file name, in the order they run.
     */
    public Map<String, String> getScripts() {
        return scripts;
    }

    public Application getApplication() {
        return application;
    }

    public String getPath() {
        return path;
    }

    public FormatString getTitle() {
        return title;
    }

    public String getNativeImplementation() {
        return nativeImplementation;
    }

    public void setNativeImplementation(String nativeImplementation) {
        this.nativeImplementation = nativeImplementation;
    }

    public ItemGroup getContent() {
        return content;
    }

    public void addChild(ViewItem item) {
        content.add(item);
    }

    public void addVariable(Variable variable) {
        // A second variable with the same name replaces the first but keeps the first one's
        // position in the order.
        variables.put(variable.getName(), variable);
    }

    /**
     * A parameter is also a variable; it is filled from the arguments the view is opened with.
     */
    public void addParameter(Variable parameter) {
        addVariable(parameter);
        // Parameters also go into the variable map, so getAttribute, getVariableType and
        // getAllVariableNames cover them; adding the same parameter twice lists its name twice
        // here.
        parameters.add(parameter.getName());
    }

    /**
     * Parameter names, in the order arguments are given.
     */
    public List<String> getParameters() {
        return parameters;
    }

    public Collection<String> getAllVariableNames() {
        // Returns the live key set, in the order the variables were added.
        return variables.keySet();
    }

    @Override
    public Variable getAttribute(String name) {
        return variables.get(name);
    }

    /**
     * Null for a name that is no variable of this view.
     */
    public Type getVariableType(String name) {
        Variable variable = variables.get(name);
        return variable == null ? null : variable.getType();
    }

    /**
     * The type of a path such as "job.owner", or null when a null or unknown path is given.
     */
    public Type getExpressionType(String expression) {
        // The expression is resolved by Evaluator starting from this view as the root type; a null
        // expression skips the lookup.
        Variable variable = expression == null ? null : Evaluator.getVariable(this, expression);
        return variable == null ? null : variable.getType();
    }

    public boolean isWritable(String name) {
        Variable variable = variables.get(name);
        // A name that is no variable is reported as not writable.
        return variable != null && variable.isWritable();
    }

    public void addLink(Link link) {
        // A later link with the same name replaces the earlier one.
        links.put(link.getName(), link);
    }

    public Link getLink(String name) {
        return links.get(name);
    }

    public Collection<Link> getLinks() {
        return links.values();
    }

    /**
     * The live list; the parser adds to it.
     */
    public List<CodeError> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return path;
    }
}
