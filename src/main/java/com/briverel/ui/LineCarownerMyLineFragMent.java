/*
 * Shows the current user's own car-owner lines in a pull-to-refresh list and lets the user open a
 * line or delete it after a confirm dialog. onCreateView takes the list from the inflated layout,
 * and bindListeners attaches the click, long-press and refresh handlers. A load from onResume,
 * from a pull or after a successful update goes through loadCarList, which runs a GetCarList task:
 * it calls UserLineApi off the UI thread and then installs a new adapter. A confirmed long press
 * runs UpdateState, which sends the line id with a fixed state value and reloads through
 * loadCarList when the server reports success.
 */
package com.briverel.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.briverel.App;
import com.briverel.R;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.UserLineApi;
import com.briverel.ui.adapter.LineCarownerMyLineAdapter;
import com.briverel.ui.widgets.MsgDialog;
import com.briverel.ui.widgets.ProgressDialogStyle;
import com.briverel.widgets.pullrefresh.PullToRefreshBase;
import com.briverel.widgets.pullrefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineCarownerMyLineFragMent extends Fragment {


    private ListView listView;

    private PullToRefreshListView pullRefreshListView;

    private RelativeLayout listviewLayout;

    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle paramBundle) {

        // This instance is replaced two lines below by the one from the inflated layout, and only
        // the layout's instance gets the listeners and adapters.
        pullRefreshListView = new PullToRefreshListView(getActivity());
        View view = inflater.inflate(R.layout.line_carowner_myline_activity, container, false);
        this.listviewLayout = (RelativeLayout) view.findViewById(R.id.listview_layout);

        pullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.line_myline_listview);
        // With pull-up loading and scroll loading both off, the list is only refreshed as a whole,
        // by pulling down or by a reload; there is no paging.
        pullRefreshListView.setPullLoadEnabled(false);
        pullRefreshListView.setScrollLoadEnabled(false);

        // The inner ListView holds the adapter and the item listeners, while the refresh listener
        // goes on the wrapping widget.
        listView = pullRefreshListView.getRefreshableView();
        listView.setFadingEdgeLength(0);
        listView.setDivider(getResources().getDrawable(R.drawable.listview_divider_bg));
        // ListView takes the divider height in pixels; a cache color hint of 0 is fully
        // transparent, so the background shows while scrolling.
        listView.setDividerHeight(12);
        listView.setSelector(R.drawable.transparent);
        listView.setCacheColorHint(0);

        bindListeners();
        return view;
    }

    /**
     * Each call starts a new task and nothing merges them, so a pull during a running load sends a
     * second request, and the task that finishes last sets the adapter.
     */
    public void loadCarList() {
        new GetCarList().execute(new String[0]);
    }


    public void bindListeners() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {

                // The row tag must be LineCarownerMyLineAdapter's ViewHolder, or this cast fails.
                // Its lineId becomes the "id" extra, and is_self is sent as true.
                final LineCarownerMyLineAdapter.ViewHolder holder = (LineCarownerMyLineAdapter.ViewHolder) view.getTag();
                Intent intent = new Intent(getActivity(), CarownerDetailActivity.class);
                intent.putExtra("id", holder.lineId);
                intent.putExtra("is_self", true);
                getActivity().startActivity(intent);
            }
        });

        // 长按监听事件
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           final int position, long arg3) {
                // Adapter items are Maps. The "id" entry is turned into an int through toString
                // and parseInt, so any stored type whose text is an integer works, and a
                // non-numeric id throws NumberFormatException.
                final Map itemAtPosition = (Map) arg0.getItemAtPosition(position);
                MsgDialog.showConfirmDialog(getActivity(), "操作确认", "您将删除此线路",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The arguments are positional, in the order updateCarLine reads
                                // them: line id, state value 4, row position, and a null extra
                                // map.
                                new UpdateState().execute(Integer.parseInt(itemAtPosition.get("id").toString()), 4, position, null);
                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Returning true consumes the long press so no item click follows.
                return true;
            }
        });

        // Pull-down and pull-up both reload the full list the same way.
        pullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        loadCarList();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        loadCarList();
                    }

                });
        // Both calls go to the pull-to-refresh widget: the first stamps its last-update label and
        // the second starts a refresh from code once the listeners are attached.
        PullToRefreshListView.setLastUpdateTime(pullRefreshListView);
        pullRefreshListView.doPullRefreshing(true, 800);
    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public void onPause() {
        super.onPause();
    }


    public void onResume() {
        // Reloading on every resume brings in changes made while another screen was in front; the
        // load starts before super.onResume.
        loadCarList();
        super.onResume();
    }

    /**
     * Raw AsyncTask whose params are ignored and whose result is a RequestResult. The dialog is
     * created when the task is built on the UI thread; onPreExecute only sets its message and
     * never shows it, and showCarLines dismisses it.
     */
    class GetCarList extends AsyncTask {

        ProgressDialogStyle progressDialog = ProgressDialogStyle
                .create(getActivity());

        @Override
        protected Object doInBackground(Object... params) {
            // execute(new String[0]) passes that String array itself as params, so this cast
            // succeeds.
            return requestCarLines((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showCarLines((RequestResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("正在获取...");
        }

        protected RequestResult requestCarLines(String... params) {
            UserLineApi api = new UserLineApi();
            // This is a blocking server call on the background thread, and the current user's
            // username is its only input.
            RequestResult result = api.getMyCarLine(App.getCurrentUser().getUsername());
            return result;
        }

        /**
         * Runs on the UI thread. Both branches install a new adapter and end the refresh state; on
         * failure the list is emptied instead of keeping old rows.
         */
        protected void showCarLines(RequestResult result) {
            super.onPostExecute(result);
            try {
                // A null result throws here. The catch only prints it, so the refresh completion
                // and the dismiss are both skipped.
                if (result.isCorrect()) {
                    // The lines come from the reply's "myCarLine" key, and the adapter receives
                    // that list object directly.
                    List list = (List) result.getObj("myCarLine");
                    LineCarownerMyLineAdapter adapter = new LineCarownerMyLineAdapter(getActivity(),
                            list);
                    adapter.setFragment(LineCarownerMyLineFragMent.this);
                    listView.setAdapter(adapter);

                    adapter.notifyDataSetChanged();
                    // After the adapter swap, the parent is asked to lay out again.
                    listView.getParent().requestLayout();
                    pullRefreshListView.onPullDownRefreshComplete();
                    pullRefreshListView.onPullUpRefreshComplete();
                    // The whole list arrives in one reply, so the widget is told there is nothing
                    // more to load.
                    pullRefreshListView.setHasMoreData(false);
                    PullToRefreshListView.setLastUpdateTime(pullRefreshListView);

                } else {
                    List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                    LineCarownerMyLineAdapter adapter = new LineCarownerMyLineAdapter(getActivity(),
                            list);
                    adapter.setFragment(LineCarownerMyLineFragMent.this);
                    listView.setAdapter(adapter);

                    adapter.notifyDataSetChanged();
                    listView.getParent().requestLayout();
                    pullRefreshListView.onPullDownRefreshComplete();
                    pullRefreshListView.onPullUpRefreshComplete();
                    pullRefreshListView.setHasMoreData(false);
                    PullToRefreshListView.setLastUpdateTime(pullRefreshListView);
                }
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends one state change for a line. Params by index: 0 line id, 1 state, 2 position, 3 extra
     * map or null; indexes 0 to 2 must be Integers for the casts below.
     */
    class UpdateState extends AsyncTask {
        /**
         * 进度条
         */
        ProgressDialogStyle progressDialog = ProgressDialogStyle
                .create(getActivity());
        private int state;
        private int position;

        @Override
        protected Object doInBackground(Object... params) {
            return updateCarLine((Object[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleUpdateResult((RequestResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("正在操作...");
            progressDialog.show();
        }

        protected RequestResult updateCarLine(Object... params) {
            position = (Integer) params[2];
            state = (Integer) params[1];
            UserLineApi api = new UserLineApi();
            Map submap = (Map) params[3];

            // The username, line id, state and extra map go to updateCarline; position is only
            // kept in a field.
            RequestResult result = api.updateCarline(App.getCurrentUser().getUsername(), (Integer) params[0], (Integer) params[1], submap);
            return result;
        }

        protected void handleUpdateResult(RequestResult result) {
            super.onPostExecute(result);
            try {
                // On success the whole list is reloaded through a new GetCarList instead of the
                // row being removed locally; on failure the server's message is shown.
                if (result.isCorrect()) {
                    loadCarList();
                } else {
                    Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
                }
                // This dismiss is inside the try, so an exception above, including one from a null
                // result, skips it.
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
