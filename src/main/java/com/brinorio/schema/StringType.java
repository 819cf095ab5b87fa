/*
 * A text value type that may carry a spec of the form "class.variation", such as "number.za_id";
 * its accessors split the spec and validate passes the parts to Primitive.validateString. Subtype
 * names reach a spec through SPEC_MAPPING, and without a spec the shared Primitive.STRING instance
 * is used. Values go to Message.Value as TEXT and come back as null when no text is set.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.data.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringType extends Primitive<String> {

    private String typeSpec;

    /**
     * Maps subtype names to specs. A spec with no dot, such as "phone", has only a class and a
     * null variation.
     */
    private static Map<String, String> SPEC_MAPPING = new HashMap<String, String>();
    
    static {
        SPEC_MAPPING.put("email", "text.email");
        SPEC_MAPPING.put("address", "text.address");
        SPEC_MAPPING.put("name", "text.name");
        SPEC_MAPPING.put("url", "text.url");
        SPEC_MAPPING.put("paragraph", "text.paragraph");
        SPEC_MAPPING.put("number", "number");
        SPEC_MAPPING.put("south-african-id", "number.za_id");
        SPEC_MAPPING.put("phone-number", "phone");
        SPEC_MAPPING.put("decimal-number", "decimal");
    }

    protected StringType() {
        super(String.class);
    }

    protected StringType(final String typeSpec) {
        this();
        this.typeSpec = typeSpec;
    }

    public static StringType get() {
        return Primitive.STRING;
    }

    public static StringType withSpec(final String typeSpec) {
        // A null spec, including an unknown subtype passed through withSubtype, yields the shared
        // instance. Any other spec builds a new instance on each call.
        return typeSpec == null ? get() : new StringType(typeSpec);
    }

    public static StringType withSubtype(final String subtype) {
        return withSpec(SPEC_MAPPING.get(subtype));
    }
    
    public String getTypeClass() {
        if (typeSpec == null) {
            return null;
        } else {
            // Takes the text before the first dot, so "number.za_id" gives "number" and "phone"
            // gives "phone". getTypeVariation returns the rest after the dot, or null.
            final int dot = typeSpec.indexOf('.');
            return dot == -1 ? typeSpec : typeSpec.substring(0, dot);
        }
    }
    
    public String getTypeVariation() {
        if (typeSpec == null) {
            return null;
        } else {
            final int dot = typeSpec.indexOf('.');
            return dot == -1 ? null : typeSpec.substring(dot + 1);
        }
    }
    
    @Override
    public List<ValidationError> validate(final String value) {
        final List<ValidationError> parent = super.validate(value);
        final ValidationError error = Primitive.validateString(value, getTypeClass(), getTypeVariation());
        if (error != null) {
            // The parent list is copied before adding, so the list returned by the base validate
            // is not modified here.
            final List<ValidationError> result = new ArrayList<ValidationError>(parent);
            result.add(error);
            return result;
        } else {
            return parent;
        }
    }

    @Override
    protected String valueToString(final String value, final String format) {
        if (format == null || format.length() <= 0) {
            return value;
        }
        // A non-empty format is read as a minimum width, with 0 passed to safeParseNumber as the
        // fallback. For example, "ab" with format "5" becomes "ab" plus three spaces.
        final int padding = safeParseNumber(format, 0);
        return padRight(value, ' ', padding);
    }

    protected static String padRight(String value, final char padCharacter, final int minimumLength) {
        while (value.length() < minimumLength) {
            value = value + padCharacter;
        }
        return value;
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        final Message.Value.Builder v = Message.Value.newBuilder();
        v.setType(Message.Value.Type.TEXT);
        v.setText((String) value);
        return v.build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        return pb.hasText() ? pb.getText() : null;
    }

    @Override
    public String toString() {
        return "String";
    }
}
