/*
 * Shows the current user's order history in a pull-to-refresh list. GetCarList calls
 * UserLineApi.getAllOrder with the username and role off the main thread. It then swaps in a new
 * LinePassengerApplyLogAdapter, or an empty one plus a hint when the request fails. The list
 * reloads on every onResume and on either pull gesture. Tapping a row opens OrderDetailActivity
 * with that row's order and line ids.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.LinePassengerApplyLogAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LinePassengerRecordActivity extends BaseActivity {

    private RelativeLayout listLayout;
    private PullToRefreshListView pullRefreshListView;
    private ListView listView;
    private TextView hintText;
    private LinearLayout hintLayout;
    private Button publishButton;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.line_carowner_record_activity);
        // initViews must run first, because bindListeners uses the views it assigns.
        initViews();
        bindListeners();
    }

    private void initViews() {
        pullRefreshListView = new PullToRefreshListView(this);
        listLayout = (RelativeLayout) findViewById(R.id.listview_layout);

        hintText = (TextView) findViewById(R.id.txt_hint);
        hintLayout = (LinearLayout) findViewById(R.id.layout_hint);
        publishButton = (Button) findViewById(R.id.btn_publish_line);
        pullRefreshListView = (PullToRefreshListView) findViewById(R.id.line_record_listview);
        // Pull-up and scroll loading are off; each load returns the whole history, and showRecords
        // sets hasMoreData to false.
        pullRefreshListView.setPullLoadEnabled(false);
        pullRefreshListView.setScrollLoadEnabled(false);
        // Adapters and listeners go on this inner ListView, not on the wrapper.
        listView = pullRefreshListView.getRefreshableView();
        listView.setFadingEdgeLength(0);
        listView.setDivider(getResources().getDrawable(R.drawable.listview_divider_bg));
        listView.setDividerHeight(12);
        listView.setSelector(R.drawable.transparent);
        listView.setCacheColorHint(0);
        ((Button) findViewById(R.id.common_header_tv_title)).setText("历史行程记录");
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs right after onCreate on first start and again whenever the activity returns to the
        // foreground, for example after OrderDetailActivity closes, so each visit starts a new
        // fetch.
        loadRecords();
    }

    public  void loadRecords(){
        // A new task is needed on every call because an AsyncTask runs only once.
        new GetCarList().execute(new String[0]);
    }

    public  void bindListeners()
    {
        publishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LinePassengerRecordActivity.this, GroundPublisherActivity.class));
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter must tag each row view with its ViewHolder; both of the holder's ids
                // are forwarded to the order detail screen.
                LinePassengerApplyLogAdapter.ViewHolder viewHolder = (LinePassengerApplyLogAdapter.ViewHolder) view.getTag();
                //跳转到订单详情页
                Intent intent = new Intent(LinePassengerRecordActivity.this,OrderDetailActivity.class);
                intent.putExtra("order_id",viewHolder.orderId);
                intent.putExtra("line_id",viewHolder.lineId);
                startActivity(intent);

            }
        });

        // Both gestures reload the full history.
        pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadRecords();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadRecords();
            }
        });
        PullToRefreshListView.setLastUpdateTime(pullRefreshListView);
        pullRefreshListView.doPullRefreshing(true, 800L);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * Follows the same flow as the line loader in the other screen, but fetches orders and
     * attaches a different adapter.
     */
    class GetCarList extends AsyncTask{
        ProgressDialogStyle progressDialog = ProgressDialogStyle.create(LinePassengerRecordActivity.this);
        @Override
        protected Object doInBackground(Object... obj) {
            // The String[] from loadRecords arrives as the varargs array itself, so this cast
            // succeeds.
            return requestRecords((String[])obj);
        }

        @Override
        protected void onPostExecute(Object object) {
            showRecords((RequestResult)object);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("正在获取...");
        }

        /**
         * 请求数据
         */
        protected RequestResult requestRecords(String... args){
            //请求接口
            UserLineApi userLineApi = new UserLineApi();
            String username = App.getCurrentUser().getUsername();
            // Unlike the line list, the order request also sends the user's role.
            RequestResult requestResult = userLineApi.getAllOrder(username,App.getCurrentUser().getRole());
            return requestResult;
        }

        /**
         * 展示数据
         */
        protected void showRecords(RequestResult requestResult){
            super.onPostExecute(requestResult);
            // Any exception, such as one from a null result, is only printed, and the remaining
            // steps are skipped.
            try {
                if (requestResult.isCorrect()) {
                    // Rows come from the "list" key and go into a fresh adapter on every load.
                    List list = (List)requestResult.getObj("list");
                    LinePassengerApplyLogAdapter adapter = new LinePassengerApplyLogAdapter(LinePassengerRecordActivity.this, list);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    pullRefreshListView.onPullDownRefreshComplete();
                    pullRefreshListView.onPullUpRefreshComplete();
                    pullRefreshListView.setHasMoreData(false);
                    PullToRefreshListView.setLastUpdateTime(pullRefreshListView);
                    hintLayout.setVisibility(View.GONE);
                } else {
                    // An empty adapter clears rows from any earlier successful load before the
                    // hint is shown.
                    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                    LinePassengerApplyLogAdapter adapter = new LinePassengerApplyLogAdapter(LinePassengerRecordActivity.this, list);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    pullRefreshListView.onPullDownRefreshComplete();
                    pullRefreshListView.onPullUpRefreshComplete();
                    pullRefreshListView.setHasMoreData(false);
                    PullToRefreshListView.setLastUpdateTime(pullRefreshListView);
                    //无数据时显示提示
                    hintLayout.setVisibility(View.VISIBLE);
                    // Code 4000 shows the server's message; any other failure shows the fixed
                    // prompt.
                    if (requestResult.getCode() == 4000) {
                        hintText.setText(requestResult.getMsg());
                    } else {
                        hintText.setText("亲，您当前还没有拼到车哦，快发布一条线路，让别人约你吧。");
                    }
                }
                // This is reached in both branches, but not after an exception.
                progressDialog.dismiss();
            }  catch (Exception e){
                e.printStackTrace();
            }
        }

    }

}
