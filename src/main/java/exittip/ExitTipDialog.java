package exittip;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dj.djmhome.R;

/**
 * Asks whether to end this operation and give up the time left (Lubawz end button): cancel, and
 * a confirm button (confirmButton) whose action the caller sets.
 */
public class ExitTipDialog extends Dialog {

    public ExitTipDialog(Context context) {
        super(context, R.style.transparentDialog);
    }

    public static class Builder {
        private final ExitTipDialog dialog;
        public View confirmButton;

        public Builder(Context context) {
            dialog = new ExitTipDialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.djm_dialog_exit_tip, null);
            confirmButton = view.findViewById(R.id.djm_dialog_exit_tip_tv_confirm);
            view.findViewById(R.id.djm_dialog_exit_tip_tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(view);
        }

        /** The dialog; the caller sets the confirm action on the builder's views and shows it. */
        public ExitTipDialog build() {
            return dialog;
        }
    }
}
