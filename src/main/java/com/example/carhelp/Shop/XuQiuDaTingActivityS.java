/*
 * Shows a paged, pull-to-refresh list of demand posts, filtered by a tab type (1 or 2), a car
 * series chosen in a spinner, and a car model chosen in a side list. Each step's callback starts
 * the next request. A tab click or onCreate fetches the series list for cartype. The spinner's
 * selection callback then fetches the models for carid. That callback's onPostExecute picks the
 * first model and loads page 1 through accessDefaultList. The fields list, listspr and listService
 * are the same objects the three adapters read, so clearing or appending to them and then
 * notifying is how every view is updated.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.R;
import com.example.carhelp.WoDeZiLiaoActivity;
import com.example.carhelp.entity.cartlist;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.ListViewUtil;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.RoundImageView;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XuQiuDaTingActivityS extends Activity implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Pull-to-refresh list of demands; this activity is its refresh and load-more listener and its
     * row-click listener.
     */
    private XListView xlistview;
    /**
     * Reads the activity's list field by reference, so it is recreated with that same list
     * whenever the list view must be reset.
     */
    private DaTingAdapter adapter;
    // 定义按钮负责切换上次选中的图片与状态
    private int icon1 = R.drawable.classify1, icon1On = R.drawable.classify1_on, icon2 = R.drawable.classify2, icon2On = R.drawable.classify2_on;
    /**
     * Tab widgets. iv_ and tv_a hold each tab's icon and label, and image_ is the coloured bar
     * under each tab; onClick recolours all of them.
     */
    ImageView iv_1, iv_2, image_1, image_2;
    TextView tv_a1, tv_a2;
    LinearLayout ll_sy, ll_cy;
    /**
     * Loading overlay. A tab or model click shows it, and only accessDefaultList's callbacks hide
     * it.
     */
    RelativeLayout loading;
    // 筛选-地点
    TextView image_dizhi;
    // 车系信息
    private ArrayAdapter<cartlist> adapters;
    // 当前选中的类型（1 或 2）
    int cartype = 1;
    // 车系
    Spinner spr_1;
    // 车型列表
    ListView mListView;
    /**
     * Rows shown by DaTingAdapter. Each map holds id, tv_name, tv_time, tv_size, image_1 and
     * userid, all as strings.
     */
    private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    // 车系信息
    private ArrayList<cartlist> listspr = new ArrayList<cartlist>();
    // 车系id
    int carid;
    /**
     * Time of the last unconfirmed back press. It starts at 0, so the first press always falls
     * outside the 3000 ms window.
     */
    private long prev_ms;
    // 当前页码
    private int pageIndex = 1;
    // 车型
    ArrayList<HashMap<String, Object>> listService = new ArrayList<HashMap<String, Object>>();
    /**
     * Adapter for the model list. It shares listService through setDatas and marks the chosen row.
     */
    ServiceAdapter adpterService = null;
    // 车型id
    String service = "";
    /**
     * Used only to read the saved city name into the location label.
     */
    SharedFileUtil user;

    /**
     * Builds the views and wires the listeners. It then starts the series request, whose result
     * drives the spinner and, through it, the model and demand requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xuqiudating);
        // Registers this activity with Destroy, whose exit() the back-key handler calls.
        Destroy.addActivity(this);
        user = new SharedFileUtil(this);
        image_dizhi = (TextView) findViewById(R.id.image_dizhi);
        image_dizhi.setText(user.getData("city", ""));
        // 设置下边滚动条
        image_1 = (ImageView) findViewById(R.id.image_1);
        image_2 = (ImageView) findViewById(R.id.image_2);
        iv_1 = (ImageView) findViewById(R.id.iv_1);
        iv_2 = (ImageView) findViewById(R.id.iv_2);
        tv_a1 = (TextView) findViewById(R.id.tv_a1);
        tv_a2 = (TextView) findViewById(R.id.tv_a2);
        ll_sy = (LinearLayout) findViewById(R.id.ll_sy);
        ll_cy = (LinearLayout) findViewById(R.id.ll_cy);
        // 设置加载动画
        loading = (RelativeLayout) findViewById(R.id.loading);
        // Stays visible until the first demand list response or failure hides it.
        loading.setVisibility(View.VISIBLE);
        // listview下拉刷新
        adapter = new DaTingAdapter(getApplicationContext(), list, this);
        xlistview = (XListView) findViewById(R.id.lstv);
        xlistview.setAdapter(adapter);
        xlistview.setPullRefreshEnable(true);
        xlistview.setPullLoadEnable(true);
        xlistview.setXListViewListener(this);
        xlistview.setOnItemClickListener(this);
        ll_sy.setOnClickListener(this);
        ll_cy.setOnClickListener(this);
        // 车型
        adpterService = new ServiceAdapter(XuQiuDaTingActivityS.this);
        // 车系请求
        new HttpClientPost()
                .execute("http://203.0.113.10:8083/carmarket/interface/tbDemand/carList.do?");
        // The series request started above completes on the main thread and sets this spinner's
        // adapter. That happens after the listener below has been attached.
        spr_1 = (Spinner) findViewById(R.id.spr_1);
        // A new series clears the model list and the demand rows, stores the chosen series id in
        // carid, and requests that series' models. The model response then loads page 1.
        spr_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // 清空车型数据
                listService.clear();
                if (adpterService != null) {

                    adpterService.notifyDataSetChanged();
                }
                // 清空数据
                list.clear();
                if (adapter != null) {
                    // Recreates the demand adapter around the now-empty list, so the view is reset
                    // to a fresh adapter rather than only notified.
                    adapter = new DaTingAdapter(getApplicationContext(), list,
                            XuQiuDaTingActivityS.this);
                    adapter.notifyDataSetChanged();
                    xlistview.setAdapter(adapter);
                }
                // 车系id
                carid = listspr.get(position).getId();
                // 车型
                new HttpClientPost2()
                        .execute("http://203.0.113.10:8083/carmarket/interface/tbDemand/optionList.do?");

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 车型接收数据
        mListView = (ListView) findViewById(R.id.nolist);
        // Choosing a model stores its id in service and reloads the demand list from page 1 with
        // the current carid.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                loading.setVisibility(View.VISIBLE);
                if (adpterService != null) {
                    adpterService.setSelectedPosition(position);
                    // Invalidating, rather than only notifying, makes the list rebuild its rows,
                    // so the old highlight is dropped and the new position is painted.
                    adpterService.notifyDataSetInvalidated();
                }
                // 车型id
                service = listService.get(position).get("id").toString();
                // 页码归零
                pageIndex = 1;
                // 清空数据
                list.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // 列表请求
                accessDefaultList(pageIndex);
            }
        });
    }

    /**
     * Every return to this screen reloads page 1. On first start this runs before any series or
     * model has arrived, so carid is still 0 and service is still empty.
     */
    @Override
    public void onResume() {
        // 页码归零
        pageIndex = 1;
        // 清空数据
        list.clear();
        adapter.notifyDataSetChanged();
        // 列表请求
        accessDefaultList(pageIndex);
        super.onResume();
    }

    /**
     * 查询默认信息(车辆)
     */
    private void accessDefaultList(int pageNo) {
        // Posts the current filters (stored user id and role, page number, model id in service,
        // series id in carid, stored latitude and longitude) and appends the returned rows to
        // list. The caller must clear list first when it wants a fresh page 1.
        SharedFileUtil sp = new SharedFileUtil(this);
        RequestParams mRequestParams = new RequestParams();
        //用户id
        mRequestParams.put("userid", sp.getData("userid", ""));
        //角色
        mRequestParams.put("role", sp.getData("role", ""));
        //页数
        mRequestParams.put("currNo", pageNo + "");
        //车型
        mRequestParams.put("cartype", service);
        //车系
        mRequestParams.put("carid", carid);
        //纬度用于定位
        mRequestParams.put("latitude", sp.getData("latitude", ""));
        //经度用于定位
        mRequestParams.put("longitude", sp.getData("longitude", ""));
        // The response arrives asynchronously. Callers that need it cleared, such as onRefresh,
        // must reset list before calling.
        AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbDemand/typecarlist.do?",
                mRequestParams, new JsonHttpResponseHandler() {
                    // Rows are appended, not replaced, which is what lets onLoadMore add a further
                    // page after the existing ones.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        loading.setVisibility(View.GONE);
                        JSONArray mJSONArray = response.optJSONArray("data");
                        // A response without a data array counts as zero rows, so nothing is
                        // added, but the footer check below still runs.
                        int length = mJSONArray == null ? 0 : mJSONArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject mJSONObject = mJSONArray.optJSONObject(i);
                            HashMap<String, Object> mHashMap = new HashMap<String, Object>();
                            //id
                            mHashMap.put("id", mJSONObject.optString("id"));
                            //标题
                            mHashMap.put("tv_name", mJSONObject.optString("title"));
                            //time
                            mHashMap.put("tv_time", mJSONObject.optString("time"));
                            //距离
                            mHashMap.put("tv_size", mJSONObject.optString("diatans"));
                            //图片
                            mHashMap.put("image_1", mJSONObject.optString("pic"));
                            //用户id
                            mHashMap.put("userid", mJSONObject.optString("uid"));
                            list.add(mHashMap);
                        }
                        // 展示数据
                        adapter.notifyDataSetChanged();
                        // ListViewUtil decides from the list view's current state whether
                        // load-more stays available.
                        if (ListViewUtil.isHideFooter(xlistview)) {
                            xlistview.setPullLoadEnable(false);
                        } else {
                            xlistview.setPullLoadEnable(true);
                        }
                    }

                    // Both failure overloads only hide the overlay. list keeps whatever it held,
                    // and pageIndex is not rolled back.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String res, Throwable t) {
                        loading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable t, JSONObject res) {
                        loading.setVisibility(View.GONE);
                    }
                });
    }

    // 下拉刷新
    @Override
    public void onRefresh() {
        // 页码归零
        pageIndex = 1;
        // 清空数据
        list.clear();
        // Clears the rows before the page 1 request so the new response does not duplicate them.
        adapter.notifyDataSetChanged();
        // 列表请求
        accessDefaultList(pageIndex);
        // Stops the refresh header straight after sending the request, before its response
        // arrives.
        onLoad();
    }

    // 加载更多
    @Override
    public void onLoadMore() {
        // 页码加1
        pageIndex++;
        // 列表请求
        accessDefaultList(pageIndex);
        // The page counter is incremented before the request, so a failed request still moves it
        // forward; a later load-more asks for the next page after that.
        onLoad();
    }

    /**
     * Opens the demand's details unless the stored report counter is non-zero.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // 未举报时点击进入详情
        int num = Integer
                .parseInt(new SharedFileUtil(this).getData("reportNum", ""));
        if (num == 0) {
            // XListView puts its pull-to-refresh header at position 0, so list row n is clicked as
            // position n+1. For example, position 1 maps to list.get(0).
            Intent mIntent = new Intent(this,
                    XuQiuXiangQingActivityS.class);
            // id（位置减去下拉刷新头部）
            mIntent.putExtra("id",
                    list.get(position - 1).get("id").toString());
            // userid
            mIntent.putExtra("userid",
                    list.get(position - 1).get("userid").toString());
            startActivity(mIntent);
        } else {
            Toast.makeText(this, "对不起，您已被举报", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends both the refresh and the load-more animations and sets the header's time label.
     */
    private void onLoad() {
        xlistview.stopRefresh();
        xlistview.stopLoadMore();
        xlistview.setRefreshTime("刚刚");
    }

    /**
     * Switches between the two tabs. Each branch empties the series, model and demand lists, sets
     * cartype, requests the series for that type, and recolours the tabs.
     */
    @Override
    public void onClick(View v) {
        // 切换类型
        switch (v.getId()) {
            // Type 1 tab. The spinner adapter is rebuilt only if one already exists; before the
            // first series response, adapters is still null.
            case R.id.ll_sy:
                // 加载动画开启
                loading.setVisibility(View.VISIBLE);
                // 清空车系数据
                listspr.clear();
                if (adapters != null) {
                    adapters = new ArrayAdapter<cartlist>(this,
                            android.R.layout.simple_spinner_item, listspr);
                    adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spr_1.setAdapter(adapters);
                    adapters.notifyDataSetChanged();
                }
                // 切换为类型1
                cartype = 1;
                // 清空车型数据
                listService.clear();
                if (adpterService != null) {
                    adpterService.setDatas(listService);
                    mListView.setAdapter(adpterService);
                    adpterService.notifyDataSetChanged();
                }
                // 清空数据
                list.clear();
                if (adapter != null) {
                    adapter = new DaTingAdapter(getApplicationContext(), list,
                            XuQiuDaTingActivityS.this);
                    adapter.notifyDataSetChanged();
                    xlistview.setAdapter(adapter);
                }
                // 车系数据请求
                new HttpClientPost()
                        .execute("http://203.0.113.10:8083/carmarket/interface/tbDemand/carList.do?");
                // Highlights tab 1 in orange and sets tab 2 back to grey text on a white bar.
                tv_a1.setTextColor(Color.parseColor("#ff6422"));
                iv_1.setBackgroundResource(icon1On);
                image_1.setBackgroundColor(Color.parseColor("#ff6422"));
                tv_a2.setTextColor(Color.parseColor("#3c3c3c"));
                iv_2.setBackgroundResource(icon2);
                image_2.setBackgroundColor(Color.parseColor("#ffffff"));
                break;
            // Type 2 tab, the mirror of the case above with cartype set to 2.
            case R.id.ll_cy:
                // 加载动画开启
                loading.setVisibility(View.VISIBLE);
                // 清空车系数据
                listspr.clear();
                if (adapters != null) {
                    adapters = new ArrayAdapter<cartlist>(this,
                            android.R.layout.simple_spinner_item, listspr);
                    adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spr_1.setAdapter(adapters);
                    adapters.notifyDataSetChanged();
                }
                // 切换为类型2
                cartype = 2;
                // 清空车型数据
                listService.clear();
                if (adpterService != null) {
                    adpterService.setDatas(listService);
                    mListView.setAdapter(adpterService);
                    adpterService.notifyDataSetChanged();
                }
                // 清空数据
                list.clear();
                if (adapter != null) {
                    adapter = new DaTingAdapter(getApplicationContext(), list,
                            XuQiuDaTingActivityS.this);
                    adapter.notifyDataSetChanged();
                    xlistview.setAdapter(adapter);
                }
                // 车系数据请求
                new HttpClientPost()
                        .execute("http://203.0.113.10:8083/carmarket/interface/tbDemand/carList.do?");
                // Highlights tab 2 in orange and sets tab 1 back to grey text on a white bar.
                tv_a2.setTextColor(Color.parseColor("#ff6422"));
                iv_2.setBackgroundResource(icon2On);
                image_2.setBackgroundColor(Color.parseColor("#ff6422"));
                tv_a1.setTextColor(Color.parseColor("#3c3c3c"));
                iv_1.setBackgroundResource(icon1);
                image_1.setBackgroundColor(Color.parseColor("#ffffff"));
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two back presses within three seconds exit the app. For example, a press at t=10000
            // ms with prev_ms at 0 gives a difference over 3000, so only the hint is shown. A
            // second press at t=11500 ms gives 1500 and exits.
            long current_ms = System.currentTimeMillis();
            // 每三秒钟内点击两次返回键可以退出程序
            if (current_ms - prev_ms > 3000) {
                Toast.makeText(this, "再按一次回退键退出程序", Toast.LENGTH_SHORT)
                        .show();
                prev_ms = current_ms;
            } else {
                // Closes the activities registered with Destroy and then this one.
                Destroy.exit();
                this.finish();
            }
            // Consumes every back press, so the default back action never runs for this screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 车型
     */
    class HttpClientPost2 extends AsyncTask<String, Void, String> {
        /**
         * Runs off the main thread and posts carmodelId, set from carid, to the model endpoint. If
         * the post throws, it returns an empty result.
         */
        @Override
        protected String doInBackground(String... params) {
            // 请求
            String url = params[0];
            // Reads carid as it stands when the task runs, so the series id stored just before
            // execute() is the one that is sent.
            Map<String, String> data = new HashMap<String, String>();
            // 车系id
            data.put("carmodelId", "" + carid);
            String result = "";
            try {
                result = HttpHelper.post(url, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty or non-JSON result makes the JSONObject constructor throw. The catch then
            // leaves listService empty and starts no demand request.
            try {
                JSONArray mJSONArray = new JSONObject(result)
                        .optJSONArray("data");
                // A missing data array gives zero models. The adapter is still reset and page 1 is
                // still requested, with service keeping its previous value.
                int length = mJSONArray == null ? 0 : mJSONArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject mJSONObject = mJSONArray.optJSONObject(i);
                    HashMap<String, Object> mHashMap = new HashMap<String, Object>();
                    // id
                    mHashMap.put("id", mJSONObject.optString("id"));
                    // name
                    mHashMap.put("name", mJSONObject.optString("name"));
                    mHashMap.put("image_1", mJSONObject.optString("pic"));
                    listService.add(mHashMap);
                    // The first model becomes the active filter, matching the
                    // setSelectedPosition(0) highlight below.
                    if (i == 0) {
                        service = mJSONObject.optString("id");
                    }
                }
                // setDatas must run before setAdapter, because ServiceAdapter.getCount reads the
                // list, which is null until it is set.
                adpterService.setDatas(listService);
                adpterService.setSelectedPosition(0);
                // Ends the chain by loading page 1 of demands for the first model. Unlike a model
                // click, this path does not show the loading overlay.
                mListView.setAdapter(adpterService);
                // 页码归零
                pageIndex = 1;
                // 清空数据
                list.clear();
                // 列表请求
                accessDefaultList(pageIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 车系
     */
    class HttpClientPost extends AsyncTask<String, Void, String> {
        /**
         * Runs off the main thread. It posts the stored user id and the current cartype to the
         * series endpoint and returns the raw body, or an empty result if the post throws.
         */
        @Override
        protected String doInBackground(String... params) {
            // 请求
            String url = params[0];
            SharedFileUtil mSharedUtil = new SharedFileUtil(
                    XuQiuDaTingActivityS.this);
            Map<String, String> data = new HashMap<String, String>();
            String result = "";
            // 用户id
            data.put("userid", mSharedUtil.getData("userid", ""));
            // 类型
            data.put("cartype", "" + cartype);
            // Any exception is only printed. The empty result then fails to parse in onPostExecute
            // and the spinner is left unchanged.
            try {
                result = HttpHelper.post(url, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Fills listspr with series objects, makes the first id the current carid, and gives the
         * spinner a fresh adapter over listspr.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A parse failure is caught, so the spinner and carid keep their previous state.
                JSONArray mJSONArray = new JSONObject(result)
                        .optJSONArray("data");
                int length = mJSONArray == null ? 0 : mJSONArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject mJSONObject = mJSONArray.optJSONObject(i);
                    cartlist series = new cartlist();
                    series.setId(mJSONObject.optInt("id"));
                    series.setName(mJSONObject.optString("name"));
                    listspr.add(series);
                    // Sets carid before the spinner reports a selection, so a model request made
                    // at that point already has a series id.
                    if (i == 0) {
                        carid = mJSONObject.optInt("id");
                    }
                }
                // A new adapter is made each time, which replaces the spinner's data and lets its
                // selection callback pick a series again.
                adapters = new ArrayAdapter<cartlist>(XuQiuDaTingActivityS.this,
                        android.R.layout.simple_spinner_item, listspr);
                adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spr_1.setAdapter(adapters);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // 获得当前窗口宽度
    public int getWindowsWidth(Activity activity) {
        // Returns the width in pixels of the given activity's default display.
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;
    }

    /**
     * 车型列表适配器
     */
    private class ServiceAdapter extends BaseAdapter {

        /**
         * ctx is kept only for creating the inflater.
         */
        private Context ctx;
        private LayoutInflater inflater;
        /**
         * Shared with the activity's listService through setDatas. It is null until setDatas is
         * called.
         */
        private ArrayList<HashMap<String, Object>> list;
        /**
         * Index of the highlighted model. -1 means no row is highlighted.
         */
        private int selectedPosition = -1;// 选中的位置

        public ServiceAdapter(Context ctx) {
            this.ctx = ctx;
            inflater = LayoutInflater.from(ctx);
        }

        /**
         * Stores the reference, not a copy, so later clears or additions to listService show up
         * after a notify.
         */
        public void setDatas(ArrayList<HashMap<String, Object>> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            // Requires setDatas to have been called first.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only stores the index. The caller must notify or invalidate for the rows to repaint.
         */
        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        /**
         * Reuses convertView through a ViewHolder tag, and sets every row's colours each time so a
         * reused row never keeps an old highlight.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item13, null);
                holder = new ViewHolder();
                holder.image_1 = (ImageView) convertView
                        .findViewById(R.id.image_1);
                holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
                holder.re_main = (LinearLayout) convertView
                        .findViewById(R.id.re_main);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, Object> item = list.get(position);
            // The selected row gets an orange background with white text. All other rows get white
            // with black text.
            if (selectedPosition == position) {
                holder.re_main.setBackgroundColor(Color.parseColor("#ff6422"));
                holder.tv_1.setText(item.get("name").toString());
                holder.tv_1.setTextColor(Color.parseColor("#ffffff"));
            } else {
                holder.re_main.setBackgroundColor(Color.parseColor("#ffffff"));
                holder.tv_1.setText(item.get("name").toString());
                holder.tv_1.setTextColor(Color.parseColor("#000000"));
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView image_1;
            TextView tv_1;
            LinearLayout re_main;
        }
    }

    /**
     * 需求列表适配器
     */
    public class DaTingAdapter extends BaseAdapter {
        /**
         * The same ArrayList object as the activity's list field, passed in by the constructor.
         */
        ArrayList<HashMap<String, Object>> list = null;
        private Context context;
        /**
         * A single holder shared by all getView calls. It is reassigned at the start of each call,
         * before any use.
         */
        private ViewHolder holder;
        /**
         * Shared image loader singleton. It loads each avatar URL into its RoundImageView with the
         * options from the constructor.
         */
        protected ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options;
        Activity activity;

        public DaTingAdapter(Context context,
                             ArrayList<HashMap<String, Object>> list, Activity activity) {
            this.list = list;
            this.context = context;
            this.activity = activity;
            // Image options built by Options, given R.drawable.tou.
            options = Options.getListOptions(R.drawable.tou);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null, so rows are read from list directly, both here and in the activity's
            // click handler.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Clicks are resolved by position instead.
            return 0;
        }

        class ViewHolder {
            TextView tv_name;
            RoundImageView image_1;
            TextView tv_size;
            TextView tv_time;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            // Inflates and tags a holder only for new rows. Recycled rows reuse the views found
            // the first time.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.list_item9, null);
                holder.tv_name = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.tv_size = (TextView) convertView
                        .findViewById(R.id.tv_size);
                holder.tv_time = (TextView) convertView
                        .findViewById(R.id.tv_time);
                holder.image_1 = (RoundImageView) convertView
                        .findViewById(R.id.image_1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String, Object> item = list.get(position);
            // 标题
            holder.tv_name.setText(item.get("tv_name").toString());
            // 距离，保留两位小数
            double d1 = Double.parseDouble(item.get("tv_size").toString());
            // Rounds the distance half-up to two places from the exact binary value of the double.
            // For example, 3.14159 becomes 3.14, but 2.675 becomes 2.67 because the double is
            // slightly below 2.675.
            BigDecimal bdit1 = new BigDecimal(d1).setScale(2, BigDecimal.ROUND_HALF_UP);
            // Converting back to double drops trailing zeros when printed. For example, 3.10 is
            // shown as "3.1km".
            double d2 = bdit1.doubleValue();
            holder.tv_size.setText(d2 + "km");
            // time
            String time = item.get("tv_time").toString().substring(5);
            // The text set here is the time string minus its first five characters, so "YYYY-MM-DD
            // hh:mm" shows as "MM-DD hh:mm". The value must therefore have at least five
            // characters.
            holder.tv_time.setText(time);
            // image_1
            String image_1 = "http://203.0.113.10:2121"
                    + item.get("image_1").toString();
            // The image path from the response is appended to the server base to form the full
            // URL.
            imageLoader.displayImage(image_1, holder.image_1, options);
            // 点击头像进入用户资料(未举报时)
            holder.image_1.setTag(position);
            // The row position is stored in the avatar's tag, so the click reads the position of
            // the row the view currently shows, even after recycling.
            holder.image_1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Uses the same report-counter check as the row click: zero opens the poster's
                    // profile, and any other value shows a toast.
                    int num = Integer.parseInt(new SharedFileUtil(
                            XuQiuDaTingActivityS.this).getData("reportNum", ""));
                    if (num == 0) {
                        Intent mIntent = new Intent(XuQiuDaTingActivityS.this,
                                WoDeZiLiaoActivity.class);
                        // Passes the user id from the row, found by the position in the view's
                        // tag, to the profile screen.
                        mIntent.putExtra("userid",
                                list.get(Integer.parseInt(v.getTag().toString()))
                                        .get("userid").toString());
                        startActivity(mIntent);
                    } else {
                        Toast.makeText(XuQiuDaTingActivityS.this, "对不起，您已被举报",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return convertView;
        }
    }
}
