package dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dj.djmhome.R;

/**
 * The app-wide loading dialog: a spinner with an optional message, shown while a request runs.
 * Only one is on screen at a time; show replaces the previous one and dismiss closes it.
 */
public class LoadingDialog {

    private static Dialog dialog;

    public static void show(Context context, String message) {
        dismiss();
        View view = LayoutInflater.from(context).inflate(R.layout.djm_dialog_loading, null);
        TextView messageView = view.findViewById(R.id.djm_dialog_loading_tv_message);
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        dialog = new Dialog(context, R.style.transparentDialog);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog = null;
        }
    }
}
