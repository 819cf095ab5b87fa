/*
 * Describes a date-and-time picker bound to an expression whose type must be DateTimeType, checked
 * once at construction. Reads and writes go through an Evaluable scope using the binding
 * expression, so the item holds no value itself.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.FormatString;
import com.brinorio.ScriptError;
import com.brinorio.schema.DateTimeType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

import java.util.Date;

/**
 * Picks a date and a time for a datetime binding.
 */
public class DateTimeItem extends ViewItem {
    private final String bind;

    public DateTimeItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label);
        this.bind = bind;
        Type type = view.getExpressionType(bind);
        // A null or unresolvable binding fails before the type check.
        if (type == null) {
            throw new UndefinedError(bind);
        }
        if (!(type instanceof DateTimeType)) {
            throw new UndefinedError(bind, "is not a datetime");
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

    public Date getDate(Evaluable scope) {
        // The cast relies on the scope returning a Date, or null, for a DateTimeType binding.
        return (Date) scope.evaluate(bind);
    }

    public void setDate(Evaluable scope, Date date) throws ScriptError {
        // Passes the date along with the binding expression to the scope; any ScriptError it
        // raises propagates to the caller.
        scope.evaluate(bind, date);
    }
}
