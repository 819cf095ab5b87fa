/*
 * Base for the built-in value types, and home of the shared singleton instances, two name-to-type
 * lookups and the static string validators. validateString dispatches on a type class and
 * variation pair, the form StringType derives from its spec, to one validator. Each validator
 * returns one ValidationError for the first rule broken, or null when the text passes.
 */
package com.brinorio.schema;

import com.brinorio.data.ValidationError;
import com.brinorio.util.IdUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

public abstract class Primitive<T> extends Type<T> {

    protected Primitive(final Class<T> klass) {
        super(klass);
    }

    // General types
    public static final StringType STRING = new StringType();
    public static final IntegerType INT = new IntegerType();
    public static final DecimalType DECIMAL = new DecimalType();
    public static final LocationType LOCATION = new LocationType();
    public static final DateType DATE = new DateType();
    public static final DateTimeType DATETIME = new DateTimeType();

    // Uploadable types
    public static final AttachmentType PHOTO = new AttachmentType("image/jpeg");
    public static final AttachmentType SIGNATURE = new AttachmentType("image/svg+xml");

    /**
     * Uses the names "int" and "string" where getType uses "integer" and "text". Both return the
     * shared singletons, give null for unknown names and need a non-null name.
     */
    public static Primitive getTypeOld(final String name) {
        if (name.equals("date")) {
            return DATE;
        } else if (name.equals("datetime")) {
            return DATETIME;
        } else if (name.equals("decimal")) {
            return DECIMAL;
        } else if (name.equals("int")) {
            return INT;
        } else if (name.equals("string")) {
            return STRING;
        } else if (name.equals("location")) {
            return LOCATION;
        } else {
            return null;
        }
    }

    public static Primitive getType(final String name) {
        if (name.equals("date")) {
            return DATE;
        } else if (name.equals("datetime")) {
            return DATETIME;
        } else if (name.equals("decimal")) {
            return DECIMAL;
        } else if (name.equals("integer")) {
            return INT;
        } else if (name.equals("text")) {
            return STRING;
        } else if (name.equals("location")) {
            return LOCATION;
        } else {
            return null;
        }
    }
    
    /**
     * Matched with matches(), so the whole address must fit the pattern, and letter case is
     * ignored.
     */
    private static final Pattern rfc2822 = Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);
    
    public static ValidationError validatePhoneNumber(final String number, final String variation) {
        try {
            // Parsed only as a check. BigInteger accepts an optional leading sign and digits, has
            // no length limit, and rejects empty text, spaces and other punctuation.
            new BigInteger(number);
        } catch (NumberFormatException e) {
            return new ValidationError(ValidationError.ValidationType.INVALID_PHONE_NUMBER);
        }
        if (variation != null && variation.equals("za_cell")) {
            if (!number.startsWith("0")) {
                return new ValidationError(ValidationError.ValidationType.INVALID_PHONE_NUMBER_START);
            } else if (number.length() < 10 || number.length() > 10) {
                return new ValidationError(ValidationError.ValidationType.INVALID_PHONE_NUMBER_DIGITS);
            }
        }
        return null;
    }
    
    public static ValidationError validateEmailAddress(final String email) {
        if (!rfc2822.matcher(email).matches()) {
            return new ValidationError(ValidationError.ValidationType.INVALID_EMAIL);
        }
        return null;
    }
    
    public static ValidationError validateNumericString(final String text, final String variation) {
        // Empty text skips the numeric check, but with "za_id" its length of 0 still fails the
        // 13-digit rule.
        if (text.length() > 0) {
            try {
                new BigInteger(text);
            } catch (NumberFormatException e) {
                return new ValidationError(ValidationError.ValidationType.INVALID_NUMBER);
            }
        }
        if (variation != null && variation.equals("za_id")) {
            if (text.length() != 13) {
                return new ValidationError(ValidationError.ValidationType.INVALID_ID_DIGITS);
            } else {
                // The length is checked first, so IdUtils.parse only ever receives 13 characters.
                final IdUtils.IdComponents result = IdUtils.parse(text);
                if (!result.isValid()) {
                    return new ValidationError(ValidationError.ValidationType.INVALID_ID);
                }
            }
        }
        return null;
    }
    
    /**
     * The variation is ignored. Empty text passes, and anything else must parse as a BigDecimal,
     * which allows forms such as "-1.5" and "1e3".
     */
    public static ValidationError validateDecimalString(final String text, final String variation) {
        if (text.length() > 0) {
            try {
                new BigDecimal(text);
            } catch (NumberFormatException e) {
                return new ValidationError(ValidationError.ValidationType.INVALID_NUMBER);
            }
        }
        return null;
    }
    
    public static ValidationError validateString(final String text, final String typeClass, final String variation) {
        // A null class falls back to "text" and a null variation to "". So "text.email" reaches
        // the email check, while plain "text" or an unmapped class returns null. The email
        // variation is only looked at when the class is none of number, decimal or phone.
        final String type = typeClass == null ? "text" : typeClass;
        final String subtype = variation == null ? "" : variation;
        if (type.equals("number")) {
            return validateNumericString(text, subtype);
        } else if (type.equals("decimal")) {
            return validateDecimalString(text, subtype);
        } else if (type.equals("phone")) {
            return validatePhoneNumber(text, subtype);
        } else if (subtype.equals("email")) {
            return validateEmailAddress(text);
        } else {
            return null;
        }
    }
}
