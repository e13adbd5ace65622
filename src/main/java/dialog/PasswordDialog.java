package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dj.djmhome.R;

/**
 * Asks for the service password (LS01 handle-frequency setting): a password field, cancel, and a
 * confirm button whose action (checking passwordEdit) the caller sets.
 */
public class PasswordDialog extends Dialog {

    public PasswordDialog(Context context) {
        super(context, R.style.transparentDialog);
    }

    public static class PasswordDialogBuilder {
        private final PasswordDialog dialog;
        public EditText passwordEdit;
        public View confirmButton;

        public PasswordDialogBuilder(Context context) {
            dialog = new PasswordDialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.djm_dialog_password, null);
            passwordEdit = view.findViewById(R.id.djm_dialog_password_et_password);
            confirmButton = view.findViewById(R.id.djm_dialog_password_tv_confirm);
            view.findViewById(R.id.djm_dialog_password_tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(view);
        }

        /** The dialog; the caller sets the confirm action on the builder's views and shows it. */
        public PasswordDialog build() {
            return dialog;
        }
    }
}
