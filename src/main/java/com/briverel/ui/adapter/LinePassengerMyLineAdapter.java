/*
 * Binds the user's own lines, one map per line, to rows showing the name, the endpoints, and
 * either a start date or formatted week days plus the start time. The toggle button flips
 * lineState between 0 and 1. Closing a line asks for confirmation first; activating a line whose
 * weekPeriod is "0" first asks for a date and time through OperateDialog. Both paths then run
 * UpdateState with the line id, the new state, the position and the time map. On success
 * UpdateState writes the new state into the row's map and redraws. The button stored in
 * deleteButton searches for matching car lines on a plain thread and opens SearchLineActivity.
 */
package com.briverel.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.GroundPublisherActivity;
import com.briverel.ui.LinePassengerMyLineActivity;
import com.briverel.ui.LinePassengerMyLineFragMent;
import com.briverel.ui.SearchLineActivity;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.OperateDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的线路适配器。
 */
public class LinePassengerMyLineAdapter extends BaseAdapter
{
    /**
     * Used for dialogs, toasts and starting activities, and cast to Activity when the search
     * fails, so it must be an Activity instance there.
     */
    Context context;

    /**
     * Obtained from the context's system service once in the constructor and reused for every row.
     */
    private LayoutInflater inflater;
    //保存了我的线路列表
    private List<HashMap<String, Object>> items;
    //我的线路列表对应的Activity
    private LinePassengerMyLineActivity activity;
    private LinePassengerMyLineFragMent fragment;

    /**
     * The list passed as banners is kept by reference, and UpdateState later writes into its maps.
     */
    public LinePassengerMyLineAdapter(Context context, List<HashMap<String, Object>> banners)
    {
        super();
        items = banners;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * @param position    数据项在数据集中的位置
     * @param convertView 数据项View
     * @param parent      当前组件的父组件（数据项所在的列表）
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        //数据项视图
        View view = convertView;

        //当视图为空时，从设计文件中获取生成视图
        if (view == null)
        {
            // Inflated with a null parent, so the new row is not attached to the list by this
            // call.
            view = inflater.inflate(R.layout.line_carowner_myline_item, null);
        }

        //缓存视图
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // Only views without a cached holder look up their child views, so recycled rows skip
        // findViewById.
        if (viewHolder == null)
        {
            //缓存视图及视图控制元素
            viewHolder = new ViewHolder();
            viewHolder.lineNameView = (TextView) view.findViewById(R.id.line_carowner_myline_item_linename);
            viewHolder.stationView = (TextView) view.findViewById(R.id.line_carowner_myline_item_station);
            viewHolder.dateView = (TextView) view.findViewById(R.id.line_carowner_myline_item_date);

            viewHolder.checkboxButton = (Button) view.findViewById(R.id.line_carowner_myline_item_checkbox);
            viewHolder.deleteButton = (Button) view.findViewById(R.id.line_carowner_myline_item_delete);
            view.setTag(viewHolder);
        }

        //线路ID
        viewHolder.lineId = Integer.parseInt(items.get(position).get("id").toString());
        //获取线路名称、重复周期
        final String lineName = items.get(position).get("lineName").toString();
        // Every key read here must be present with a non-null value, or toString throws
        // NullPointerException.
        final String weekPeriod = items.get(position).get("weekPeriod").toString();
        //起点、终点
        final String startKey = items.get(position).get("startKey").toString();
        // startTime loses its last three characters in both branches below, so a value such as
        // "08:30:00" is shown as "08:30".
        final String endKey = items.get(position).get("endKey").toString();
        //线路开车时间
        final String startTime = items.get(position).get("startTime").toString();
        //若为非重复线路
        if (weekPeriod.equals("0"))
        {
            //获取出发日期
            String startDate = items.get(position).get("startDate").toString();
            //设置出发日期及时间
            viewHolder.dateView.setText(startDate + "  " + startTime.substring(0, startTime.length() - 3));
        }
        else
        {
            //格式重复时间
            String formatWeekPeriod = GroundPublisherActivity.formatWeekDays(Integer.parseInt(weekPeriod));
            //设置重复周期及时间
            viewHolder.dateView.setText(formatWeekPeriod + "  " + startTime.substring(0, startTime.length() - 3));
        }

        //设置线路名称
        viewHolder.lineNameView.setText("线路名称：" + lineName);
        //设置起点终点
        viewHolder.stationView.setText(startKey + "--" + endKey);
        // The state to send to the server: 1 when the line is currently 0, and 0 for any other
        // current value.
        int nextState;
        //获取当前状态
        final int lineState = Integer.parseInt(items.get(position).get("lineState").toString());
        //获取线路ID
        final int lineId = Integer.parseInt(items.get(position).get("id").toString());
        //若线路为激活状态
        if (lineState == 0)
        {
            //按钮显示为关闭
            viewHolder.checkboxButton.setText("关闭");
            //下一个状态为关闭
            nextState = 1;
        }
        else
        {
            //若线路本身为关闭状态，则置下一个状态为激活
            viewHolder.checkboxButton.setText("激活");
            // Any lineState other than 0, not only 1, shows the activate label and targets state
            // 0.
            nextState = 0;
        }
        // nextState is assigned in two branches and so cannot be captured by the anonymous
        // listener; this final copy can.
        final int fNextState = nextState;
        //绑定激活/关闭按钮的点击事件
        viewHolder.checkboxButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //对线路是否关闭进行判断
                if (lineState != 0)
                {
                    //非重复线路需选择日期时间
                    if (weekPeriod.equals("0"))
                    {
                        // Only the activation of a line whose weekPeriod is "0" needs a new date
                        // and time, which OperateDialog collects.
                        OperateDialog.showDialog(context, "选择日期时间", "", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                OperateDialog dataDialog = (OperateDialog) dialog;
                                Map<String, Object> timeMap = dataDialog.getValues();
                                // The argument order lineId, new state, position, time map must
                                // match the indices 0 to 3 read in updatePassengerLine.
                                new UpdateState().execute(lineId, fNextState, position, timeMap);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                    }
                    else
                    {
                        // A line with a repeating weekPeriod is activated without a time map, so
                        // null is passed as the fourth argument.
                        new UpdateState().execute(lineId, fNextState, position, null);
                    }
                }
                else
                {
                    // Closing an active line asks for confirmation first and sends a null time
                    // map.
                    MsgDialog.showConfirmDialog(context, "操作确认", "您的操作将关闭此线路", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            new UpdateState().execute(lineId, fNextState, position, null);
                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Created on the UI thread and shown after the thread starts, so the dialog covers
                // the search while it runs.
                final ProgressDialogStyle progressDialog = ProgressDialogStyle.create(context);
                progressDialog.setMessage("正在搜索匹配线路...");
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The search by this line's id runs on the new thread so the network call
                        // stays off the UI thread.
                        final RequestResult rs = new UserLineApi().searchCarLineByPsgLine(lineId);
                        if (rs.isCorrect())
                        {
                            List<HashMap<String, Object>> searchListMap = (List<HashMap<String, Object>>) rs
                                    .getObj("carLines");
                            // The matching lines are handed on through App's global map under
                            // "searchListMap" rather than as an Intent extra.
                            App.getGlobalMap().put("searchListMap", searchListMap);
                            Intent intent = new Intent();
                            intent.setClass(context, SearchLineActivity.class);
                            context.startActivity(intent);
                        }
                        else
                        {
                            ((Activity) context).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast.makeText(context, rs.getMsg(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        progressDialog.dismiss();
                    }
                }).start();

                progressDialog.show();
            }
        });
        return view;
    }

