/*
 * Binds a list of Prize objects to rows showing the prize content, the first ten characters of its
 * add time, and a gift icon chosen by prize type, reusing recycled views through a ViewHolder tag.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.api.model.Prize;

import java.util.List;

public class LurkyDrawRecordAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<Prize> prizes;

    public LurkyDrawRecordAdapter(Context context, List<Prize> banners) {
        super();
        prizes = banners;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Starts at 0, so a null prize list is caught and reported as an empty list instead of
        // failing.
        int length = 0;
        try {
            length = prizes.size();
        } catch (Exception e) {
        }
        return length;
    }

    @Override
    public Object getItem(int position) {
        // Not guarded like getCount, so a null list throws here.
        return prizes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.center_lucky_draw_record_list_item, null);
        }
        // A newly inflated view has no tag, so the holder is created and attached only once per
        // view.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.contentView = (TextView) view.findViewById(R.id.prize_content);
            viewHolder.timeView = (TextView) view.findViewById(R.id.prize_time);
            viewHolder.iconView = (ImageView) view.findViewById(R.id.icon_view);
            view.setTag(viewHolder);
        }
        Prize myPrize = prizes.get(position);
        viewHolder.contentView.setText(myPrize.getContent());

        String addTime = myPrize.getAddTime();

        // Keeps only the first ten characters, so "abcdefghijkl" is shown as "abcdefghij"; a
        // shorter time throws StringIndexOutOfBoundsException.
        viewHolder.timeView.setText("中奖时间：" + addTime.substring(0, 10));
        //按奖品类型设置图标
        if (myPrize.getType() == 1) {
            viewHolder.iconView.setImageResource(R.drawable.gift_green);
        } else if (myPrize.getType() == 2) {
            viewHolder.iconView.setImageResource(R.drawable.gift_brown);
        } else {
            // Any type other than 1 or 2 gets the default gift icon.
            viewHolder.iconView.setImageResource(R.drawable.gift);
        }
        return view;
    }

    /**
     * Holds the row's three child views so rebinding a recycled row skips findViewById.
     */
    class ViewHolder {
        public TextView contentView = null,timeView = null;
        public ImageView iconView = null;
    }
}
