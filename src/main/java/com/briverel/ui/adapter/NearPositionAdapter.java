/*
 * Lists points of interest from Baidu map SDK search results, one row per MKPoiInfo, with its name
 * above its address. The adapter only reads the list it was given, so a caller that changes that
 * list must call notifyDataSetChanged itself.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.MKPoiInfo;
import com.briverel.R;

import java.util.List;

public class NearPositionAdapter extends BaseAdapter {
    private Context context;
    private List<MKPoiInfo> positions;
    private LayoutInflater inflater;

    public NearPositionAdapter(Context context, List<MKPoiInfo> positions) {
        this.positions = positions;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.positions.size();
    }

    @Override
    public Object getItem(int position) {
        return this.positions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = this.inflater.inflate(R.layout.near_position_list_item, null);
        }

        // A recycled row already carries its holder in the tag, so findViewById runs only for
        // freshly inflated rows.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.position_item);
            holder.address = (TextView) view.findViewById(R.id.position_detail_item);
            view.setTag(holder);
        }
        // Name and address are set on every bind, so a recycled row never shows the previous
        // point's text.
        MKPoiInfo position_ = this.positions.get(position);
        holder.name.setText(position_.name);
        holder.address.setText(position_.address);
        return view;
    }

    /**
     * Two cached TextViews, one per field shown.
     */
    class ViewHolder {
        public TextView name = null;
        public TextView address = null;
    }
}
