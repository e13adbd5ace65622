package filter;

import android.text.InputFilter;

/**
 * Limits an EditText to a maximum number of characters.
 */
public class MaxLengthInputFilter extends InputFilter.LengthFilter {

    public MaxLengthInputFilter(int max) {
        super(max);
    }
}
