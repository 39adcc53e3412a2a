package com.evvorix.stdlib;

import java.math.BigInteger;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Input checks for the account forms and the review.
 */
public class MGValidate {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    private static final Pattern POSTAL_CODE_NL = Pattern.compile("^[1-9][0-9]{3} ?[A-Za-z]{2}$");
    private static final Pattern NAME = Pattern.compile("^[\\p{L}][\\p{L} '\\-.]*$");
    private static final Pattern INFIX = Pattern.compile("^[\\p{L}][\\p{L} ']*$");
    private static final Pattern IBAN = Pattern.compile("^[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}$");

    public static boolean isEmail(String value) {
        return value != null && EMAIL.matcher(value.trim()).matches();
    }

    /**
     * Dutch postcode: four digits, the first not 0, then two letters ("1234AB" or "1234 AB").
     */
    public static boolean isPostalCodeNL(String value) {
        return value != null && POSTAL_CODE_NL.matcher(value.trim()).matches();
    }

    public static boolean isFirstName(String value) {
        return value != null && NAME.matcher(value.trim()).matches();
    }

    public static boolean isLastName(String value) {
        return value != null && NAME.matcher(value.trim()).matches();
    }

    /**
     * A Dutch name infix such as "van der" or "'t".
     */
    public static boolean isInfix(String value) {
        return value != null && INFIX.matcher(value.trim().replaceFirst("^'", "")).matches();
    }

    public static boolean isInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean hasLength(String value, int min, int max) {
        return value != null && value.length() >= min && value.length() <= max;
    }

    /**
     * An IBAN whose check digits are right (ISO 13616: the number, with its first four
     * characters moved to the end and letters as 10..35, is 1 modulo 97).
     */
    public static boolean isIBAN(String value) {
        if (value == null)
            return false;
        String iban = value.replace(" ", "").toUpperCase(Locale.ROOT);
        if (!IBAN.matcher(iban).matches())
            return false;
        String rearranged = iban.substring(4) + iban.substring(0, 4);
        StringBuilder digits = new StringBuilder();
        for (char c : rearranged.toCharArray())
            digits.append(Character.getNumericValue(c));
        return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
    }
}
