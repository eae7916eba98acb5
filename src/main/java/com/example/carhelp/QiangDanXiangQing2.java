/*
 * Shows a pull-to-refresh list of shops for the order id passed in the starting intent. The list
 * is fetched by posting that id and the stored latitude and longitude to the order-list endpoint.
 * The activity and its OrderAdapter share one ArrayList: each reload clears it and notifies the
 * adapter, and the async success handler appends parsed rows and notifies again. Tapping a row,
 * its comment icon or its picture opens ShangJiaXinXiActivity with the row's shopid and finishes
 * this screen, while the report icon posts the shopid and reloads on success. Each return to the
 * foreground reloads from scratch.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.ListViewUtil;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class QiangDanXiangQing2 extends Activity implements XListView.IXListViewListener, AdapterView.OnItemClickListener {
    private XListView xlistview;
    private OrderAdapter adapter;
    /**
     * Each row map holds the keys id, tv_name, tv_size, tv_number, image_1, service and shopid.
     * The same list object is handed to OrderAdapter, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
    private int pageIndex=1;
    /**
     * The spinner is made visible only in onCreate and is hidden when the first response arrives,
     * whether it succeeds or fails; later reloads do not show it again.
     */
    RelativeLayout loading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qiangdanxiangqing2);
        Destroy.addActivity(QiangDanXiangQing2.this);
        loading=(RelativeLayout) this.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        adapter=new OrderAdapter(getApplicationContext(), list, QiangDanXiangQing2.this);
        xlistview=(XListView) findViewById(R.id.lstv);
        xlistview.setAdapter(adapter);
        // Both pull-down refresh and pull-up load start enabled; after each successful load the
        // pull-up state is recomputed from ListViewUtil.isHideFooter.
        xlistview.setPullRefreshEnable(true);
        xlistview.setPullLoadEnable(true);
        xlistview.setXListViewListener(this);
        xlistview.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        // Runs on first start as well as on every return, so the list is emptied and refetched
        // each time. Clearing before the request keeps a previous load's rows from being doubled
        // when the new rows are appended.
        pageIndex=1;
        list.clear();
        adapter.notifyDataSetChanged();
        accessDefaultList(pageIndex);
        super.onResume();
    }
    /**
     * Posts asynchronously and returns at once. Rows are appended only in the success callback, so
     * every caller clears the list beforehand.
     */
    private void accessDefaultList(int pageIndex2) {

        SharedFileUtil sf=new SharedFileUtil(QiangDanXiangQing2.this);
        RequestParams params =new RequestParams();
        // The order id comes from the starting intent's id extra; latitude and longitude fall back
        // to empty strings when nothing has been stored.
        params.put("id", getIntent().getStringExtra("id"));
        params.put("latitude",sf.getData("latitude", ""));
        params.put("longitude",sf.getData("longitude", ""));

        AsyncHttpHelper.getInstance().post(
                "http://203.0.113.10:8083/carmarket/interface/tbMessage/orderlist.do?",
                params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        loading.setVisibility(View.GONE);
                        // optString gives an empty string for a missing flag, so a response
                        // without a numeric flag makes parseInt throw NumberFormatException. Any
                        // flag other than 1 leaves the list untouched.
                        if(Integer
                                .parseInt(response.optString("flag")) == 1){
                            List<HashMap<String, Object>> list2 = new ArrayList<HashMap<String, Object>>();
                            JSONArray jsonarray = response.optJSONArray("data");
                            // A missing data array counts as zero rows, so the list stays empty
                            // but the footer state below is still recomputed.
                            int length = jsonarray==null?0:jsonarray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject jos= jsonarray.optJSONObject(i);

                                HashMap<String,Object> map=new HashMap<String,Object>();
                                // The server's name, diatans, number and pic fields are copied
                                // under the keys getView reads. optString turns absent fields into
                                // empty strings, which getView shows as 未知 for the distance.
                                map.put("id", jos.optString("id"));
                                map.put("tv_name", jos.optString("name"));
                                map.put("tv_size", jos.optString("diatans"));
                                map.put("tv_number", jos.optString("number"));
                                map.put("image_1", jos.optString("pic"));
                                map.put("service", jos.optString("service"));
                                map.put("shopid", jos.optString("shopid"));
                                list2.add(map);
                            }

                            list.addAll(list2);
                            adapter.notifyDataSetChanged();
                            if(ListViewUtil.isHideFooter(xlistview)){
                                xlistview.setPullLoadEnable(false);
                            }else{
                                xlistview.setPullLoadEnable(true);
                            }
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // On failure only the spinner is hidden; the list keeps whatever it held,
                        // which after a reload is nothing.
                        loading.setVisibility(View.GONE);
                    }
                });


    }

    @Override
    public void onRefresh() {
        // Issues the reload and calls onLoad immediately, so the pull header collapses before the
        // response arrives rather than waiting for it.
        pageIndex=1;
        list.clear();
        adapter.notifyDataSetChanged();
        accessDefaultList(pageIndex);
        onLoad();

    }

    @Override
    public void onLoadMore() {
        // Pull-up load does the same as refresh: it restarts at page 1 and replaces the whole list
        // rather than appending to it.
        pageIndex=1;
        list.clear();
        adapter.notifyDataSetChanged();
        accessDefaultList(pageIndex);
        onLoad();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        Intent intent=new Intent(QiangDanXiangQing2.this, ShangJiaXinXiActivity.class);
        // The clicked position is one higher than the row's index in list, so position 1 reads
        // list entry 0; that row's shopid is passed as the shopId extra.
        intent.putExtra("shopId", list.get(position-1).get("shopid").toString());
        startActivity(intent);
        finish();
    }
    private void onLoad(){
        xlistview.stopRefresh();
        xlistview.stopLoadMore();
        xlistview.setRefreshTime("刚刚");
    }


    /**
     * Binds rows from the shared list into list_item4 views. holder is an adapter-wide field
     * reassigned on every getView, so it is only meaningful within a single call.
     */
    public class OrderAdapter extends BaseAdapter {
        ArrayList<HashMap<String,Object>> list=null;
        private ViewHolder holder ;
        private Context context;
        protected ImageLoader imageLoader=ImageLoader.getInstance();
        DisplayImageOptions options;
        Activity activity;

        public OrderAdapter(Context context,ArrayList<HashMap<String,Object>> list,Activity activity){
            this.list=list;
            this.context=context;
            this.activity=activity;
            options = Options.getListOptions(R.drawable.tou);
        }
        public int getCount() {
            return list.size();
        }

        /**
         * Returns null here and 0 from getItemId for every position; callers read rows straight
         * from list instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView through its ViewHolder tag when one is supplied, then rebinds every
         * field, including fresh click listeners, so a recycled view never keeps the previous
         * row's handlers.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                holder = new ViewHolder();
                convertView= LayoutInflater.from(context).inflate(R.layout.list_item4, null);
                holder.tv_name=(TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_number=(TextView) convertView.findViewById(R.id.tv_number);
                holder.tv_size=(TextView) convertView.findViewById(R.id.tv_size);
                holder.image_comment=(ImageView) convertView.findViewById(R.id.image_comment);
                holder.image_jubao=(ImageView) convertView.findViewById(R.id.image_jubao);
                holder.image_1=(ImageView) convertView.findViewById(R.id.image_1);
                convertView.setTag(holder);

            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            HashMap<String,Object> d=list.get(position);
            holder.tv_name.setText(d.get("tv_name").toString());
            holder.tv_number.setText("成交数:	"+d.get("tv_number").toString());
            // A numeric distance such as 3.14159 rounds half-up to 3.14 and shows "3.14km", and 2.5
            // shows "2.5km" because doubleValue drops trailing zeros; none shows "未知".
            String size = d.get("tv_size").toString();
            // optString maps a JSON null to the text "null", which is why that literal is tested
            // alongside the empty string. Any other non-numeric text makes parseDouble throw.
            if (size.equals("null") || size.length() == 0) {
                holder.tv_size.setText("未知");
            } else {
                double distance = Double.parseDouble(size);
                BigDecimal bg=new BigDecimal(distance);
                double f1=bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                holder.tv_size.setText(f1+"km");
            }
            // Each clickable image carries its row position as a tag, and the handlers parse it
            // back to find that row's shopid.
            holder.image_comment.setTag(position);
            holder.image_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(QiangDanXiangQing2.this, ShangJiaXinXiActivity.class);
                    intent.putExtra("shopId", list.get(Integer.parseInt(v.getTag().toString())).get("shopid").toString());
                    // The over extra set to 1 marks these icon taps apart from a plain row click,
                    // which launches the same screen without it.
                    intent.putExtra("over", "1");
                    startActivity(intent);
                    finish();

                }
            });
            holder.image_1.setTag(position);
            holder.image_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(QiangDanXiangQing2.this, ShangJiaXinXiActivity.class);
                    intent.putExtra("shopId", list.get(Integer.parseInt(v.getTag().toString())).get("shopid").toString());
                    intent.putExtra("over", "1");
                    startActivity(intent);
                    finish();
                }
            });
            holder.image_jubao.setTag(position);
            holder.image_jubao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RequestParams params =new RequestParams();
                    params.put("id", getIntent().getStringExtra("id"));
                    params.put("shopid",list.get(Integer.parseInt(v.getTag().toString())).get("shopid").toString());
                    AsyncHttpHelper.getInstance().post(
                            "http://203.0.113.10:8083/carmarket/interface/tbMessage/Report.do?",
                            params, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                    String errorCode = response.optString("errorCode");
                                    String msg = response.optString("msg");
                                    // An errorCode of 1 shows the message and reloads the whole
                                    // list through onRefresh; any other code only shows the
                                    // message.
                                    if ("1".equals(errorCode)) {
                                        Toast.makeText(QiangDanXiangQing2.this, msg, Toast.LENGTH_SHORT).show();
                                        onRefresh();
                                    }else {
                                        Toast.makeText(QiangDanXiangQing2.this, msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            });

            imageLoader.displayImage(d.get("image_1").toString(), holder.image_1, options);
            return convertView;
        }
        // 利用ViewHolder模式缓存列表项中的控件
        class ViewHolder {
            TextView tv_name,tv_number,tv_size;
            ImageView image_comment,image_jubao,image_1;
        }
    }
    /**
     * Back closes the activity and consumes the key; every other key falls through to the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
