/*
 * Lays a flat device list out two per row. The ListView sees half as many rows as there are
 * devices, rounded up. Each row view binds the devices at flat positions 2·row and 2·row+1 into
 * its left and right cells. A tap on a filled cell hands that flat list index to the listener set
 * through setOnItemClickListener, not the row number.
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
 * The device choice as a two-column grid on a ListView: each row holds two devices (icon and
 * name). A tap on a cell reports that device's position in the list.
 */
public class ChooseGridAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    private final List<DeviceChoose> devices;
    private OnItemClickListener onItemClickListener;

    public ChooseGridAdapter(Context context, List<DeviceChoose> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getCount() {
        // Rounding up keeps an odd last device: 5 devices give (5+1)/2 = 3 rows, the third with
        // only a left cell. An empty list gives 0 rows.
        return (devices.size() + 1) / 2;
    }

    @Override
    public Object getItem(int position) {
        // Only the left device of the row is returned: row 2 gives device 4.
        return devices.get(position * 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row keeps its old cell contents and click handlers, so both cells are
            // rebound on every call below.
            convertView = LayoutInflater.from(context).inflate(R.layout.djm_item_choose_grid, parent, false);
        }
        bindCell(convertView.findViewById(R.id.djm_item_choose_grid_ll_left),
                convertView.findViewById(R.id.djm_item_choose_grid_iv_left),
                convertView.findViewById(R.id.djm_item_choose_grid_tv_left), position * 2);
        bindCell(convertView.findViewById(R.id.djm_item_choose_grid_ll_right),
                convertView.findViewById(R.id.djm_item_choose_grid_iv_right),
                convertView.findViewById(R.id.djm_item_choose_grid_tv_right), position * 2 + 1);
        return convertView;
    }

    private void bindCell(View cell, ImageView icon, TextView name, final int index) {
        // The right cell of an odd last row has no device. It is made invisible, so it still takes
        // its space and the left cell keeps its width. The click handler it carried from a
        // recycled row is removed, so a tap on the gap does nothing.
        if (index >= devices.size()) {
            cell.setVisibility(View.INVISIBLE);
            cell.setOnClickListener(null);
            return;
        }
        DeviceChoose device = devices.get(index);
        cell.setVisibility(View.VISIBLE);
        icon.setImageResource(device.getImageResId());
        name.setText(device.getDeviceName());
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after binding still gets the call.
                // With none set, the tap is ignored.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(index);
                }
            }
        });
    }
}
