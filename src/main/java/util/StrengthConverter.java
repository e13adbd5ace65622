package util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numeric helpers for the strength scales and the widgets.
 */
public class StrengthConverter {

    /**
     * a / b rounded half up to the given number of decimals.
     */
    public static double divide(double a, double b, int scale) {
        return new BigDecimal(Double.toString(a)).divide(new BigDecimal(Double.toString(b)), scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The exact decimal product a * b, e.g. a device level 15 times 0.1 gives 1.5.
     */
    public static double convert(double a, double b) {
        return new BigDecimal(Double.toString(a)).multiply(new BigDecimal(Double.toString(b))).doubleValue();
    }
}
