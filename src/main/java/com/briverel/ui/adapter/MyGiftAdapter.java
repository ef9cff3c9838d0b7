/*
 * Lists gift events, showing each one's title, its formatted end date and a logo decoded from the
 * raw image bytes held on the event. Rows are recycled, and their child views are cached in a
 * ViewHolder stored as the view tag.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.GiftEvent;
import com.briverel.utils.CommonUtils;

import java.util.List;

public class MyGiftAdapter extends BaseAdapter {
    private List<GiftEvent> gifts;
    private LayoutInflater inflater;
    private Context context;

    public MyGiftAdapter(Context context, List<GiftEvent> items) {
        this.gifts = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.gifts.size();
    }

    @Override
    public Object getItem(int position) {
        return gifts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = this.inflater.inflate(R.layout.my_gift_list_item, null);
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.item_title);
            holder.logo = (ImageView) view.findViewById(R.id.item_logo);
            holder.endTime = (TextView) view.findViewById(R.id.item_time);
            view.setTag(holder);
        }

        // All three views are rebound on every call, so a recycled row always shows the gift at
        // this position.
        GiftEvent gift = gifts.get(position);
        holder.title.setText(gift.getTitle());
        holder.endTime.setText("活动截止时间：" + CommonUtils.formatDate(gift.getEndDate()));
        // The bitmap is decoded from the byte array on every bind, on the calling thread. A null
        // logo throws NullPointerException. Bytes that BitmapFactory cannot decode give a null
        // bitmap, which clears the image.
        holder.logo.setImageBitmap(BitmapFactory
                .decodeByteArray(gift.getLogo(), 0,
                        gift.getLogo().length));
        return view;
    }

    /**
     * Holds the title, logo and end-time views found once per row.
     */
    class ViewHolder {
        public TextView title = null;
        public ImageView logo = null;
        public TextView endTime = null;
    }
}
