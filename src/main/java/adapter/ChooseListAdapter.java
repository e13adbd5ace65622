/*
 * Shows one device per row in a ListView. A recycled or newly inflated row is filled with the
 * device's image and name, and a tap on the row hands the device's list index to the listener set
 * through setOnItemClickListener. Row index and list index are the same, so getItem and the
 * reported position refer to one device.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dj.djmhome.R;
import com.dj.djmhome.ui.choose.bean.DeviceChoose;

import java.util.List;

/**
 * The device choice as a list: one device a row, its banner image and name. A tap on a row
 * reports the device's position.
 */
public class ChooseListAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final List<DeviceChoose> devices;
    private OnItemClickListener onItemClickListener;

    public ChooseListAdapter(Context context, List<DeviceChoose> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are recycled, so every call below rebinds image, name and click handler. The
            // new handler replaces the one left from the row's previous position, so a tap reports
            // the position now shown.
            convertView = LayoutInflater.from(context).inflate(R.layout.djm_item_choose_list, parent, false);
        }
        // position is always below getCount, which is the list size, so the lookup stays in range
        // as long as the list is not changed without notifying the adapter.
        DeviceChoose device = devices.get(position);
        ((ImageView) convertView.findViewById(R.id.djm_item_choose_list_iv_banner)).setImageResource(device.getImageResId());
        ((TextView) convertView.findViewById(R.id.djm_item_choose_list_tv_name)).setText(device.getDeviceName());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so a listener set after the row was bound is still called.
                // With none set, the tap is ignored.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        return convertView;
    }
}
