/*
 * Shows the current user's own passenger lines in a pull-to-refresh list and lets the user open or
 * delete one. GetCarList fetches the lines from UserLineApi off the main thread. It then swaps in
 * a new adapter, or an empty one plus a hint when the request fails. A tap opens
 * PassengerDetailActivity for that row's line. A long press asks for confirmation and runs
 * UpdateState with status 4, and a successful update calls loadCarList so the list is rebuilt from
 * the server.
 */
package com.briverel.ui;

import android.content.DialogInterface;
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
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.LinePassengerMyLineAdapter;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View references are kept in fields because bindListeners and the inner tasks use them after
 * onCreate has returned.
 */
public class LinePassengerMyLineActivity extends BaseActivity {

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
        setContentView(R.layout.line_carowner_myline_activity);
        // initViews must run before bindListeners, which uses publishButton, listView and
        // pullRefreshListView as assigned here.
        initViews();
        bindListeners();
    }

    private void initViews() {
        pullRefreshListView = new PullToRefreshListView(this);
        listLayout = (RelativeLayout) findViewById(R.id.listview_layout);

        hintText = (TextView) findViewById(R.id.txt_hint);
        hintLayout = (LinearLayout) findViewById(R.id.layout_hint);
        publishButton = (Button) findViewById(R.id.btn_publish_line);
        pullRefreshListView = (PullToRefreshListView) findViewById(R.id.line_myline_listview);
        // Loading more on pull-up or scroll is turned off, and showLines also sets hasMoreData to
        // false, since every load fetches the whole list in one request.
        pullRefreshListView.setPullLoadEnabled(false);
        pullRefreshListView.setScrollLoadEnabled(false);
        // Adapters and item listeners are attached to this inner ListView, not to the
        // pull-to-refresh wrapper.
        listView = pullRefreshListView.getRefreshableView();
        listView.setDivider(getResources().getDrawable(R.drawable.listview_divider_bg));
        listView.setDividerHeight(12);
        listView.setFadingEdgeLength(0);
        listView.setSelector(R.drawable.transparent);
        listView.setCacheColorHint(0);
        // The first fetch starts while setup is still running, but its result is applied on the
        // main thread only after onCreate returns, so the listeners are bound by then.
        loadCarList();
        ((Button) findViewById(R.id.common_header_tv_title)).setText("我的线路管理");
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * A new task is created on every call because an AsyncTask instance can be executed only once.
     */
    public void loadCarList(){
        new GetCarList().execute(new String[0]);
    }

    public  void bindListeners()
    {
        publishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LinePassengerMyLineActivity.this, GroundPublisherActivity.class));
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This relies on the adapter tagging each row view with its ViewHolder; the
                // holder's lineId is passed to the detail screen under the "id" extra.
                LinePassengerMyLineAdapter.ViewHolder viewHolder = (LinePassengerMyLineAdapter.ViewHolder) view.getTag();
                //跳转到我要拼车的详情页
                Intent intent = new Intent(LinePassengerMyLineActivity.this,PassengerDetailActivity.class);
                intent.putExtra("id",viewHolder.lineId);
                intent.putExtra("is_self",true);
                startActivity(intent);

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The row item must be a Map with an "id" entry; it is final so the dialog
                // listener can read it after this method returns.
                final Map listMap = (Map) parent.getItemAtPosition(position);

                MsgDialog.showConfirmDialog(LinePassengerMyLineActivity.this,"操作确认","您将删除此线路",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Map info = null;
                        // Arguments are positional and requestUpdate reads them back as args[0]
                        // line id, args[1] status, args[2] list position and args[3] extra info,
                        // which is null here. For example, an id value of "17" is parsed and boxed
                        // to Integer 17, which requestUpdate casts back with (Integer).
                        new UpdateState().execute(Integer.parseInt((listMap.get("id")).toString()), 4, position, info);
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Returning true reports the long press as consumed.
                return true;
            }
        });
        // Both gestures reload the full list the same way.
        pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadCarList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadCarList();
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
     * Uses the raw AsyncTask type, so arguments and results travel as Object and are cast at each
     * step. doInBackground runs off the main thread; the pre- and post-execute hooks run on it.
     */
    class GetCarList extends AsyncTask{
        /**
         * Each task creates its own dialog, and showLines dismisses it once the result is handled.
         */
        ProgressDialogStyle progressDialog = ProgressDialogStyle.create(LinePassengerMyLineActivity.this);
        @Override
        protected Object doInBackground(Object... obj) {
            // The cast succeeds because loadCarList passes a String[], which Java hands over as
            // the varargs array itself without wrapping it.
            return requestLines((String[])obj);
        }

        @Override
        protected void onPostExecute(Object object) {
            showLines((RequestResult)object);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("正在获取...");
        }

        /**
         * 请求数据
         */
        protected RequestResult requestLines(String... args){
            //请求接口
            UserLineApi userLineApi = new UserLineApi();
            String username = App.getCurrentUser().getUsername();
            // The server request is identified only by the current user's username.
            RequestResult requestResult = userLineApi.getMyPassengerLine(username);
            return requestResult;
        }

        /**
         * 展示数据
         */
        protected void showLines(RequestResult requestResult){
            // Calls the base AsyncTask hook, which does nothing of its own.
            super.onPostExecute(requestResult);
            // Any exception here, for instance from a null requestResult, is only printed, and the
            // steps after it are skipped.
            try {
                if (requestResult.isCorrect()) {
                    // The rows come from the "myLineList" key, and a fresh adapter replaces the
                    // old one on every load.
                    List list = (List)requestResult.getObj("myLineList");
                    LinePassengerMyLineAdapter adapter = new LinePassengerMyLineAdapter(LinePassengerMyLineActivity.this, list);
                    adapter.setActivity(LinePassengerMyLineActivity.this);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // Both refresh-complete calls are made in each branch, whichever gesture
                    // started the load.
                    pullRefreshListView.onPullDownRefreshComplete();
                    pullRefreshListView.onPullUpRefreshComplete();
                    pullRefreshListView.setHasMoreData(false);
                    PullToRefreshListView.setLastUpdateTime(pullRefreshListView);
                    hintLayout.setVisibility(View.GONE);
                } else {
                    // On failure an empty adapter replaces the old one, so rows from an earlier
                    // load are cleared before the hint appears.
                    ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                    LinePassengerMyLineAdapter adapter = new LinePassengerMyLineAdapter(LinePassengerMyLineActivity.this, list);
                    adapter.setActivity(LinePassengerMyLineActivity.this);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    pullRefreshListView.onPullDownRefreshComplete();
                    pullRefreshListView.onPullUpRefreshComplete();
                    pullRefreshListView.setHasMoreData(false);
                    PullToRefreshListView.setLastUpdateTime(pullRefreshListView);
                    //无数据时显示提示
                    hintLayout.setVisibility(View.VISIBLE);
                    // A result code of 4000 shows the server's own message; any other failing code
                    // shows the fixed prompt to publish a line.
                    if (requestResult.getCode() == 4000) {
                        hintText.setText(requestResult.getMsg());
                    } else {
                        hintText.setText("亲，您当前还没有拼到车哦，快发布一条线路，让别人约你吧。");
                    }
                }
                progressDialog.dismiss();
            }  catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends one status change for a line; it is started from the long-press dialog with status 4.
     * Its dialog is shown in onPreExecute and dismissed after the result is handled.
     */
    class UpdateState extends AsyncTask{
        /**
         * Both fields are filled from the execute arguments in requestUpdate: position from
         * args[2] and status from args[1].
         */
        private int position;
        private int status;
        ProgressDialogStyle progressDialog = ProgressDialogStyle.create(LinePassengerMyLineActivity.this);
        @Override
        protected Object doInBackground(Object... obj) {
            return requestUpdate((Object[]) obj);
        }

        @Override
        protected void onPostExecute(Object object) {
            showUpdateResult((RequestResult)object);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("正在操作...");
            progressDialog.show();
        }

        protected RequestResult requestUpdate(Object... args) {
            RequestResult requestResult;
            position = (Integer) args[2];
            status = (Integer) args[1];

            UserLineApi userLineApi = new UserLineApi();
            Map info = null;
            // The fourth argument is optional and stays null when absent.
            if(args[3] != null){
                info = (Map)args[3];
            }
            // args[0] and args[1] must be Integers, as the long-press handler supplies them.
            requestResult = userLineApi.updatePassengerline(App.getCurrentUser().getUsername(),(Integer)args[0], (Integer) args[1], info);
            return requestResult;
        }

        protected void showUpdateResult(RequestResult requestResult){
            super.onPostExecute(requestResult);
            try {
                if (requestResult.isCorrect()) {
                    // The server message is toasted whether or not the change succeeded.
                    Toast.makeText(LinePassengerMyLineActivity.this,requestResult.getMsg(),Toast.LENGTH_SHORT).show();
                    // After a success the whole list is fetched again, rather than removing the
                    // row at position.
                    loadCarList();
                }else{
                    Toast.makeText(LinePassengerMyLineActivity.this,requestResult.getMsg(),Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

    }

}
