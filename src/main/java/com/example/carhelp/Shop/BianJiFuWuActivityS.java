/*
 * Lets the user pick a vehicle category, a car model within it, and the services offered for that
 * model, then submits the choice. Tapping one of the two category rows sets carType to "1" or "2"
 * and runs HttpClientPost. HttpClientPost fills the model spinner. When a model is selected,
 * HttpClientPost2 loads its services into the checkbox grid. Ticking and unticking boxes edits the
 * shared comma-terminated buffer service. Tapping tv_bianji trims that buffer and posts it with
 * carid and the stored user id and role.
 */
package com.example.carhelp.Shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.R;
import com.example.carhelp.TabHostActivity;
import com.example.carhelp.entity.cartlist;
import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.MyGridViewBut;
import com.example.carhelp.tools.SharedFileUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BianJiFuWuActivityS extends Activity implements View.OnClickListener{
    ImageView iv_1,iv_2;
    TextView tv_address,tv_a1,tv_a2;
    LinearLayout ll_sy,ll_cy;
    CheckBox check_s,check_c;
    MyGridViewBut gride;
    MyAdapter adapt;
    TextView tv_bianji;
    LinearLayout ll_main;
    private ArrayAdapter<cartlist> adapters;
    /**
     * Each category icon has a normal and a highlighted drawable; onClick gives the highlighted
     * one to the chosen row and the normal one to the other.
     */
    private int icon1=R.drawable.classify1;
    private int icon1On=R.drawable.classify1_on;
    private int icon2=R.drawable.classify2;
    private int icon2On=R.drawable.classify2_on;
    int type1=0;int type2=0; int type3=0;int type4=0;int type5=0;int type6=0;
    RelativeLayout loading;
    Spinner spr_1;
    /**
     * Model id sent with the service list request and the final submit; it starts as the first
     * model of each loaded list and changes with each spinner selection.
     */
    int carid;
    String carType="1";//车的类型
    /**
     * Backs the spinner adapter directly, so clearing it and notifying the adapter empties the
     * spinner.
     */
    private ArrayList<cartlist> list = new ArrayList<cartlist>();
    /**
     * Service rows for the selected model, each a map with string "id" and "name"; MyAdapter is
     * given this same list object, so grid positions match indexes here.
     */
    ArrayList<HashMap<String, Object>> listService=new ArrayList<HashMap<String, Object>>();
    /**
     * Selected service ids, each followed by a comma (for example "3,7,"), so membership and
     * removal can match ",id," without hitting a longer id that ends in the same digits.
     */
    StringBuffer service;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_wodefuwu2);
        Destroy.addActivity(this);
        loading=(RelativeLayout)findViewById(R.id.loading);
        // The overlay stays up through the first load and is hidden once HttpClientPost2 finishes
        // or either request's reply fails to parse.
        loading.setVisibility(View.VISIBLE);
        tv_bianji=(TextView)findViewById(R.id.tv_bianji);
        tv_bianji.setOnClickListener(this);
        service=new StringBuffer();
        gride=(MyGridViewBut)findViewById(R.id.noScrollgridview);
        adapt=new MyAdapter(this);
        tv_address=(TextView)findViewById(R.id.tv_address);
        iv_1=(ImageView)findViewById(R.id.iv_1);
        iv_2=(ImageView)findViewById(R.id.iv_2);
        tv_a1=(TextView)findViewById(R.id.tv_a1);
        tv_a2=(TextView)findViewById(R.id.tv_a2);
        ll_sy=(LinearLayout)findViewById(R.id.ll_sy);
        ll_cy=(LinearLayout)findViewById(R.id.ll_cy);
        check_s=(CheckBox)findViewById(R.id.check_s);
        check_c=(CheckBox)findViewById(R.id.check_c);
        ll_main=(LinearLayout)findViewById(R.id.ll_main);
        ll_sy.setOnClickListener(this);
        ll_cy.setOnClickListener(this);
        spr_1=(Spinner)findViewById(R.id.spr_1);
        spr_1.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections belong to one model, so the buffer and grid are emptied before that
                // model's services are fetched.
                service.delete(0, service.length());
                carid=list.get(position).getId();
                listService.clear();
                adapt.notifyDataSetChanged();

                // HttpClientPost2 reads carid in the background, so carid must be set before this
                // call.
                new HttpClientPost2().execute("http://203.0.113.10:8083/carmarket/interface/user/carServices.do?");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Initial load uses the default carType "1", matching the first category row.
        new HttpClientPost().execute("http://203.0.113.10:8083/carmarket/interface/user/cartype.do?");
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()){
            // Marks the first category as chosen and resets the model list, service grid and
            // selections before reloading models for carType "1".
            case R.id.ll_sy:
                check_s.setChecked(true);
                check_c.setChecked(false);
                tv_a1.setTextColor(Color.parseColor("#ff6422"));
                tv_a2.setTextColor(Color.parseColor("#3c3c3c"));
                iv_1.setBackgroundResource(icon1On);
                iv_2.setBackgroundResource(icon2);
                carType="1";
                // The adapter null checks cover a tap made before the first model list has
                // arrived.
                list.clear();
                if (adapters!=null){
                    adapters.notifyDataSetChanged();
                }
                listService.clear();
                if (adapt!=null){
                    adapt.notifyDataSetChanged();
                }
                service.delete(0,service.length());
                new HttpClientPost().execute("http://203.0.113.10:8083/carmarket/interface/user/cartype.do?");

                break;
            // Same as the first case, but selects the second category and reloads models for
            // carType "2".
            case R.id.ll_cy:
                check_s.setChecked(false);
                check_c.setChecked(true);
                tv_a1.setTextColor(Color.parseColor("#3c3c3c"));
                tv_a2.setTextColor(Color.parseColor("#ff6422"));
                iv_1.setBackgroundResource(icon1);
                iv_2.setBackgroundResource(icon2On);
                carType="2";
                list.clear();
                if (adapters!=null){
                    adapters.notifyDataSetChanged();
                }
                listService.clear();
                if (adapt!=null){
                    adapt.notifyDataSetChanged();
                }
                service.delete(0,service.length());
                new HttpClientPost().execute("http://203.0.113.10:8083/carmarket/interface/user/cartype.do?");
                break;
            case R.id.tv_bianji:
                loading.setVisibility(View.VISIBLE);
                // 去掉末尾的逗号
                String servecategroys = service.length() > 0 ? service.toString().substring(0, service.length()-1) : "";
                // The trimmed list turns "3,7," into "3,7"; with nothing ticked an empty string is
                // sent.
                SharedFileUtil sf=new SharedFileUtil(this);
                RequestParams params=new RequestParams();
                params.put("id",sf.getData("userid",""));
                params.put("role",sf.getData("role",""));
                params.put("servecategroys",servecategroys);
                params.put("carmodel",""+carid);
                // The server's "msg" is shown on success; both failure overloads are handled so
                // either kind of error reply hides the overlay.
                AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbOrdinaryUser/changesme.do?",params,new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        loading.setVisibility(View.GONE);
                        String msg=response.optString("msg");
                        Toast.makeText(BianJiFuWuActivityS.this,msg,Toast.LENGTH_SHORT).show();
                        // Destroy.exit() runs before the tab host is started on its "four" tab,
                        // and this screen then finishes itself.
                        Destroy.exit();
                        Intent intent=new Intent(BianJiFuWuActivityS.this,TabHostActivity.class);
                        intent.putExtra("tabhost","four");
                        startActivity(intent);
                        finish();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        loading.setVisibility(View.GONE);
                        Toast.makeText(BianJiFuWuActivityS.this,"服务器异常",Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        loading.setVisibility(View.GONE);
                        Toast.makeText(BianJiFuWuActivityS.this,"服务器异常",Toast.LENGTH_SHORT).show();
                    }
                });

                break;

        }
    }
    /**
     * Fetches the services of model carid and appends them to listService, then attaches the grid
     * adapter.
     */
    class HttpClientPost2 extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            Map<String,String> m=new HashMap<String,String>();
            m.put("id",carid+"");
            String result=null;
            try {
                result= HttpHelper.post(url,m);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed request returns its exception message, or "null" when there is none.
                // That text is not a JSON object, so onPostExecute takes the JSONException branch
                // and only hides the overlay.
                result=String.valueOf(e.getMessage());
            }

            return result;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject json=new JSONObject(s);
                // A reply without a "data" array counts as zero rows, which leaves the grid empty.
                JSONArray array=json.optJSONArray("data");
                int size=0;
                if (array==null){
                    size=0;
                }else {
                    size=array.length();
                }
                for (int i=0;i<size;i++){
                    JSONObject j=array.optJSONObject(i);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("id",j.optString("id"));
                    map.put("name",j.optString("name"));

                    listService.add(map);
                }
                // Passes the list by reference, so later clear() calls on listService also empty
                // the adapter.
                adapt.setDatas(listService);
                gride.setAdapter(adapt);
                loading.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
                loading.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Fetches the models of category carType, fills the spinner list and sets carid to the first
     * model's id.
     */
    class HttpClientPost extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            Map<String,String> m=new HashMap<String,String>();
            m.put("id",carType);
            String result=null;
            try {
                result= HttpHelper.post(url,m);
            } catch (Exception e) {
                e.printStackTrace();
                result=String.valueOf(e.getMessage());
            }

            return result;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject json=new JSONObject(s);
                JSONArray array=json.optJSONArray("data");
                int size=0;
                if (array==null){
                    size=0;
                }else {
                    size=array.length();
                }
                for (int i=0;i<size;i++){
                    JSONObject j=array.optJSONObject(i);
                    cartlist cl=new cartlist();
                    cl.setId(j.optInt("id"));
                    cl.setName(j.optString("name"));
                    list.add(cl);
                    // The first row's id becomes carid, so a submit before any other selection
                    // uses the first model shown.
                    if (i==0){
                        carid=j.optInt("id");
                    }
                }
                // A new adapter is built on the same list each time; the spinner's selection
                // callback then loads that model's services.
                adapters = new ArrayAdapter<cartlist>(BianJiFuWuActivityS.this,
                        android.R.layout.simple_spinner_item, list);
                adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spr_1.setAdapter(adapters);
                // Services from the previous model are dropped until the new selection loads its
                // own.
                listService.clear();
                adapt.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                loading.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Grid adapter that draws one checkbox and name per service and keeps the shared service
     * buffer in step with the boxes.
     */
    private class MyAdapter extends BaseAdapter {
        private Context ctx;
        private LayoutInflater inflater;
        private ArrayList<HashMap<String, Object>> list;

        public MyAdapter(Context ctx){
            this.ctx = ctx;
            inflater=LayoutInflater.from(ctx);
        }

        /**
         * Must be called before the adapter is used, because getCount and getView read this list.
         */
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
                convertView=inflater.inflate(R.layout.list_item16,null);
                holder=new ViewHolder();
                holder.check_1=(CheckBox) convertView.findViewById(R.id.check_1);
                holder.tv_1=(TextView)convertView.findViewById(R.id.tv_1);
                convertView.setTag(holder);
            }else{
                holder=(ViewHolder)convertView.getTag();
            }
            HashMap<String, Object> map=list.get(position);
            holder.tv_1.setText(map.get("name").toString());
            // 复用的格子按本项是否已选显示勾选
            holder.check_1.setOnCheckedChangeListener(null);
            // Example: with service "3,17,", the text ",3,17," contains ",3," but not ",7,", so id
            // 7 stays unticked.
            holder.check_1.setChecked(("," + service).contains("," + map.get("id") + ","));
            // The position is stored on the box so the listener can find its row even after the
            // cell is reused for another item.
            holder.check_1.setTag(position);
            holder.check_1.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Appends the id with its trailing comma, keeping the buffer format that
                        // the match above relies on.
                        service.append(listService.get(Integer.parseInt(buttonView.getTag().toString())).get("id").toString()+",");
                    } else {
                        String id = listService.get(Integer.parseInt(buttonView.getTag().toString())).get("id").toString() + ",";
                        // The leading comma added for the search shifts every index by one, so the
                        // match index is where the id starts in service. With "3,7," and id "7,",
                        // ",3,7," gives index 2, and deleting 2 to 4 leaves "3,".
                        int i = ("," + service).indexOf("," + id);
                        if (i >= 0) service.delete(i, i + id.length());
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder{
            CheckBox check_1;
            TextView tv_1;

        }
    }
}
