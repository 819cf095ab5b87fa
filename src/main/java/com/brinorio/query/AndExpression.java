/*
 * Conjunction node of a query expression tree: it is true only when every operand evaluates true.
 * All operands read from one shared argument array. Parameter counts and attribute lists are
 * gathered in operand order, and copyWithOffset rebuilds the whole subtree with shifted slot
 * indexes.
 */
package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AndExpression extends Expression {
   private Expression[] operands;
   
   public AndExpression(Expression... operands) {
      this.operands = operands;
   }

   @Override
   public boolean evaluate(Evaluable item, Object ... args) {
      // Stops at the first false operand, so later operands are not evaluated. An empty operand
      // array yields true.
      for (Expression operand : operands) {
         if (!operand.evaluate(item, args)) {
            return false;
         }
      }
      
      return true;
   }
   
   /**
    * Sums the operand counts; for example, two Operation operands give 2.
    */
   public int getParameterCount() {
      int count = 0;
      for (Expression operand : operands) {
         count += operand.getParameterCount();
      }
      
      return count;
   }
   
   /**
    * Concatenates operand attributes in operand order. BoundExpression.getValidationMessage pairs
    * this array positionally with its argument list.
    */
   public Variable[] getAttributes() {
      List<Variable> result = new ArrayList<Variable>();
      for (Expression operand : operands) {
         result.addAll(Arrays.asList(operand.getAttributes()));
      }
      
      return result.toArray(new Variable[result.size()]);
   }

   /**
    * Asks each operand for a copy shifted by n and leaves this expression unchanged.
    */
   public Expression copyWithOffset(int n) {
      List<Expression> newOperands = new ArrayList<Expression>();
      for (Expression operand : operands) {
         newOperands.add(operand.copyWithOffset(n));
      }
      
      return new AndExpression(newOperands.toArray(new Expression[newOperands.size()]));
   }
   
   /**
    * Searches depth first and returns the first relationship any operand reports, or null if there
    * is none.
    */
   public Operation getFirstRelationship() {
      for (Expression operand : operands) {
         Operation relationship = operand.getFirstRelationship();
         if (relationship != null) {
            return relationship;
         }
      }
      
      return null;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AndExpression that = (AndExpression) o;

      // Order-sensitive: (a and b) is not equal to (b and a).
      if (!Arrays.equals(operands, that.operands)) return false;

      return true;
   }

   @Override
   public int hashCode() {
      return operands != null ? Arrays.hashCode(operands) : 0;
   }

   @Override
   public String toString() {
      // Two operands give "(A and B)". An empty array gives "()".
      String s = "(";
      for (int i = 0; i < operands.length; ++i) {
         s += operands[i];
         if (i != operands.length - 1) {
            s += " and ";
         }
      }
      s += ")";

      return s;
   }
}
