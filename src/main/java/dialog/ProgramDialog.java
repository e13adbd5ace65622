package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dj.djmhome.R;

/**
 * Asks whether to end the current program (LS01 end button): cancel, and a confirm button whose
 * action the caller sets.
 */
public class ProgramDialog extends Dialog {

    public ProgramDialog(Context context) {
        super(context, R.style.transparentDialog);
    }

    public static class ProgramDialogBuilder {
        private final ProgramDialog dialog;
        public View confirmButton;

        public ProgramDialogBuilder(Context context) {
            dialog = new ProgramDialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.djm_dialog_program, null);
            confirmButton = view.findViewById(R.id.djm_dialog_program_tv_confirm);
            view.findViewById(R.id.djm_dialog_program_tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(view);
        }

        /** The dialog; the caller sets the confirm action on the builder's views and shows it. */
        public ProgramDialog build() {
            return dialog;
        }
    }
}
