package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import com.dj.djmhome.R;

/**
 * Asks whether to leave a device screen while session time is left. Confirming closes the
 * screen (the session itself was already stopped or keeps its remaining time); cancel stays.
 */
public class ExitDialog {

    private static Dialog dialog;

    public static void show(final Activity activity) {
        dismiss();
        View view = LayoutInflater.from(activity).inflate(R.layout.djm_dialog_exit, null);
        dialog = new Dialog(activity, R.style.transparentDialog);
        dialog.setContentView(view);
        view.findViewById(R.id.djm_dialog_exit_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.djm_dialog_exit_tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                activity.finish();
            }
        });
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
