package com.brinorio.query;

/**
 * A query expression that can't be read. The message shows where reading stopped, e.g.
 * "Expected ? at position 7: name = x".
 */
public class UnparsableExpressionException extends Exception {
   private final String expression;
   private final int position;

   public UnparsableExpressionException(String expression, int position, String message) {
      super(message + " at position " + position + ": " + expression);
      this.expression = expression;
      this.position = position;
   }

   public String getExpression() {
      return expression;
   }

   public int getPosition() {
      return position;
   }
}
