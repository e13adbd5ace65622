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
}
