package network;

import android.content.Context;
import android.widget.Toast;

import com.dj.djmhome.R;

/**
 * Shows the toast for a local request error code: -2 timeout, -3 network error, -4 no object in
 * the reply, -5 reply could not be parsed.
 */
public class ErrorCodeHandler {

    public static void show(Context context, int code) {
        int text;
        switch (code) {
            case -2:
                text = R.string.response_code_tips_ON_ERROR_TIMEOUT;
                break;
            case -3:
                text = R.string.response_code_tips_ON_ERROR;
                break;
            case -4:
                text = R.string.response_code_tips_ON_DATA_FAIL;
                break;
            case -5:
                text = R.string.response_code_tips_ON_DATA_ANALYSIS_FAIL;
                break;
            default:
                text = R.string.response_code_tips_DEFAULT;
                break;
        }
        Toast.makeText(context, context.getString(text), Toast.LENGTH_SHORT).show();
    }
}
