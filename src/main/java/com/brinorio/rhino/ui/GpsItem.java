package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.LocationType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

/**
 * Captures the device location into a location binding.
 */
public class GpsItem extends ViewItem {
    private final String bind;
    private String onChange;

    public GpsItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label);
        this.bind = bind;
        Type type = view.getExpressionType(bind);
        if (type == null) {
            throw new UndefinedError(bind);
        }
        if (!(type instanceof LocationType)) {
            throw new UndefinedError(bind, "is not a location");
        }
    }

    public String getOnChange() {
        return onChange;
    }

    public void setOnChange(String onChange) {
        this.onChange = onChange;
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
