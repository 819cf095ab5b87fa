/*
 * A recursive-descent parser: parse reads an or-list of and-lists of terms from a Tokenizer, where
 * a term is either a parenthesised sub-expression or an attribute, operator and interpolator that
 * together form an Operation. A single operand is returned as it is instead of being wrapped in an
 * OrExpression or AndExpression. One Parser instance makes one pass, and its tokenizer position
 * moves forward as each piece is read. Errors are UnparsableExpressionException carrying the
 * position where reading stopped.
 */
package com.brinorio.query;

import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads expressions such as "name = ? and (age > ? or city contains ?)" over the attributes of a
 * type. "and" binds tighter than "or"; parentheses group.
 */
public class Parser {
   private final ObjectType type;
   private final Tokenizer tokenizer;

   private Parser(ObjectType type, String expression) {
      this.type = type;
      this.tokenizer = new Tokenizer(expression);
   }

   public static Expression parse(ObjectType type, String expression) throws UnparsableExpressionException {
      Parser parser = new Parser(type, expression);
      Expression result = parser.parseOr();
      // parseOr stops at anything that is not "or", so leftover input is a token where and/or was
      // expected; when isMistakenToken names that token, the error says it must be lowercase.
      if (parser.tokenizer.hasMore()) {
         String mistaken = parser.tokenizer.isMistakenToken();
         throw parser.tokenizer.exception(mistaken != null ? "'" + mistaken + "' must be lowercase" : "Expected and or or");
      }
      return result;
   }

   private Expression parseOr() throws UnparsableExpressionException {
      List<Expression> operands = new ArrayList<Expression>();
      operands.add(parseAnd());
      // Each "or" starts a further and-list, so "a or b and c" groups as a or (b and c).
      while (tokenizer.hasMore() && tokenizer.isOr()) {
         tokenizer.readBooleanLogic();
         operands.add(parseAnd());
      }
      return operands.size() == 1 ? operands.get(0) : new OrExpression(operands.toArray(new Expression[operands.size()]));
   }

   private Expression parseAnd() throws UnparsableExpressionException {
      List<Expression> operands = new ArrayList<Expression>();
      operands.add(parseTerm());
      while (tokenizer.hasMore() && tokenizer.isAnd()) {
         tokenizer.readBooleanLogic();
         operands.add(parseTerm());
      }
      return operands.size() == 1 ? operands.get(0) : new AndExpression(operands.toArray(new Expression[operands.size()]));
   }

   private Expression parseTerm() throws UnparsableExpressionException {
      // Recorded before reading so that an unknown attribute is reported where the term began.
      int start = tokenizer.getPosition();
      if (tokenizer.isParenthesis()) {
         // A ")" here means an empty group or a stray closing parenthesis, as in "()".
         if (tokenizer.readParenthesis() == ')') throw new UnparsableExpressionException(tokenizer.getExpression(), start, "Unexpected )");
         Expression inner = parseOr();
         // Moved forward so that a missing ")" is reported after the inner expression; reaching
         // the end of input inside a group gives the same error.
         start = tokenizer.getPosition();
         if (!tokenizer.hasMore() || !tokenizer.isParenthesis() || tokenizer.readParenthesis() != ')') {
            throw new UnparsableExpressionException(tokenizer.getExpression(), start, "Expected )");
         }
         return inner;
      }
      if (!tokenizer.isWord()) throw tokenizer.exception("Expected an attribute name");
      String name = tokenizer.readWord();
      Variable attribute = type.getAttribute(name);
      if (attribute == null) {
         throw new UnparsableExpressionException(tokenizer.getExpression(), start, "'" + name + "' is not defined on '" + type.getName() + "'");
      }
      String operator = tokenizer.readOperator();
      // The value side is read by readInterpolator, so values come from the arguments, not from
      // the expression text.
      return new Operation(attribute, operator, tokenizer.readInterpolator());
   }
}
