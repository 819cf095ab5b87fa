package com.brinorio;

import com.brinorio.schema.Type;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Text with expressions in braces, filled in from a scope: "Hello {user.name}". An expression may
 * carry a format after a colon, handed to its type, e.g. "{created:%G}" or "{price:2}". "{{" gives
 * a literal brace.
 */
public class FormatString {
    private final String text;
    // Even indexes hold literal text, odd indexes hold expressions.
    private final List<String> parts = new ArrayList<String>();

    public FormatString(String text) {
        this.text = text;
        StringBuilder literal = new StringBuilder();
        int i = 0;
        // A null text (an absent attribute passed straight in) gives an empty string.
        while (text != null && i < text.length()) {
            char c = text.charAt(i);
            int close = text.indexOf('}', i);
            if (c == '{' && i + 1 < text.length() && text.charAt(i + 1) == '{') {
                literal.append('{');
                i += 2;
            } else if (c == '{' && close != -1) {
                parts.add(literal.toString());
                parts.add(text.substring(i + 1, close).trim());
                literal.setLength(0);
                i = close + 1;
            } else {
                literal.append(c);
                i++;
            }
        }
        parts.add(literal.toString());
    }

    /**
     * Null stays null, so an absent attribute gives no FormatString.
     */
    public static FormatString construct(String text) {
        return text == null ? null : new FormatString(text);
    }

    public String format(Evaluable scope) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            result.append((i % 2 == 0) ? parts.get(i) : formatExpression(scope, parts.get(i)));
        }
        return result.toString();
    }

    /**
     * Unknown expressions and null values give an empty string.
     */
    private static String formatExpression(Evaluable scope, String expression) {
        int colon = expression.indexOf(':');
        String path = colon == -1 ? expression : expression.substring(0, colon).trim();
        String format = colon == -1 ? null : expression.substring(colon + 1);
        Variable variable = Evaluator.getVariable(scope.getType(), path);
        Object value = scope.evaluate(path);
        if (value == null) {
            return "";
        }
        Type type = variable == null ? null : variable.getType();
        return (type == null || !type.isCorrectType(value)) ? value.toString() : type.format(value, format);
    }

    @Override
    public String toString() {
        return text;
    }
}
