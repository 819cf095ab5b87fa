/*
 * Describes a non-editable button in a view: its label and subtext, an optional icon reference
 * formatted against a scope, an optional link, the name of a script function to run on press, and
 * a validating flag that starts true.
 */
package com.brinorio.rhino.ui;

import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.rhino.FunctionCall;

public class ButtonItem extends ViewItem
{
    private FormatString subtext;
    private String onPress;
    private Link link;
    private boolean validating = true;
    private FormatString iconRef;

    public ButtonItem(View view, FormatString label)
    {
        super(view, label);
    }

    /**
     * Builds a new FunctionCall from the stored name on every call, or returns null when no
     * handler was set.
     */
    public FunctionCall getOnPress()
    {
        return onPress==null ? null : new FunctionCall(onPress);
    }

    public void setOnPress(String onPress)
    {
        this.onPress = onPress;
    }

    public Link getLink()
    {
        return link;
    }

    @Override
    public boolean isEditable()
    {
        return false;
    }

    public void setLink(Link link)
    {
        this.link = link;
    }

    public boolean isValidating()
    {
        return validating;
    }

    public void setValidating(boolean validating)
    {
        this.validating = validating;
    }

    public FormatString getIconRef() {
        return iconRef;
    }

    /**
     * Formats the icon reference against the given scope, giving null when no icon was set.
     */
    public String getIconRef(Evaluable scope) {
        return iconRef == null ? null : iconRef.format(scope);
    }

    public void setIconRef(FormatString iconRef) {
        this.iconRef = iconRef;
    }

    public FormatString getSubtext() {
        return subtext;
    }

    public void setSubtext(FormatString subtext) {
        this.subtext = subtext;
    }
}
