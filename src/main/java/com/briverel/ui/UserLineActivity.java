/*
 * Lists a user's trips, named by the "username" extra, and opens a trip's detail screen on tap.
 * onCreate binds the views and starts SearchTask, which picks the car or passenger trip call by
 * the current user's role. onResult keeps only trips in state 0 or 100, drops repeated start/end
 * pairs, and shows the rest through UserLineListAdapter or shows the empty hint. The detail screen
 * is also chosen by the current user's role, and it gets the line id stored in the row's
 * ViewHolder.
 */
package com.briverel.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.UserLineListAdapter;
import com.briverel.ui.widgets.ProgressDialogStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserLineActivity extends BaseActivity {
    private ListView listView;
    private TextView emptyHint;
    private ImageButton backButton;
    private Map<String, Object> params;
    private String username;
    private int role = -1;
    private Button titleButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_line_activity);

        role = getIntent().getIntExtra("role", -1);
        username = getIntent().getStringExtra("username");
        initViews();
        bindListeners();
        startSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    private void startSearch() {
        // With no username extra, no request is made and the list stays as the layout left it.
        if (username != null) {
            new SearchTask().execute(params);
        }
    }

    /**
     * 初始化控件
     */
    public void initViews() {
        listView = (ListView) findViewById(R.id.search_line_listview);
        backButton = (ImageButton) findViewById(R.id.common_header_btn_back);
        emptyHint = (TextView) findViewById(R.id.tv_empty_hint);
        titleButton = (Button) findViewById(R.id.btn_title);
    }

    /**
     * 绑定监听
     */
    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view,
                                                                    int position, long id) {
                                                // The row's tag must be a
                                                // UserLineListAdapter.ViewHolder, as set by that
                                                // adapter. Role 1 opens the car-owner detail screen
                                                // and any other role the passenger one.
                                                if (App.getCurrentUser().getRole() == 1) {
                                                    UserLineListAdapter.ViewHolder viewHolder = (UserLineListAdapter.ViewHolder) view
                                                            .getTag();
                                                    Intent intent = new Intent();
                                                    intent.putExtra("id", viewHolder.lineId);
                                                    intent.setClass(UserLineActivity.this,
                                                            CarownerDetailActivity.class);
                                                    startActivity(intent);
                                                } else {
                                                    UserLineListAdapter.ViewHolder viewHolder = (UserLineListAdapter.ViewHolder) view
                                                            .getTag();
                                                    Intent intent = new Intent();
                                                    intent.putExtra("id", viewHolder.lineId);
                                                    intent.setClass(UserLineActivity.this,
                                                            PassengerDetailActivity.class);
                                                    startActivity(intent);
                                                }
                                            }
                                        }

        );
    }

    /**
     * 填充数据
     *
     * @param items
     */
    private void showLines(final List<Map<String, Object>> items) {
        UserLineListAdapter adapter = new UserLineListAdapter(UserLineActivity.this, items);
        listView.setAdapter(adapter);
    }

    /**
     * 线路搜索任务
     */
    class SearchTask extends AsyncTask<Map<String, Object>, Integer, Object> {
        /**
         * Replaced in onPreExecute by a dialog from ProgressDialogStyle.create, which is the one
         * shown and later dismissed.
         */
        ProgressDialogStyle progressDialog = new ProgressDialogStyle(
                UserLineActivity.this);

        @Override
        protected Object doInBackground(Map<String, Object>... params) {
            return search(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((RequestResult) result);
        }

        protected void onPreExecute() {
            progressDialog = ProgressDialogStyle
                    .create(UserLineActivity.this);
            progressDialog.setMessage("正在获取用户行程...");
            progressDialog.show();
        }

        @SuppressWarnings("unchecked")
        protected RequestResult search(
                Map<String, Object>... params) {
            UserLineApi lineApi = new UserLineApi();
            RequestResult req = null;
            // The request follows the current user's role (1 means car trips, anything else
            // passenger trips), not the role extra.
            if(App.getCurrentUser().getRole()==1) {
                req = lineApi.getMyCarLine(username);
            }else{
                req = lineApi.getMyPassengerLine(username);
            }
            return req;
        }

        protected void onResult(RequestResult result) {
            try {
                List<Map<String, Object>> items;
                if (result.isCorrect()) {
                    // The two calls answer under different keys; anything without "myCarLine" is
                    // read as "myLineList".
                    if(result.containsKey("myCarLine")){
                        items = (List<Map<String, Object>>) result
                                .getObj("myCarLine");
                    }else{
                        items = (List<Map<String, Object>>) result
                                .getObj("myLineList");
                    }
                    List<String> searchKeys = new ArrayList<String>();
                    List<Map<String, Object>> filterItems = new ArrayList<Map<String, Object>>();
                    Map<String, Object> value;
                    // Only lineState 0 or 100 is kept, and only the first trip for each key. The
                    // key puts the start's length before start and end, so each pair is distinct.
                    for (int i = 0; i < items.size(); i++) {
                        value = items.get(i);
                        // lineState may come as any type; its text must parse as an int, or the
                        // catch below runs.
                        int state = Integer.parseInt(value.get("lineState").toString());
                        String startKey = value.get("startKey").toString();
                        String endKey = value.get("endKey").toString();
                        String key = startKey.length() + ":" + startKey + endKey;
                        if ((state == 0 || state == 100) && !searchKeys.contains(key)) { // 去掉重复的行程
                            filterItems.add(value);
                            searchKeys.add(key);
                        }
                    }
                    // If every trip was filtered out, the list is hidden and the empty hint shown,
                    // the same as a failed request.
                    if (filterItems.size() > 0) {
                        showLines(filterItems);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyHint.setVisibility(View.VISIBLE);

                    }
                } else {
                    listView.setVisibility(View.GONE);
                    emptyHint.setVisibility(View.VISIBLE);
                }
                progressDialog.dismiss();
            } catch (Exception e) {
                progressDialog.dismiss();
                Toast.makeText(UserLineActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
