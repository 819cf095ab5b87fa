/*
 * Describes an editable date field bound to a view expression; the constructor accepts only
 * bindings whose type is a date or datetime type, and reads and writes go straight through the
 * scope passed in.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.ScriptError;
import com.brinorio.schema.DateTimeType;
import com.brinorio.schema.DateType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateItem extends ViewItem {
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    private String bind;

    public DateItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label);
        this.bind = bind;
        Type type = view.getExpressionType(bind);
        if (type == null) {
            throw new UndefinedError(bind);
        }
        if (!(type instanceof DateType) && !(type instanceof DateTimeType)) {
            throw new UndefinedError(bind, "only date and datetime types are supported");
        }
    }

    @Override
    public String getBinding() {
        return bind;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Casts whatever the binding evaluates to into a Date, so a null value comes back as null.
     */
    public Date getDate(Evaluable scope) {
        return (Date)scope.evaluate(bind);
    }

    /**
     * The assignment happens through the scope, which may throw a ScriptError if it fails.
     */
    public void setDate(Evaluable scope, Date date) throws ScriptError {
        scope.evaluate(bind, date);
    }
}
