/*
 * Shows the current user's own passenger lines in a pull-to-refresh list, with a button to publish
 * a new line and a hint panel for when there is nothing to show. onCreateView inflates the layout,
 * starts the first load through loadPassengerLines and then binds the listeners. Each load runs a
 * GetCarList task that fetches the lines from UserLineApi off the UI thread, installs a new
 * adapter and shows or hides the hint depending on the reply. A confirmed long press runs
 * UpdateState, which sends the line id with a fixed state value, shows the server's message and
 * reloads on success.
 */
package com.briverel.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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

public class LinePassengerMyLineFragMent extends Fragment {


    private ListView listView;

    private PullToRefreshListView pullRefreshListView;

    private Button publishButton;

    /**
     * The hint layout and text are shown only when a load does not return a correct result;
     * otherwise the layout is hidden.
     */
    private RelativeLayout listviewLayout;

    private LinearLayout hintLayout;
    private TextView hintText;

    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
    }

    @SuppressLint("ResourceAsColor")

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle paramBundle) {

        // This instance is replaced by the one found in the inflated layout below, and only that
        // one is used afterwards.
        pullRefreshListView = new PullToRefreshListView(getActivity());
        // The layout must contain the listview, the hint views and the publish button looked up
        // below, or the findViewById casts return null and later calls fail.
        View view = inflater.inflate(R.layout.line_carowner_myline_activity, container, false);
        this.listviewLayout = (RelativeLayout) view.findViewById(R.id.listview_layout);

        hintText = (TextView) view.findViewById(R.id.txt_hint);
        hintLayout = (LinearLayout) view.findViewById(R.id.layout_hint);

        publishButton = (Button) view.findViewById(R.id.btn_publish_line);

        pullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.line_myline_listview);
        // Pull-up and scroll loading are off, so the list only reloads as a whole.
        pullRefreshListView.setPullLoadEnabled(false);
        pullRefreshListView.setScrollLoadEnabled(false);

        listView = pullRefreshListView.getRefreshableView();
        listView.setDivider(getResources().getDrawable(R.drawable.listview_divider_bg));
        listView.setDividerHeight(12);
        listView.setFadingEdgeLength(0);
        listView.setSelector(R.drawable.transparent);
        listView.setCacheColorHint(0);

        // The first load starts here, before the listeners exist. This class has no onResume
        // override, so coming back from another screen does not reload the list on its own.
        loadPassengerLines();

        bindListeners();
        return view;
    }

    public void loadPassengerLines() {
        new GetCarList().execute(new String[0]);
    }


    public void bindListeners() {
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the publish screen; the list is not refreshed when it closes.
                startActivity(new Intent(getActivity(), GroundPublisherActivity.class));
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // The row tag must be LinePassengerMyLineAdapter's ViewHolder. Its lineId becomes
                // the "id" extra for the passenger detail screen, and is_self is sent as true.
                final LinePassengerMyLineAdapter.ViewHolder holder = (LinePassengerMyLineAdapter.ViewHolder) view.getTag();
                Intent intent = new Intent(getActivity(), PassengerDetailActivity.class);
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
                // Adapter items are Maps. The "id" entry is parsed as an int through its text, so
                // a non-numeric value throws NumberFormatException in the confirm handler.
                final Map itemAtPosition = (Map) arg0.getItemAtPosition(position);
                MsgDialog.showConfirmDialog(getActivity(), "操作确认", "您将删除此线路",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The arguments are positional, as updatePassengerLine reads them:
                                // line id, state value 4, row position, and a null extra map.
                                new UpdateState().execute(Integer.parseInt(itemAtPosition.get("id").toString()), 4, position, null);
                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                return true;
            }
        });

        // Both pull directions run the same full reload.
        pullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        loadPassengerLines();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        loadPassengerLines();
                    }

                });
        // The first call stamps the widget's last-update label; the second starts a refresh from
        // code after binding, which can add a load to the one started in onCreateView.
        PullToRefreshListView.setLastUpdateTime(pullRefreshListView);
        pullRefreshListView.doPullRefreshing(true, 800);
    }


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public void onPause() {
        super.onPause();
    }

    /**
     * Raw AsyncTask with ignored String params. Its dialog is created on construction, gets its
     * message in onPreExecute but is never shown, and is dismissed in showPassengerLines.
     */
    class GetCarList extends AsyncTask {

        ProgressDialogStyle progressDialog = ProgressDialogStyle
                .create(getActivity());

        @Override
        protected Object doInBackground(Object... params) {
            // Because execute is called with a String array, that array becomes params, so the
            // cast holds.
            return requestPassengerLines((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPassengerLines((RequestResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("正在获取...");
        }

        protected RequestResult requestPassengerLines(String... params) {
            UserLineApi api = new UserLineApi();
            // Blocking server call on the background thread, keyed only by the current user's
            // username.
            RequestResult result = api.getMyPassengerLine(App.getCurrentUser().getUsername());
            return result;
        }

        /**
         * Runs on the UI thread. Both branches replace the adapter and end the refresh state, so a
         * failed load leaves an empty list instead of stale rows.
         */
        protected void showPassengerLines(RequestResult result) {
            super.onPostExecute(result);
            // A null result is handled as a failure. Any exception is only printed and also skips
            // the dismiss at the end.
            try {
                if (result != null && result.isCorrect()) {
                    // The lines are read from the reply's "myLineList" key and handed to the
                    // adapter as is.
                    List list = (List) result.getObj("myLineList");
                    LinePassengerMyLineAdapter adapter = new LinePassengerMyLineAdapter(getActivity(),
                            list);
                    adapter.setFragment(LinePassengerMyLineFragMent.this);
                    listView.setAdapter(adapter);

                    adapter.notifyDataSetChanged();
                    pullRefreshListView.onPullDownRefreshComplete();
                    pullRefreshListView.onPullUpRefreshComplete();
                    pullRefreshListView.setHasMoreData(false);
                    PullToRefreshListView.setLastUpdateTime(pullRefreshListView);
                    // The hint panel is hidden whenever the load succeeds, even if the returned
                    // list is empty.
                    hintLayout.setVisibility(View.GONE);
                } else {
                    List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
                    LinePassengerMyLineAdapter adapter = new LinePassengerMyLineAdapter(getActivity(),
                            list);
                    adapter.setFragment(LinePassengerMyLineFragMent.this);
                    listView.setAdapter(adapter);

                    adapter.notifyDataSetChanged();
                    pullRefreshListView.onPullDownRefreshComplete();
                    pullRefreshListView.onPullUpRefreshComplete();
                    pullRefreshListView.setHasMoreData(false);
                    PullToRefreshListView.setLastUpdateTime(pullRefreshListView);
                    // Any failure, including a null result, shows the hint panel over an empty
                    // list.
                    hintLayout.setVisibility(View.VISIBLE);
                    // When the result exists and has code 4000, the server's own message is shown
                    // as the hint. Other failures and a null result show the fixed text below.
                    if (result != null && result.getCode() == 4000) {
                        hintText.setText(result.getMsg());
                    } else {
                        hintText.setText("亲，您当前还没有拼到车哦，快发布一条线路，让别人约你吧。");
                    }

                }
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one state change for a passenger line. Params by index: 0 line id, 1 state, 2
     * position, 3 extra map or null; the first three must be Integers.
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
            return updatePassengerLine((Object[]) params);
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

        protected RequestResult updatePassengerLine(Object... params) {
            position = (Integer) params[2];
            state = (Integer) params[1];
            UserLineApi api = new UserLineApi();
            Map submap = (Map) params[3];

            // The username, line id, state and extra map go to updatePassengerline; state and
            // position are also kept in fields.
            RequestResult result = api.updatePassengerline(App.getCurrentUser().getUsername(), (Integer) params[0], (Integer) params[1], submap);
            return result;
        }

        /**
         * Both outcomes show the server's message, and only success reloads the list. A null
         * result throws inside the try, and the catch prints it.
         */
        protected void handleUpdateResult(RequestResult result) {
            super.onPostExecute(result);
            try {
                if (result.isCorrect()) {
                    Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
                    loadPassengerLines();
                } else {
                    Toast.makeText(getActivity(), result.getMsg(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Being in finally, the dismiss runs even when the code above throws, so the
                // dialog shown in onPreExecute always closes.
                progressDialog.dismiss();
            }
        }
    }
}
