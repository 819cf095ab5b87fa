/*
 * Base of every view item. It takes a cid from its view on construction and keeps the label, id,
 * required flag and the show-if and hide-if expressions set later. isHidden evaluates those
 * expressions in the given scope every time it is called. Subclasses override getBinding and
 * isEditable to report the expression they use and whether it can be changed.
 */
package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.FormatString;

/**
 * Base of the items a view shows. Shared attributes (id, required, show-if, hide-if) are set by
 * the parser after the item is built.
 */
public abstract class ViewItem {
    private final int cid;
    private FormatString label;
    private String id;
    private boolean required;
    private String showIf;
    private String hideIf;

    protected ViewItem(View view, FormatString label) {
        // The cid is drawn before any subclass constructor body runs, so creating an item always
        // advances the view's counter, even when that constructor then throws.
        this.cid = view.nextCid();
        this.label = label;
    }

    /**
     * Number of the item within its view, from 1.
     */
    public int getCid() {
        return cid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public FormatString getLabel() {
        return label;
    }

    /**
     * Null when the item has no label.
     */
    public String getLabel(Evaluable scope) {
        return label == null ? null : label.format(scope);
    }

    public void setLabel(FormatString label) {
        this.label = label;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setShowIf(String showIf) {
        this.showIf = showIf;
    }

    public void setHideIf(String hideIf) {
        this.hideIf = hideIf;
    }

    /**
     * Hidden when show-if is given and its value is null or false, or when hide-if is given and its
     * value is neither.
     */
    public boolean isHidden(Evaluable scope) {
        // show-if is checked first; when it already hides the item, hide-if is not evaluated.
        if (showIf != null && !isSet(scope.evaluate(showIf))) {
            return true;
        }
        return hideIf != null && isSet(scope.evaluate(hideIf));
    }

    private static boolean isSet(Object value) {
        // Anything except null and Boolean.FALSE counts as set, so a hide-if that evaluates to 0
        // still hides the item.
        return value != null && !Boolean.FALSE.equals(value);
    }

    /**
     * The expression the item reads and writes, or null for items without one.
     */
    public String getBinding() {
        return null;
    }

    public boolean isEditable() {
        return false;
    }
}
