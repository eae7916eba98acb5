/*
 * Shows the services the current user already has, as a grid of names and cover images, and opens
 * BianJiFuWuActivityS to edit them. onCreate posts the stored user id and role and fills
 * listService from the reply. The edit label starts the editing screen on top of this one, and the
 * back image closes this one.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.carhelp.R;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.MyGridViewBut;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.SharedFileUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BianJiFuWuActivityS2 extends Activity {
    MyGridViewBut gride;
    MyAdapter adapt;
    ImageView backImage;
    TextView tv_bianji;
    ArrayList<HashMap<String, Object>> listService=new ArrayList<HashMap<String, Object>>();
    /**
     * Shared image loader; options use shopzwf as the fallback drawable for covers.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = Options.getListOptions(R.drawable.shopzwf);
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_wodefuwu);
        Destroy.addActivity(this);
        gride=(MyGridViewBut)findViewById(R.id.noScrollgridview);
        adapt=new MyAdapter(this);
        SharedFileUtil sf=new SharedFileUtil(this);
        RequestParams params=new RequestParams();
        // This request names the user "userid", while the editing screen's submit sends it as
        // "id".
        params.put("userid",sf.getData("userid",""));
        params.put("role",sf.getData("role",""));
        AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/sevice.do?",params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // This reply's rows are read from "date"; if that array is absent, the grid is
                // left without an adapter.
                JSONArray array=response.optJSONArray("date");
                int size=0;
                if (array==null){
                    size=0;
                }else {
                    size=array.length();
                }
                for (int i=0;i<size;i++){
                    JSONObject j=array.optJSONObject(i);
                    // Each row keeps the id, name and cover path as strings; only name and cover
                    // are shown.
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("id",j.optString("id"));
                    map.put("name",j.optString("name"));
                    map.put("cover",j.optString("cover"));
                    listService.add(map);
                }
                // The adapter and the grid are set only inside this success callback, so the grid
                // stays empty until a reply arrives.
                adapt.setDatas(listService);
                gride.setAdapter(adapt);
            }
        });
        tv_bianji=(TextView)findViewById(R.id.tv_bianji);
        tv_bianji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the editing screen without finishing this one, so the back button returns
                // here.
                Intent intent=new Intent(BianJiFuWuActivityS2.this,BianJiFuWuActivityS.class);
                startActivity(intent);
            }
        });
        backImage=(ImageView)findViewById(R.id.image_main);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Read-only grid adapter; getView reuses cells through ViewHolder and draws each row's name
     * and cover.
     */
    private class MyAdapter extends BaseAdapter {
        private Context ctx;
        private LayoutInflater inflater;
        private ArrayList<HashMap<String, Object>> list;

        public MyAdapter(Context ctx){
            this.ctx = ctx;
            inflater=LayoutInflater.from(ctx);
        }

        public void setDatas(ArrayList<HashMap<String, Object>> list){
            this.list = list;
        }

        @Override
        public int getCount() {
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder=null;
            if(convertView==null){
                convertView=inflater.inflate(R.layout.list_item12,null);
                holder=new ViewHolder();
                holder.image_1=(ImageView) convertView.findViewById(R.id.image_1);
                holder.tv_1=(TextView)convertView.findViewById(R.id.tv_1);
                holder.ll_main=(LinearLayout)convertView.findViewById(R.id.ll_main);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            HashMap<String, Object> map=list.get(position);
            holder.tv_1.setText(map.get("name").toString());
            // The cover value is a path appended to the image server's base address; until it
            // loads, the options' placeholder is shown.
            imageLoader.displayImage("http://203.0.113.10:2121"+map.get("cover").toString(),holder.image_1,options);
            return convertView;
        }

        private class ViewHolder{
            ImageView image_1;
            TextView tv_1;
            LinearLayout ll_main;
        }
    }
}
