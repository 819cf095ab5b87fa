/*
 * Lexer over a query string, driven one token at a time by a parser. The is* methods peek at the
 * current position without consuming anything. The read* methods consume a token and then skip any
 * following spaces. position is the only cursor. interpolatorCount numbers each ? in reading
 * order, so the first ? becomes slot 0. A peek or read at the end of input throws
 * UnparsableExpressionException from checkBuffer, carrying the current position.
 */
package com.brinorio.query;

import java.util.Arrays;

public class Tokenizer {
   /**
    * Two-character operators come before their one-character prefixes, so ">= 5" reads ">=" rather
    * than ">".
    */
   private final static String[] OPERATORS = { ">=", "<=", "=", "!=", ">", "<", "starts with", "contains" };
   private final static String[] BOOLEAN_LOGIC = { "and", "or" };

   private String expression;
   private char[] chars;
   private int position = 0;

   private int interpolatorCount;
   
   public Tokenizer(String expression) {
      this.expression = expression;
      this.chars = expression.toCharArray();
      // Skips leading spaces so that the first peek sees a token.
      advance();
   }

   public boolean isWord() throws UnparsableExpressionException {
      checkBuffer();
      // A word must start with a letter or underscore; digits are allowed only after the first
      // character.
      return Character.isLetter(chars[position]) || chars[position] == '_';
   }
   
   private boolean isWordSeparator(int p) {
      // Only a space or the end of input counts as a separator; tabs and parentheses do not.
      return p >= expression.length() || chars[p] == ' ';
   }

   public String readWord() throws UnparsableExpressionException {
      checkBuffer();
      StringBuilder wordBuilder = new StringBuilder();
      wordBuilder.append(chars[position]);

      int offset = 1;
      // Example: in "user_id2 = ?" this reads "user_id2" and stops at the space.
      while ((chars.length > position + offset) && (Character.isLetter(chars[position + offset]) || Character.isDigit(chars[position + offset]) || chars[position + offset] == '_')) {
         wordBuilder.append(chars[position + offset++]);
      }
      
      position += offset;
      
      advance();

      return wordBuilder.toString();
   }

   public boolean hasMore() {
      return position < chars.length;
   }

   private void advance() {
      while (hasMore() && chars[position] == ' ') {
         position++;
      }
   }

   public boolean isParenthesis() throws UnparsableExpressionException {
      checkBuffer();
      return (chars[position] == '(' || chars[position] == ')');
   }
   
   public char readParenthesis() throws UnparsableExpressionException {
      if (!isParenthesis()) throw exception("Expected ( or )");

      char c = chars[position];
      position++;
      
      advance();
      
      return c;
   }
   
   private String isToken(String ... tokens) throws UnparsableExpressionException {
      checkBuffer();

      for (String s : tokens) {
         if (position + s.length() <= expression.length() && s.equals(expression.substring(position, position + s.length()))) {
            // A token ending in a letter needs a space or the end of input after it, so "and" does
            // not match the start of "android".
            if (Character.isLetter(s.charAt(s.length() - 1)) && !isWordSeparator(position + s.length())) {
               continue;
            }
            else {
               return s;
            }
         }
      }

      return null;
   }
   
   // Like isToken, but matches case-insensitively and returns the text as written
   private String isTokenInvalidCase(String ... tokens) throws UnparsableExpressionException {
      // Example: "AND x" returns "AND", the text exactly as written.
      checkBuffer();

      for (String s : tokens) {
         if (position + s.length() <= expression.length()) {
            String token = expression.substring(position, position + s.length());
            if (s.equals(token.toLowerCase())) {
               if (Character.isLetter(s.charAt(s.length() - 1)) && !isWordSeparator(position + s.length())) {
                  continue;
               }
               else {
                  return token;
               }
            }
         }
      }

      return null;
   }
   
   public String isMistakenToken() throws UnparsableExpressionException {
      return isTokenInvalidCase("and", "or", "starts with", "contains");
   }
   
   public String isToken() throws UnparsableExpressionException {
      // The list is ordered so that longer operators are tried before their prefixes.
      return isToken(">=", "<=", "=", "!=", ">", "<", "starts with", "contains", "and", "or");
   }
   
   public boolean isAnd() throws UnparsableExpressionException {
      return isToken("and") != null;
   }
   
   public boolean isOr() throws UnparsableExpressionException {
      return isToken("or") != null;
   }
   
   public String readBooleanLogic() throws UnparsableExpressionException {
      return readToken(BOOLEAN_LOGIC);
   }
   
   public InterpolationValue readInterpolator() throws UnparsableExpressionException {
      checkBuffer();
      // The ? must be followed by a space, the end of input, or ')'. So "?)" is accepted and "?x"
      // is rejected. The end check short-circuits before chars[position + 1] is read.
      if (chars[position] != '?' || (!isWordSeparator(position + 1) && chars[position + 1] != ')')) throw exception ("Expected ?");
      
      ++position;
      advance();

      // Indexes are handed out in reading order: the first ? gets 0 and the next gets 1.
      return new InterpolationValue(interpolatorCount++);
   }
   
   private String readToken(String ... tokens) throws UnparsableExpressionException {
      checkBuffer();
      
      for (String s : tokens) {
         // Unlike isToken, no word-boundary check is made here. The first listed token that
         // prefixes the remaining input is consumed.
         if (position + s.length() <= expression.length() && s.equals(expression.substring(position, position + s.length()))) {
            position += s.length();
            advance();
            return s;
         }
      }
      
      throw exception("Expected one of " + Arrays.toString(tokens));
   }

   public String readOperator() throws UnparsableExpressionException {
      return readToken(OPERATORS);
   }

   private void checkBuffer() throws UnparsableExpressionException {
      if (!hasMore()) {
         throw exception("Unexpected end of expression");
      }
   }

   public UnparsableExpressionException exception(String message) {
      // Returns the exception instead of throwing it, so callers write "throw exception(...)".
      return new UnparsableExpressionException(expression, position, message);
   }
   
   public int getPosition() {
      return position;
   }
   
   public String getExpression() {
      return expression;
   }
}
