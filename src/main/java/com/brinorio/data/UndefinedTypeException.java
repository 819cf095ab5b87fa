/*
 * Unchecked, so Query.filter can throw it without declaring it.
 */
package com.brinorio.data;

/**
 * An object type name that the store's schema does not define.
 */
public class UndefinedTypeException extends RuntimeException {
  public UndefinedTypeException(String message) {
    super(message);
  }
}
