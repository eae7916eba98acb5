/*
 * List adapter that renders one comment per map in list and reuses row views through a ViewHolder
 * stored as the view tag. Each map must contain the keys tv_comment2, tv_time, state and image_1.
 * The state code is turned into a rating word, and image_1 is loaded as the avatar.
 */
package com.example.carhelp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.carhelp.R;
import com.example.carhelp.tools.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 商家评论列表：头像、评分、时间、内容。
 * state 为评分：1 好评，2 中评，3 差评。
 */
public class CommentAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> list;
	private Activity activity;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options.getListOptions(R.drawable.tou);

	public CommentAdapter(Context context, ArrayList<HashMap<String, Object>> list, Activity activity) {
		this.list = list;
		this.activity = activity;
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
		// A new row is inflated and its views looked up only when no recycled view is offered;
		// otherwise the holder saved in the tag gives the same views without searching again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_comment, null);
			holder.image_1 = (ImageView) convertView.findViewById(R.id.image_1);
			holder.tv_state = (TextView) convertView.findViewById(R.id.tv_state);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_comment2 = (TextView) convertView.findViewById(R.id.tv_comment2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> map = list.get(position);
		// toString() is called on each value, so every key must be present and non-null.
		holder.tv_comment2.setText(map.get("tv_comment2").toString());
		holder.tv_time.setText(map.get("tv_time").toString());
		String state = map.get("state").toString();
		// Any code other than 1, 2 or 3, such as "0", clears the label; this matters because a
		// recycled row would otherwise keep the previous row's text.
		if ("1".equals(state)) {
			holder.tv_state.setText("好评");
		} else if ("2".equals(state)) {
			holder.tv_state.setText("中评");
		} else if ("3".equals(state)) {
			holder.tv_state.setText("差评");
		} else {
			holder.tv_state.setText("");
		}
		imageLoader.displayImage(map.get("image_1").toString(), holder.image_1, options);
		return convertView;
	}

	class ViewHolder {
		ImageView image_1;
		TextView tv_state;
		TextView tv_time;
		TextView tv_comment2;
	}
}
