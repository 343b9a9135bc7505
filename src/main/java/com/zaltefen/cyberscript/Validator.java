/*
 * Static checks on form input, each matching the whole string: phone numbers, e-mail, a non-empty
 * password, four digits and ZIP codes.
 */
package com.zaltefen.cyberscript;

import android.util.Patterns;

public class Validator {

    // Digits once the formatting that base.FormatPhoneNum adds, "(555)123-4567", is taken out.
    private static String phoneDigits(String s) {
        return s.replaceAll("[()\\-\\s.]", "");
    }

    public static boolean validate10DigitPhoneNum(String s) {
        return phoneDigits(s).matches("\\d{10}");
    }

    public static boolean validatePhoneNum(String s) {
        // Either 7 or 10 digits are accepted, so "(555)123-4567" passes as 5551234567 and
        // "123-4567" as 1234567.
        return phoneDigits(s).matches("\\d{7}|\\d{10}");
    }

    public static boolean validateEmail(String s) {
        return Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static boolean validatePassword(String s) {
        return s.length() > 0;
    }

    public static boolean validateLast4Digits(String s) {
        return s.matches("\\d{4}");
    }

    public static boolean validateZipCode(String s) {
        // Five digits, optionally followed by a hyphen and four more, as in 12345-6789.
        return s.matches("\\d{5}(-\\d{4})?");
    }
}
