/*
 * Describes a photo capture item bound to an expression whose type must be AttachmentType, checked
 * once in the constructor. Alongside the binding it keeps a source string fixed at construction
 * and an onCapture string that can be set later. SignatureItem reuses it with a null source.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.AttachmentType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

/**
 * Captures a photo into an attachment binding.
 */
public class PictureItem extends ViewItem {
    private final String bind;
    private final String source;
    /**
     * Null until setOnCapture is called.
     */
    private String onCapture;

    public PictureItem(View view, FormatString label, String bind, String source) throws CodeError {
        super(view, label);
        this.bind = bind;
        this.source = source;
        Type type = view.getExpressionType(bind);
        // A null or unresolvable binding fails here, before the attachment check.
        if (type == null) {
            throw new UndefinedError(bind);
        }
        if (!(type instanceof AttachmentType)) {
            throw new UndefinedError(bind, "is not an attachment");
        }
    }

    /**
     * The source attribute as given, null when absent.
     */
    public String getSource() {
        return source;
    }

    public String getOnCapture() {
        return onCapture;
    }

    public void setOnCapture(String onCapture) {
        this.onCapture = onCapture;
    }

    @Override
    public String getBinding() {
        return bind;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
