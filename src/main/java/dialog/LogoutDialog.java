package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dj.djmhome.R;

/**
 * The log-out confirm dialog of the "My" page: cancel, and a confirm button whose action the
 * caller sets.
 */
public class LogoutDialog extends Dialog {

    public LogoutDialog(Context context) {
        super(context, R.style.transparentDialog);
    }

    public static class Builder {
        private final LogoutDialog dialog;
        public View confirmButton;

        public Builder(Context context) {
            dialog = new LogoutDialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.djm_dialog_confirm2, null);
            confirmButton = view.findViewById(R.id.djm_dialog_confirm2_tv_confirm);
            view.findViewById(R.id.djm_dialog_confirm2_tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(view);
        }

        /** The dialog; the caller sets the confirm action on the builder's views and shows it. */
        public LogoutDialog create() {
            return dialog;
        }
    }
}
