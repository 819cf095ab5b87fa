/*
 * Describes a read-only item that shows an attachment. Its binding must resolve to an
 * AttachmentType, checked in the constructor, and unlike PictureItem it keeps the base isEditable,
 * which returns false.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.AttachmentType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

/**
 * Shows the picture of an attachment binding.
 */
public class ViewPictureItem extends ViewItem {
    private final String bind;

    public ViewPictureItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label);
        this.bind = bind;
        Type type = view.getExpressionType(bind);
        // A null or unresolvable binding fails before the type check.
        if (type == null) {
            throw new UndefinedError(bind);
        }
        if (!(type instanceof AttachmentType)) {
            throw new UndefinedError(bind, "is not an attachment");
        }
    }

    @Override
    public String getBinding() {
        return bind;
    }
}
