package util;

import java.util.regex.Pattern;

/**
 * Checks a mainland China mobile number: 11 digits starting with 13x-19x.
 */
public class PhoneValidator {

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isValid(String phone) {
        return MOBILE.matcher(phone).matches();
    }
}
