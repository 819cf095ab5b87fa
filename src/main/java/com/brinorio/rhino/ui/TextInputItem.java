/*
 * Describes an editable text field whose binding must resolve to a string, integer or decimal
 * variable. Values are shown as text by getTextValue, with null shown as an empty string, and
 * parsed back into the variable's type by setTextValue. isEquivalentValue lets callers tell
 * whether typed text differs from the stored text in a way that matters for that type.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.Evaluable;
import com.brinorio.Evaluator;
import com.brinorio.FormatString;
import com.brinorio.ScriptError;
import com.brinorio.schema.DecimalType;
import com.brinorio.schema.IntegerType;
import com.brinorio.schema.StringType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;
import com.brinorio.schema.Variable;

public class TextInputItem extends ViewItem {
    private String bind;
    private Type type;
    private Variable var;

    public TextInputItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label);
        this.bind = bind;
        var = Evaluator.getVariable(view, bind);
        if (var == null) {
            throw new UndefinedError(bind);
        }
        Type type = var.getType();
        if (!(type instanceof StringType || type instanceof IntegerType || type instanceof DecimalType)) {
            throw new CodeError("textinput can only be used for a string, int or decimal");
        }
        this.type = type;
    }

    @Override
    public String getBinding() {
        return bind;
    }

    public String getTextValue(Evaluable scope) {
        Object value = scope.evaluate(bind);
        return value == null ? "" : value.toString();
    }

    /**
     * For numeric types the texts are compared by parsed value, so "1" and "1.0" count as equal;
     * for strings the comparison is exact.
     */
    public boolean isEquivalentValue(String a, String b) {
        if (type instanceof DecimalType || type instanceof IntegerType) {
            return isSameNumber(a, b);
        } else {
            return a.equals(b);
        }
    }

    /**
     * If either string does not parse as a double, falls back to plain string equality, so "abc"
     * only equals "abc".
     */
    public static boolean isSameNumber(String a, String b) {
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException ex) {
            return a.equals(b);
        }
    }


    /**
     * A string type may carry its own class name, which takes precedence over the default text.
     */
    public String getTypeClass() {
        if (type instanceof IntegerType) {
            return "number";
        } else if (type instanceof DecimalType) {
            return "decimal";
        } else if (type instanceof StringType) {
            String typeClass = ((StringType) type).getTypeClass();
            return typeClass == null ? "text" : typeClass;
        } else {
            return "text";
        }
    }

    public String getTypeVariation() {
        if (type instanceof StringType) {
            return ((StringType) type).getTypeVariation();
        } else {
            return null;
        }
    }

    /**
     * Empty text clears the variable to null whatever its type; otherwise an integer field rejects
     * text such as "1.5" with a NumberFormatException from Integer.parseInt, while a decimal field
     * accepts it.
     */
    public void setTextValue(Evaluable scope, String text) throws NumberFormatException, ScriptError {
        if (text.length() == 0) {
            scope.evaluate(bind, null);
        } else {
            if (type instanceof StringType) {
                scope.evaluate(bind, text);
            } else if (type instanceof IntegerType) {
                int value = Integer.parseInt(text);
                scope.evaluate(bind, value);
            } else if (type instanceof DecimalType) {
                double value = Double.parseDouble(text);
                scope.evaluate(bind, value);
            }
        }
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
