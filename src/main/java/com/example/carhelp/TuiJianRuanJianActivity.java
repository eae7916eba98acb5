/*
 * Lists recommended apps and lets the user download and install one. onCreate posts the software
 * query (type "0"), turns each entry of the response's "data" array into a map of id, name, url
 * and pic, and hands the list to MyAdapter for the grid. Tapping a grid item opens a confirm
 * dialog; confirming shows a progress dialog and starts downFile on a new thread, which saves the
 * file as <external storage>/<name>.apk. The thread reports back through handler: down closes the
 * progress dialog and opens the installer, and failed closes it and shows a toast.
 */
package com.example.carhelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.carhelp.tools.AsyncHttpHelper;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.DialogUtil;
import com.example.carhelp.tools.MyGridViewBut;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.UrlCommon;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class TuiJianRuanJianActivity extends Activity implements View.OnClickListener {
	ImageView image_1;
	MyGridViewBut gride;
	MyAdapter adapt;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted from
	 * the download thread run on the UI thread.
	 */
	private Handler handler = new Handler();
	ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuijianruanjian);
		Destroy.addActivity(this);
		
		image_1 = (ImageView)findViewById(R.id.fankui_back);
		image_1.setOnClickListener(this);
		gride = (MyGridViewBut)findViewById(R.id.noScrollgridview);
		adapt = new MyAdapter(this);
		
		SharedFileUtil sf = new SharedFileUtil(this);
		
		RequestParams params = new RequestParams();
		params.put("type", "0");//软件分类
		// The same list field is appended to and then given to the adapter, so the adapter and
		// this callback share one list.
		AsyncHttpHelper.getInstance().post("http://203.0.113.10:8083/carmarket/interface/tbSoftware/dataList.do?", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				JSONArray orderJson = response.optJSONArray("data");
				
				// A missing or non-array "data" gives a count of 0, and the grid is still bound
				// with an empty list.
				int count = orderJson==null?0:orderJson.length();
				
				for (int i = 0; i < count; i++) {
					JSONObject json  = orderJson.optJSONObject(i);
					HashMap<String,Object> map = new HashMap<String,Object>();
					map.put("id", json.optString("id"));
					map.put("name", json.optString("name"));//产品名称
					map.put("url", json.optString("url"));//下载路径
					map.put("pic", json.optString("pic"));//图标图片
					list.add(map);
				}
				// setDatas runs before setAdapter, so getCount never sees the adapter's list while
				// it is still null.
				adapt.setDatas(list);
				gride.setAdapter(adapt);
			}

		});

		
	}


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fankui_back) {
			finish();
		}
		
	}
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<HashMap<String, Object>> list;
		private Context ctx;
		protected ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = Options.getListOptions(R.drawable.shopzwf);
		/**
		 * The list stays null until setDatas; getCount and getView read it directly.
		 */
		public MyAdapter(Context ctx) {
			this.ctx = ctx;
			inflater = LayoutInflater.from(ctx);
		}

		public void setDatas(ArrayList<HashMap<String, Object>> list) {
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
			ViewHolder holder;
			// Rows are inflated once and reused; the ViewHolder in the tag avoids repeated
			// findViewById on recycled rows.
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.list_item15,
						null);
				holder = new ViewHolder();
				holder.image_1 = (ImageView) convertView.findViewById(R.id.image_1);
				holder.tv_1 = (TextView)convertView.findViewById(R.id.tv_1);
				holder.ll_main = (LinearLayout)convertView.findViewById(R.id.ll_main);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
		
			}
			HashMap<String,Object> map = list.get(position);
			holder.tv_1.setText(map.get("name").toString());
			
			imageLoader.displayImage(map.get("pic").toString(), holder.image_1, options);
			
			// The position is stored on the row itself, so a recycled row's click reads its
			// current index. For example, a row rebound from position 2 to 7 then downloads entry
			// 7.
			holder.ll_main.setTag(position);
			holder.ll_main.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					String url = list.get(Integer.parseInt(v.getTag().toString())).get("url").toString();
					String appName = list.get(Integer.parseInt(v.getTag().toString())).get("name").toString();
					doNewVersionUpdate(url,appName);
				}
			});
			
			return convertView;
		}

		private class ViewHolder {
			ImageView image_1;
			TextView tv_1;
			LinearLayout ll_main;
			
		}
	}

	/**
	 * The positive button shows the progress dialog before starting downFile; down or failed later
	 * cancel it. The negative button only closes the dialog.
	 */
	public void doNewVersionUpdate(final String url,final String appName) {
        StringBuffer sb = new StringBuffer();
        sb.append("是否下载");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("推荐软件");
        dialog.setMessage(sb.toString());
        dialog.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                DialogUtil.showProgressDialog(TuiJianRuanJianActivity.this, "正在下载请稍候...");
                downFile(url,appName);
            }
        });
        dialog.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.cancel();
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }
	
	
	/**
	 * Runs the download on a plain thread because the blocking HttpClient call cannot run on the
	 * UI thread. A non-200 status is turned into an IOException, so it takes the same path as
	 * network errors: logged, then failed(). The connection manager is shut down in every case.
	 */
	private void downFile(final String url,final String appName) {
        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(UrlCommon.server(url));
                HttpResponse response;
                try {
                    response = client.execute(get);
                    // For example, a 404 response raises IOException("HTTP 404") and ends in the
                    // failure toast.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
                    }
                    HttpEntity entity = response.getEntity();
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    try {
                        if (is != null) {


                            // An IOException from apkFile for a bad name lands in the same catch
                            // block and ends in failed().
                            File file = apkFile(appName);
                            // Passing false truncates any earlier file with the same name instead
                            // of appending to it.
                            fileOutputStream = new FileOutputStream(file, false);
                            byte[] b = new byte[1024];
                            int charb = -1;
                            while ((charb = is.read(b)) != -1) {
                                fileOutputStream.write(b, 0, charb);
                            }
                        }
                        fileOutputStream.flush();
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    }
                    // Reached only after the streams are closed, so the installer is opened on a
                    // complete file.
                    down(appName);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    failed();
                } catch (IOException e) {
                    e.printStackTrace();
                    failed();
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }


        }.start();
    }

    /**
     * Posts to the main-thread handler because dismissing the dialog and starting an activity must
     * happen on the UI thread.
     */
    void down(final String appName) {
        handler.post(new Runnable() {
            public void run() {
                // Closes the progress dialog held in DialogUtil's static progressdialog field.
                DialogUtil.progressdialog.cancel();
                update(appName);
            }
        });
    }

    void failed() {
        handler.post(new Runnable() {
            public void run() {
                DialogUtil.progressdialog.cancel();
                Toast.makeText(TuiJianRuanJianActivity.this, "下载失败,请稍后再试!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds the same path that downFile wrote to. ACTION_VIEW with the package-archive MIME
     * type hands the file to the system installer. If the name is rejected here, it returns
     * without any message.
     */
    void update(String appName) {
        File file;
        try {
            file = apkFile(appName);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Keeps the file inside the external storage root by comparing canonical paths. The separator
     * is appended so that a sibling like "/storage/emulated/0x" does not pass as a prefix of
     * "/storage/emulated/0". For example, the name "../../x" resolves outside the root and throws
     * IOException, while "App" gives "<root>/App.apk".
     */
    private static File apkFile(String name) throws IOException {
        File base = Environment.getExternalStorageDirectory();
        File file = new File(base, name + ".apk");
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }
}
