/*
 * Supplies a list widget with one row per BluetoothItemInfo, showing its name and MAC strings in
 * two TextViews. The list is kept by reference, not copied, so getCount and getView always read
 * its current contents. getView inflates a row only when no recycled view is given, and stores a
 * TagView holder in the row's tag so the two findViewById lookups happen once per inflated row.
 */
package com.galrovel.gcd3000.galrovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.galrovel.item.BluetoothItemInfo;

import java.util.ArrayList;

public class BluetoothItemAdapter extends BaseAdapter {

    /**
     * The caller's own list: later edits to it change the rows on the next redraw.
     */
    private final ArrayList<BluetoothItemInfo> arrayList;
    private final LayoutInflater adapterLayoutInflater;

    public BluetoothItemAdapter (Context context, ArrayList<BluetoothItemInfo> arrayList) {
        adapterLayoutInflater = LayoutInflater.from(context);
        this.arrayList = arrayList;

    }

    @Override
    public int getCount() {
        return this.arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so ids shift when entries are inserted or removed
        // ahead of a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BluetoothItemInfo data = this.arrayList.get(position);
        TagView tagView;
        if (convertView == null) {
            // attachToRoot is false because the list widget adds the returned row to the parent
            // itself.
            convertView = this.adapterLayoutInflater.inflate(R.layout.item_bluetooth, parent, false);
            tagView = new TagView();
            tagView.bluetooth_item_name = convertView.findViewById(R.id.bluetooth_name_textView);
            tagView.bluetooth_item_mac = convertView.findViewById(R.id.bluetooth_mac_textView);
            convertView.setTag(tagView);
        } else {
            // Recycled row: its holder already points at the two TextViews, so no lookup is
            // needed.
            tagView = (TagView) convertView.getTag();
        }
        // Colour and text are set on every bind, recycled rows included, so a reused row never
        // keeps the previous entry's values.
        tagView.bluetooth_item_name.setTextColor(0xFF0071BC);
        tagView.bluetooth_item_name.setText(data.getBluetooth_item_name());

        tagView.bluetooth_item_mac.setTextColor(0xFF0071BC);
        tagView.bluetooth_item_mac.setText(data.getBluetooth_item_mac());
        return convertView;
    }

    static class TagView {
        TextView bluetooth_item_name;
        TextView bluetooth_item_mac;
    }
}
