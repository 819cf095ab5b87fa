/*
 * Pairs a query Expression with the argument values that fill its interpolation slots, so it can
 * be evaluated against an item directly. join merges two bound queries under an AndExpression. It
 * shifts the second expression's slot indexes past the first expression's parameter count and
 * appends the second argument list, so each half still reads its own values. getValidationMessage
 * checks argument count and type against the attributes the expression reports.
 */
package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoundExpression {
   private Expression expression;
   private List<Object> arguments;

   public BoundExpression(Expression expression, List<Object> arguments) {
      this.expression = expression;
      this.arguments = arguments;
   }
   
   /**
    * Arrays.asList returns a fixed-size list backed by the varargs array.
    */
   public BoundExpression(Expression expression, Object... arguments) {
      this(expression, Arrays.asList(arguments));
   }
   
   /**
    * Shorthand for "attribute = ?" with slot 0 bound to value.
    */
   public BoundExpression(Variable attribute, Object value) {
      this(new Operation(attribute, "=", new InterpolationValue(0)), value);
   }

   public List<Object> getArguments() {
      return arguments;
   }

   public boolean evaluate(Evaluable item) {
      return expression.evaluate(item, arguments.toArray());
   }
   
   /**
    * Example: this has 2 parameters with args [a, b], and other reads slot 0 with [c]. Other is
    * copied with offset 2, so it reads slot 2, and the joined args are [a, b, c]. The offset comes
    * from getParameterCount, not from arguments.size().
    */
   public BoundExpression join(BoundExpression other) {
      int offset = expression.getParameterCount();
      
      List<Object> args = new ArrayList<Object>();
      args.addAll(arguments);
      args.addAll(other.arguments);
      
      Expression joined = new AndExpression(expression, other.expression.copyWithOffset(offset));
      return new BoundExpression(joined, args);
   }

   @Override
   public String toString() {
      return expression.toString();
   }
   
   /**
    * Relationship attributes accept only a String value. Other attributes defer to their type's
    * check.
    */
   private boolean isValidType(Variable attribute, Object value) {
      return attribute.isRelationship() ? (value instanceof String) : attribute.getType().isCorrectType(value);
   }
   
   public String getValidationMessage() {
      Variable[] vars = expression.getAttributes();
      // Returns null when the arguments pass both checks. A null argument skips the type check.
      if (vars.length != arguments.size()) {
         return vars.length + " arguments expected";
      }
      
      for (int i = 0; i < vars.length; ++i) {
         Variable var = vars[i];
         Object arg = arguments.get(i);
         if (arg != null && !isValidType(var, arg)) {
            return "'" + arg + "' is not a valid value for attribute '" + var.getName() + "'";
         }
      }
      
      return null;
   }
   
   public Operation getForeignRelationship() {
      return expression.getFirstRelationship();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      BoundExpression that = (BoundExpression) o;

      // Beware this is an approximation of whether the expression is equal or not (e.g. expressions in different orders would return false)
      if (!expression.toString().equals(that.expression.toString())) return false;
      if (!arguments.equals(that.arguments)) return false;

      return true;
   }

   @Override
   public int hashCode() {
      // Derived from the expression's text so that it stays consistent with equals, which compares
      // that text.
      int result = expression != null ? expression.toString().hashCode() : 0;
      result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
      return result;
   }
}
