package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

import com.dj.djmhome.R;

/**
 * The "Bluetooth not connected" dialog of the device screens. It is shown when the link drops or
 * when the user starts while not connected; its Connect button asks the registered screen to
 * scan again. The screen dismisses it once connected. Only the latest listener is kept.
 */
public class BleConnectHelper {

    /** Implemented by the device screens: scan for the device again. */
    public interface OnConnectListener {
        void restartScan();
    }

    private static Dialog dialog;
    private static OnConnectListener listener;

    public static void setOnConnectListener(OnConnectListener onConnectListener) {
        listener = onConnectListener;
    }

    public static OnConnectListener getOnConnectListener() {
        return listener;
    }

    public static void show(Activity activity) {
        dismiss();
        View view = LayoutInflater.from(activity).inflate(R.layout.djm_dialog_ble_connect, null);
        dialog = new Dialog(activity, R.style.transparentDialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.djm_dialog_ble_connect_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.djm_dialog_ble_connect_tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.restartScan();
                }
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
