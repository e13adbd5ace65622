package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dj.djmhome.R;

/**
 * A confirm dialog: a message (by default the account-deletion question, or a text the caller
 * sets on messageView), cancel, and a confirm button whose action the caller sets.
 */
public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context) {
        super(context, R.style.transparentDialog);
    }

    public static class Builder {
        private final ConfirmDialog dialog;
        public TextView messageView;
        public View confirmButton;

        public Builder(Context context) {
            dialog = new ConfirmDialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.djm_dialog_confirm, null);
            messageView = view.findViewById(R.id.djm_dialog_confirm_tv_message);
            confirmButton = view.findViewById(R.id.djm_dialog_confirm_tv_confirm);
            view.findViewById(R.id.djm_dialog_confirm_tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(view);
        }

        /** The dialog; the caller sets the confirm action on the builder's views and shows it. */
        public ConfirmDialog create() {
            return dialog;
        }
    }
}