    public LinePassengerMyLineActivity getActivity()
    {
        return activity;
    }

    public void setActivity(LinePassengerMyLineActivity activity)
    {
        this.activity = activity;
    }

    public void setFragment(LinePassengerMyLineFragMent fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Expects params in the order line id, new state, position, time map; the last may be null.
     */
    class UpdateState extends AsyncTask<Object, Void, RequestResult>
    {
        ProgressDialogStyle progressDialog = ProgressDialogStyle.create(context);

        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
         * the values are in place when the result is handled.
         */
        private int position;

        /**
         * Holds the requested new state, params[1], not the state the line had before the click.
         */
        private int lineState;

        @Override
        protected RequestResult doInBackground(Object... params)
        {
            return updatePassengerLine(params);
        }

        @Override
        protected void onPostExecute(RequestResult rs)
        {
            handleUpdateResult(rs);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setMessage("正在操作...");
            progressDialog.show();
        }

        /**
         * 更新线路状态
         */
        protected RequestResult updatePassengerLine(Object... params)
        {
            RequestResult requestResult = null;
            position = (Integer) params[2];
            // For example, clicking close on a row whose lineState is 0 stores 1 here.
            lineState = (Integer) params[1];
            UserLineApi userLineApi = new UserLineApi();
            // Unchecked cast; null is passed through to the server call as is.
            Map<String, Object> timeMap = (Map<String, Object>) params[3];
            requestResult = userLineApi
                    .updatePassengerline(App.getCurrentUser().getUsername(), (Integer) params[0], (Integer) params[1], timeMap);
            return requestResult;
        }

        /**
         * 更新线路状态的结果处理，若更新则更新其列表
         */
        protected void handleUpdateResult(RequestResult rs)
        {
            super.onPostExecute(rs);
            if (rs.isCorrect())
            {
                // When an activity or fragment was set, its list is reloaded as well.
                if (LinePassengerMyLineAdapter.this.activity != null)
                {
                    LinePassengerMyLineAdapter.this.activity.loadCarList();
                    LinePassengerMyLineAdapter.this.notifyDataSetChanged();
                }
                if (fragment != null)
                {
                    fragment.loadPassengerLines();
                }
                Toast.makeText(context, rs.getMsg(), Toast.LENGTH_SHORT).show();
                // Writes the new state into the row's own map, so the redraw flips the button
                // label without waiting for a reload; for example, a row moved from 0 to 1 then
                // shows the activate label.
                items.get(position).put("lineState", lineState);
                notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(context, rs.getMsg(), Toast.LENGTH_SHORT).show();
            }
            // The dialog is dismissed whether or not the update succeeded.
            progressDialog.dismiss();
        }
    }

    /**
     * Caches the row's child views so getView can rebind a recycled row without looking them up
     * again.
     */
    public class ViewHolder
    {
        //标识符？这边并没有使用该变量
        public int flag = 0;
        //线路名称、起终点及日期
        public TextView lineNameView = null, stationView = null, dateView = null;
        //激活按钮，删除按钮
        public Button checkboxButton = null, deleteButton = null;
        //线路ID
        public int lineId;
    }
}
