/*
 * Checks whether text is a South African identity number with three tests in order: thirteen ASCII
 * digits, a possible birth date in the first six, and the Luhn check over all thirteen. parse
 * returns only the outcome, wrapped in IdComponents.
 */
package com.brinorio.util;

/**
 * South African identity numbers: 13 digits YYMMDD SSSS C A Z, where YYMMDD is the date of birth
 * and Z is a Luhn check digit over the first twelve.
 */
public class IdUtils {

    /**
     * The outcome of reading an identity number.
     */
    public static class IdComponents {
        private final boolean valid;

        private IdComponents(boolean valid) {
            this.valid = valid;
        }

        /**
         * True when the number has 13 digits, starts with a real date and its check digit is right.
         */
        public boolean isValid() {
            return valid;
        }
    }

    /**
     * Never returns null; text that is not an identity number gives an invalid result.
     */
    public static IdComponents parse(String text) {
        // Null, or any length other than 13, fails at once before any character is read.
        boolean valid = text != null && text.length() == 13;
        for (int i = 0; valid && i < 13; i++) {
            // Only ASCII digits pass, which keeps the parseInt calls and the subtraction of '0'
            // below valid.
            valid = text.charAt(i) >= '0' && text.charAt(i) <= '9';
        }
        // Thanks to short-circuiting, the date and Luhn tests only ever see thirteen digits.
        valid = valid && isBirthDate(text) && isLuhnValid(text);
        return new IdComponents(valid);
    }

    /**
     * The century is not in the number, so 29 February passes when it exists in either candidate
     * year: "000229" is allowed for 2000, but "000230" is not.
     */
    private static boolean isBirthDate(String digits) {
        int year = Integer.parseInt(digits.substring(0, 2));
        int month = Integer.parseInt(digits.substring(2, 4));
        int day = Integer.parseInt(digits.substring(4, 6));
        if (month < 1 || month > 12 || day < 1) {
            return false;
        }
        // February allows 29 here; 29 February in a year that is not a leap year is rejected after
        // this table check.
        int[] monthDays = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        if (day > monthDays[month - 1]) {
            return false;
        }
        // 19yy or 20yy is a leap year exactly when yy is a multiple of 4 (00 through 2000).
        return !(month == 2 && day == 29 && year % 4 != 0);
    }

    /**
     * Luhn: counting from the check digit at the right, every second digit is doubled (less 9
     * when over 9), and the sum of all digits must end in 0.
     */
    private static boolean isLuhnValid(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            // i counts from the right, so i = 0 is the check digit and the odd positions are
            // doubled. For "59", 9 plus 5 doubled to 10, less 9, gives 10, which passes.
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }
}
