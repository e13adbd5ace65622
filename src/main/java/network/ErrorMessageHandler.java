package network;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a server's error message as a toast.
 */
public class ErrorMessageHandler {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
