/*
 * Leaf comparison of a query. It reads one attribute from an Evaluable item and compares it with a
 * Value resolved from the parameter array. Supported operators are =, != and the ordering
 * operators on numbers or dates, plus case-insensitive contains and starts with on strings; any
 * other operator throws when evaluated. Relationship attributes are read by their id name.
 * getFirstRelationship reports the operation only for an = comparison whose attribute has
 * getBelongsTo set.
 */
package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.UUID;
import com.brinorio.schema.Variable;

import java.math.BigDecimal;
import java.util.Date;

public class Operation extends Expression {
   private Variable attribute;
   private String operator;
   private Value value;

   public Operation(Variable attribute, String operator, Value value) {
      if (attribute == null) throw new IllegalArgumentException("attribute is required");
      this.attribute = attribute;
      this.operator = operator;
      this.value = value;
   }
   
   /**
    * Compares through BigDecimal of each toString, so mixed number types compare by value; for
    * example, Integer 5 and Double 5.0 give 0. A Double NaN or infinity makes the BigDecimal
    * constructor throw NumberFormatException.
    */
   private int compare(Number left, Number right) {
      return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
   }
   
   private int compare(Date left, Date right) {
      return left.compareTo(right);
   }
   
   public Variable[] getAttributes() {
      // Empty when the value takes no parameter; otherwise it holds just this attribute.
      return (value.getParameterCount() == 0) ? new Variable[0] : new Variable[] { attribute };
   }
   
   public boolean evaluate(Evaluable item, Object ... params) {
      // A relationship attribute is read from the item under its id name, because the comparing
      // value is an id string.
      String key = (attribute.isRelationship()) ? attribute.getIdName() : attribute.getName();
      Object attributeValue = item.evaluate(key);
      
      Object comparingValue = value.getValue(params);
      
      if (operator.equals("=")) {
         // Numbers are compared by value, so an attribute of 5 equals a parameter of 5.0 even
         // though Integer.equals(Double) is false.
         if (attributeValue instanceof Number && comparingValue instanceof Number) {
            return compare((Number)attributeValue, (Number)comparingValue) == 0;
         }
         else if (attributeValue == null) {
            return comparingValue == null;
         }
         else {
            return attributeValue.equals(comparingValue);
         }
      }
      else if (operator.equals("!=")) {
         if (attributeValue instanceof Number && comparingValue instanceof Number) {
            return compare((Number)attributeValue, (Number)comparingValue) != 0;
         }
         else if (attributeValue == null) {
            return comparingValue != null;
         }
         else {
            return !attributeValue.equals(comparingValue);
         }
      }
      else if (operator.equals(">") || operator.equals("<") || operator.equals(">=") || operator.equals("<=")) {
         int c;
         if (attributeValue instanceof Number && comparingValue instanceof Number) {
            c = compare((Number)attributeValue, (Number)comparingValue);
         }
         else if (attributeValue instanceof Date && comparingValue instanceof Date) {
            c = compare((Date)attributeValue, (Date)comparingValue);
         }
         else {
            return false;
         }
         
         if (operator.equals(">")) {
            return c > 0;
         }
         else if (operator.equals("<")) {
            return c < 0;
         }
         else if (operator.equals(">=")) {
            return c >= 0;
         }
         else if (operator.equals("<=")) {
            return c <= 0;
         }
         else return false;
      }
      else if (operator.equals("contains")) {
         // Both sides are lowercased. An empty comparing string matches any string, because
         // indexOf("") is 0.
         if (attributeValue instanceof String && comparingValue instanceof String) {
            String s1 = ((String)attributeValue).toLowerCase();
            String s2 = ((String)comparingValue).toLowerCase();
            
            return s1.indexOf(s2) >= 0;
         }
         
         return false;
      }
      else if (operator.equals("starts with")) {
         if (attributeValue instanceof String && comparingValue instanceof String) {
            String s1 = ((String)attributeValue).toLowerCase();
            String s2 = ((String)comparingValue).toLowerCase();

            // An index of 0 means a prefix match; for example, "Hello" starts with "he" is true.
            return s1.indexOf(s2) == 0;
         }

         return false;
      }
      else {
         throw new UnsupportedOperationException(operator + " is not implemented yet");
      }
   }
   
   /**
    * Counted as one slot whatever kind the value is. Containers sum these counts for join offsets.
    */
   public int getParameterCount() {
      return 1;
   }

   @Override
   public Expression copyWithOffset(int n) {
      return new Operation(attribute, operator, value.copyWithOffset(n));
   }

   public Operation getFirstRelationship() {
      // Only an = comparison on an attribute with a non-null getBelongsTo is treated as a
      // relationship lookup.
      return (operator.equals("=") && attribute.getBelongsTo() != null) ? this : null;
   }

   public Variable getAttribute() {
      return attribute;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Operation operation = (Operation) o;

      if (attribute != null ? !attribute.equals(operation.attribute) : operation.attribute != null) return false;
      if (operator != null ? !operator.equals(operation.operator) : operation.operator != null) return false;
      if (value != null ? !value.equals(operation.value) : operation.value != null) return false;

      return true;
   }

   @Override
   public int hashCode() {
      int result = operator != null ? operator.hashCode() : 0;
      result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
      result = 31 * result + (value != null ? value.hashCode() : 0);
      return result;
   }

   public UUID getRelationshipId(Object[] params) {
      // The resolved value is cast to String, so any other value type throws ClassCastException.
      String idString = (String)value.getValue(params);
      return UUID.from(idString);
   }

   @Override
   public String toString() {
      // Renders as attribute name, operator and value separated by spaces; for example, "age >= "
      // followed by the value's text.
      return attribute.getName() + " " + operator + " " + value;
   }
}
