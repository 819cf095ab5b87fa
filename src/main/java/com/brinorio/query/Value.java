/*
 * Gives an operand from the argument array and says how many slots it uses; copyWithOffset shifts
 * those slots.
 */
package com.brinorio.query;

/**
 * The right-hand side of an Operation.
 */
public abstract class Value {
   public abstract Object getValue(Object[] params);

   public abstract int getParameterCount();

   public abstract Value copyWithOffset(int n);
}
