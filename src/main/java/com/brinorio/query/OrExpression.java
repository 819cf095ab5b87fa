package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Matches when any operand matches. Slots follow the same numbering as in AndExpression.
 */
public class OrExpression extends Expression {
   private Expression[] operands;
   
   public OrExpression(Expression ... operands) {
      this.operands = operands;
   }
   
   public boolean evaluate(Evaluable item, Object ... args) {
      // Stops at the first operand that matches. An empty operand list evaluates to false.
      for (Expression operand : operands) {
         if (operand.evaluate(item, args)) {
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * Sum of the operands' slots, e.g. 3 for three Operations.
    */
   public int getParameterCount() {
      int count = 0;
      for (Expression operand : operands) {
         count += operand.getParameterCount();
      }
      
      return count;
   }
   
   /**
    * Attributes are concatenated in operand order to line up with positional arguments.
    */
   public Variable[] getAttributes() {
      List<Variable> result = new ArrayList<Variable>();
      for (Expression operand : operands) {
         result.addAll(Arrays.asList(operand.getAttributes()));
      }
      
      return result.toArray(new Variable[result.size()]);
   }

   @Override
   public Expression copyWithOffset(int n) {
      List<Expression> newOperands = new ArrayList<Expression>();
      for (Expression operand : operands) {
         newOperands.add(operand.copyWithOffset(n));
      }
      
      return new OrExpression(newOperands.toArray(new Expression[newOperands.size()]));
   }
   
   /**
    * Returns the first relationship found in operand order, or null if there is none.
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

      OrExpression that = (OrExpression) o;

      if (!Arrays.equals(operands, that.operands)) return false;

      return true;
   }

   @Override
   public int hashCode() {
      return operands != null ? Arrays.hashCode(operands) : 0;
   }
   
   @Override
   public String toString() {
      // Renders, for example, "(a = ? or b = ?)".
      String s = "(";
      for (int i = 0; i < operands.length; ++i) {
         s += operands[i];
         if (i != operands.length - 1) {
            s += " or ";
         }
      }
      s += ")";
      
      return s;
   }
}
