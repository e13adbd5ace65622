package util;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.dj.djmhome.R;

import dialog.BleConnectHelper;

/**
 * The Bluetooth connection guide. The device screens call it shortly after connecting: if by
 * then the device is no longer connected (the screens clear SharedPrefs "device_id" when the
 * link drops), it shows a guide asking to check the device, whose Connect button scans again
 * through the screen registered with BleConnectHelper. While connected it shows nothing.
 */
public class ConnectGuide {

    private static Dialog dialog;

    public static void show(Activity activity) {
        if (activity.isFinishing() || !TextUtils.isEmpty(SharedPrefs.get("device_id"))) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The guide takes the place of the reconnect dialog the screen showed on disconnect.
        BleConnectHelper.dismiss();
        View view = LayoutInflater.from(activity).inflate(R.layout.djm_dialog_connect_guide, null);
        final Dialog guide = new Dialog(activity, R.style.transparentDialog);
        guide.setContentView(view);
        view.findViewById(R.id.djm_dialog_connect_guide_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guide.dismiss();
            }
        });
        view.findViewById(R.id.djm_dialog_connect_guide_tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guide.dismiss();
                BleConnectHelper.OnConnectListener listener = BleConnectHelper.getOnConnectListener();
                if (listener != null) {
                    listener.restartScan();
                }
            }
        });
        dialog = guide;
        guide.show();
    }
}
