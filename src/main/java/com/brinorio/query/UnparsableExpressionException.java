/*
 * A checked exception; the position is part of the message text and is not kept as a separate
 * field.
 */
package com.brinorio.query;

/**
 * A query expression that can't be read. The message shows where reading stopped, e.g.
 * "Expected ? at position 7: name = x".
 */
public class UnparsableExpressionException extends Exception {
   public UnparsableExpressionException(String expression, int position, String message) {
      super(message + " at position " + position + ": " + expression);
   }
}
