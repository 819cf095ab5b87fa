/*
 * Pairs a ValidationType with the user-facing text that each enum constant carries; getMessage and
 * toString both return that text, so printing an error shows its message.
 */
package com.brinorio.data;

/**
 * Why a value failed a check, with the message shown to the user.
 */
public class ValidationError {

  public enum ValidationType {
    NOT_PRESENT("A value is required"),
    INVALID_NUMBER("Not a valid number"),
    INVALID_EMAIL("Not a valid email address"),
    INVALID_PHONE_NUMBER("Not a valid phone number"),
    INVALID_PHONE_NUMBER_START("The phone number must start with 0"),
    INVALID_PHONE_NUMBER_DIGITS("The phone number must have 10 digits"),
    INVALID_ID_DIGITS("The ID number must have 13 digits"),
    INVALID_ID("Not a valid ID number");

    /**
     * Fixed per constant; getMessage reads it through the error's type, so an error can never
     * carry text of its own.
     */
    private final String message;

    ValidationType(String message) {
      this.message = message;
    }
  }

  private final ValidationType type;

  public ValidationError(ValidationType type) {
    this.type = type;
  }

  public ValidationType getType() {
    return type;
  }

  public String getMessage() {
    return type.message;
  }

  @Override
  public String toString() {
    return getMessage();
  }
}
