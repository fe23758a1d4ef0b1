/*
 * Spaces, dots and hyphens are removed before matching either pattern, and groupByTwo splits the
 * digits into pairs.
 */
package fr.aldalio.app.helper;

/**
 * Formats French phone numbers for display: "0123456789" gives "01 23 45 67 89" and
 * "+33123456789" gives "+33 1 23 45 67 89". Any other number is returned unchanged.
 */
public class PhoneNumberFormatter {

    public static String formatPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) return null;
        // For example "01.23-45 67 89" gives "0123456789" and then "01 23 45 67 89". A number that
        // matches neither pattern is returned as typed, not stripped.
        String digits = phoneNumber.replaceAll("[\\s.\\-]", "");
        if (digits.matches("0\\d{9}")) {
            return groupByTwo(digits);
        }
        if (digits.matches("\\+33\\d{9}")) {
            // "+33612345678": charAt(3) is '6', and the rest "12345678" gives "+33 6 12 34 56 78".
            return "+33 " + digits.charAt(3) + " " + groupByTwo(digits.substring(4));
        }
        return phoneNumber;
    }

    private static String groupByTwo(String digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i += 2) {
            if (sb.length() > 0) sb.append(' ');
            // Math.min lets an odd-length string end on a single digit.
            sb.append(digits, i, Math.min(i + 2, digits.length()));
        }
        return sb.toString();
    }
}
