/*
 * Carousel adapter for a Gallery. For every position it makes a new full-size ImageView, stretched
 * to fit, that loads the item's image address. The item's url value is stored as the view's tag so
 * a click handler can read it back.
 */
package com.example.carhelp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.example.carhelp.R;
import com.example.carhelp.tools.Options;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

/**
 * 轮播图：每项显示 image；项中有 url 时以它作为标签。
 */
public class MGalleryAdapter extends BaseAdapter {
	private Context context;
	private List list;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = Options.getListOptions(R.drawable.shopzwf);

	public MGalleryAdapter(Context context, List list) {
		this.context = context;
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
		// A new view is built on every call, and convertView is ignored.
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		// Items are raw-typed, so each one must be a HashMap with an "image" value; url may be
		// absent, which gives a null tag.
		HashMap<String, Object> map = (HashMap<String, Object>) list.get(position);
		imageLoader.displayImage(map.get("image").toString(), imageView, options);
		imageView.setTag(map.get("url"));
		return imageView;
	}
}
