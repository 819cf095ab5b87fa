/*
 * Builds the script "link" function for a view and represents the navigation request that a link
 * call returns. Calling link(path, args...) resolves the target view and converts the arguments to
 * its declared parameter types. Each named Link of the view is also attached as a property
 * function, link.name(args...), which does the same for its fixed path or builds a dismiss
 * request. The resulting LinkFlow carries the view path, the converted arguments, an optional
 * onDismiss handler name and whether it dismisses instead of navigating.
 */
package com.brinorio.rhino;

import com.brinorio.log.Logger;
import com.brinorio.rhino.ui.Link;
import com.brinorio.rhino.ui.View;
import com.brinorio.schema.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class LinkFlow extends Flow {

    private static final Logger log = Logger.get("LinkAction");

    private String viewPath;
    private List<Object> arguments;
    private String onDismiss;

    private boolean dismissLink;
    
    public static BaseFunction createLinkFunction(final View view) {
        
        final Application application = view.getApplication();

        BaseFunction link = new StandardFunction("link") {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                try {
                    // The first argument is the target path, and a leading slash is dropped, so
                    // "/detail" and "detail" name the same view.
                    String path = (String) args[0];
                    log.warn("Old link style used in " + view.getPath() + ": '" + path + "'");

                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }

                    View targetView = application.getView(path);

                    List<Object> rargs = new ArrayList();
                    List<String> parameters = targetView.getParameters();

                    String onComplete = null;
                    
                    // index starts at -1 so the loop skips the path argument. After that it counts
                    // only converted parameters, because a plain-object argument supplies the
                    // oncomplete handler and takes no parameter slot.
                    int index = -1;
                    for (Object arg : args) {
                        if (index == -1) {
                            ++index;
                            continue;
                        }
                        else if (arg instanceof NativeObject) {
                            onComplete = (String) ((NativeObject) arg).get("oncomplete");
                        }
                        else {
                            if (index >= parameters.size()) {
                                throw new IllegalArgumentException(path + " only takes " + parameters.size() + " parameters");
                            }
                            String parameterName = parameters.get(index);
                            // Example: link("/detail", item, {oncomplete: "refresh"}) for a view
                            // with one parameter converts item to that parameter's type, yields
                            // rargs of size one and sets onDismiss to "refresh".
                            Object javaObj = Environment.jsToJava(targetView.getVariableType(parameterName), arg);
                            rargs.add(javaObj);
                            
                            ++index;
                        }
                    }
                    
                    // Too many arguments already fail inside the loop; this check catches too few.
                    if (rargs.size() != parameters.size()) {
                        throw new IllegalArgumentException(path + " takes " + parameters.size() + " parameters, but received " + rargs.size());
                    }

                    LinkFlow link = new LinkFlow(scope, path, rargs);
                    link.setOnDismiss(onComplete);
                    return link;
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public String toString() {
                return "link";
            }
        };
        
        Collection<Link> links = view.getLinks();
        for ( Link aLink : links ) {
            // Each named link becomes a property of the link function object. The closure captures
            // that Link, so link.name(...) always uses its own path and type.
            link.put(aLink.getName(), link, new StandardFunction(aLink.getName()) {

                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    try {
                        View view = application.getView(aLink.getAbsolutePath());

                        List<Object> rargs = new ArrayList();

                        // link type 0: forward link, 1: dismiss link
                        if (aLink.getType() == 0) {
                            List<String> parameters = view.getParameters();

                            // Forward links need exactly one argument per target parameter, and
                            // each is converted in order by its parameter's type.
                            if (args.length != parameters.size()) {
                                throw new IllegalArgumentException(aLink.getAbsolutePath() + " takes " + parameters.size() + " parameters");
                            }

                            int index = 0;
                            for (Object arg : args) {
                                String parameterName = parameters.get(index);
                                Type parameterType = view.getVariableType(parameterName);

                                Object javaObj = Environment.jsToJava(parameterType, arg);
                                rargs.add(javaObj);

                                ++index;
                            }
                        }
                        else if (aLink.getType() == 1) {
                            if (args.length != 0) {
                                throw new IllegalArgumentException("Dismiss links take no parameters");
                            }
                        }

                        LinkFlow link = new LinkFlow(scope, aLink.getAbsolutePath(), rargs);
                        link.setOnDismiss(aLink.getOnDismiss());
                        // The path test repeats the constructor's rule because setDismissLink
                        // overwrites the flag; without it, a "dismiss" path on a link of another
                        // type would be reset to false.
                        link.setDismissLink((aLink.getType() == 1) || aLink.getAbsolutePath().equals("dismiss"));
                        return link;
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });  
            
        }
        
        return link;
    }
    
    public LinkFlow(Scriptable scope, String viewPath, List<Object> arguments) {
        super(scope);
        // The special path "dismiss" marks a dismiss request and leaves viewPath null, which
        // toString shows as "[Link path=null]".
        if (viewPath.equals("dismiss")) {
            dismissLink = true;
            this.viewPath = null;
        }
        else {
            this.viewPath = viewPath;
        }
        this.arguments = arguments;
    }

    public String getViewPath() {
        return viewPath;
    }

    public String getOnDismiss() {
        return onDismiss;
    }

    public void setOnDismiss(String onDismiss) {
        this.onDismiss = onDismiss;
    }

    public List<Object> getArguments() {
        return arguments;
    }
    
    public void setDismissLink(boolean dismissLink) {
        this.dismissLink = dismissLink;
    }
    
    public boolean isDismissLink() {
        return this.dismissLink;
    }
    
    @Override
    public String getClassName() {
        return "Link";
    }

    @Override
    public String toString() {
        return "[Link path=" + viewPath + "]";
    }
}
