/*
 * Builds a dialog that shows the stored device ID and an OK button that closes it. The Builder
 * does all setup in its constructor: it creates the dialog, inflates the layout, fills in the ID
 * and wires the button. create() then only returns that dialog, and the caller must show it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dj.djmhome.R;

import util.SharedPrefs;

/**
 * Shows the ID of the connected device (SharedPrefs "device_id", the MAC address without colons)
 * with an OK button that closes it.
 */
public class DeviceIdDialog extends Dialog {

    public DeviceIdDialog(Context context) {
        super(context, R.style.transparentDialog);
    }

    public static class Builder {
        private final DeviceIdDialog dialog;

        public Builder(Context context) {
            dialog = new DeviceIdDialog(context);
            View view = LayoutInflater.from(context).inflate(R.layout.djm_dialog_device_id, null);
            TextView idView = view.findViewById(R.id.djm_dialog_device_id_tv_id);
            // The value is read once, when the Builder is made, so a later change to the stored ID
            // does not reach a dialog already built.
            idView.setText(SharedPrefs.get("device_id"));
            view.findViewById(R.id.djm_dialog_device_id_tv_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(view);
        }

        /**
         * Does no further setup; every call on the same Builder returns the same dialog instance.
         */
        public DeviceIdDialog create() {
            return dialog;
        }
    }
}
