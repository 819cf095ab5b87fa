/*
 * One parameter slot: getValue reads the arguments at its index, and copyWithOffset shifts that
 * index, so slot 0 becomes slot 2 after an offset of 2.
 */
package com.brinorio.query;

/**
 * A "?" in an expression: the argument in slot index.
 */
public class InterpolationValue extends Value {
   private final int index;

   public InterpolationValue(int index) {
      this.index = index;
   }

   @Override
   public Object getValue(Object[] params) {
      // An index past the end of params throws ArrayIndexOutOfBoundsException.
      return params[index];
   }

   @Override
   public int getParameterCount() {
      return 1;
   }

   @Override
   public Value copyWithOffset(int n) {
      return new InterpolationValue(index + n);
   }

   @Override
   public boolean equals(Object o) {
      // Equality and hash depend only on the index, so two "?" in the same slot are equal.
      return o instanceof InterpolationValue && ((InterpolationValue) o).index == index;
   }

   @Override
   public int hashCode() {
      return index;
   }

   @Override
   public String toString() {
      return "?";
   }
}
