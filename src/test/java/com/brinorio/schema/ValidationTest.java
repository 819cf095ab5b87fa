package com.brinorio.schema;

import static org.junit.Assert.assertEquals;

import com.brinorio.data.ValidationError;

import java.util.List;

import org.junit.Test;

public class ValidationTest {

  private static String check(Type type, Object value) {
    List<ValidationError> errors = new Variable("v", type, "V").validate(value);
    return errors.isEmpty() ? "ok" : errors.get(0).getType().name();
  }

  @Test
  public void textSubtypesCheckTheirFormats() {
    assertEquals("ok", check(StringType.withSubtype("email"), "Fay@Example.com"));
    assertEquals("INVALID_EMAIL", check(StringType.withSubtype("email"), "ann@"));
    assertEquals("ok", check(StringType.withSubtype("phone-number"), "0821234567"));
    assertEquals("INVALID_PHONE_NUMBER", check(StringType.withSubtype("phone-number"), "082 123"));
    assertEquals("INVALID_PHONE_NUMBER_START", check(StringType.withSpec("phone.za_cell"), "821234567"));
    assertEquals("INVALID_PHONE_NUMBER_DIGITS", check(StringType.withSpec("phone.za_cell"), "082123456"));
    assertEquals("INVALID_NUMBER", check(StringType.withSubtype("number"), "12a"));
    assertEquals("INVALID_NUMBER", check(StringType.withSubtype("decimal-number"), "1.2.3"));
    assertEquals("ok", check(StringType.withSubtype("name"), "anything"));
    assertEquals("ok", check(StringType.withSubtype("email"), null));
  }

  @Test
  public void southAfricanIdNumbersNeedDateAndCheckDigit() {
    Type id = StringType.withSubtype("south-african-id");
    assertEquals("ok", check(id, "8001015009087"));
    assertEquals("INVALID_ID", check(id, "8001015009088"));
    assertEquals("INVALID_ID", check(id, "8013015009085"));
    assertEquals("INVALID_ID_DIGITS", check(id, "800101500908"));
  }

  @Test
  public void integerBoundsAreChecked() {
    Type percent = IntegerType.get(0, 100);
    assertEquals("ok", check(percent, 100));
    assertEquals("INVALID_NUMBER", check(percent, 101));
    assertEquals("INVALID_NUMBER", check(percent, -1));
  }
}
