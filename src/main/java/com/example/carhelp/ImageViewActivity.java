/*
 * Shows a full-screen, swipeable gallery of the images in UrlCommon.list, opening at the position
 * passed in the "index" extra. onCreate calls initListViews once per list entry to build a
 * black-backed ImageView whose image ImageLoader fills in asynchronously. It then wraps the
 * finished views in MyPageAdapter and moves the ViewPager to the requested page. The page listener
 * records the selected page in count, and the Back key finishes the activity.
 */
package com.example.carhelp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.Options;
import com.example.carhelp.tools.UrlCommon;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageViewActivity extends Activity {
    	private ViewPager pager;
    	private ArrayList<View> listViews = null;
    	List<HashMap<String, Object>> imageList = null;
    	protected ImageLoader imageLoader = ImageLoader.getInstance();
    	DisplayImageOptions options=Options.getListOptions(R.drawable.shopzwf);
    	private int count;
    	private MyPageAdapter adapter;
    	int index;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo2);
        Destroy.addActivity(ImageViewActivity.this);
       Intent intent=getIntent();
       // The index arrives as a string extra, and Integer.parseInt throws NumberFormatException if
       // it is missing or not numeric; for example, "2" opens the third image.
       index=Integer.parseInt(intent.getStringExtra("index"));
        imageList=UrlCommon.list;
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setOnPageChangeListener(pageChangeListener);
        // Each entry's "image" value goes through toString, so an entry without that key throws
        // NullPointerException. An empty list leaves listViews null, and the adapter then reports
        // zero pages.
        for(int i=0;i<imageList.size();i++){
        	initListViews( imageList.get(i).get("image").toString());
        }
        adapter = new MyPageAdapter(listViews);
        pager.setAdapter(adapter);
        // setCurrentItem comes after setAdapter because the pager has no pages to move to before
        // then.
        pager.setCurrentItem(index);
        }
    private void initListViews(String url) {
            if (listViews == null) {
            listViews = new ArrayList<View>();
   
            }
    ImageView view=new ImageView(this);
	view.setBackgroundColor(0xff000000);
	// displayImage returns at once and fills the view later, so a page shows its black background
	// until its image arrives.
	imageLoader.displayImage(url, view,options);
	view.setLayoutParams(new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
    listViews.add(view);
    }

    class MyPageAdapter extends PagerAdapter {
            private ArrayList<View> listViews;

            /**
             * size is captured when the list is set, so views added to the list later are not
             * counted until setListViews is called again.
             */
            private int size;
            public MyPageAdapter(ArrayList<View> listViews) {
                    this.listViews = listViews;
                  size = listViews == null ? 0 : listViews.size();
            }

            public void setListViews(ArrayList<View> listViews) {
                    this.listViews = listViews;
                    size = listViews == null ? 0 : listViews.size();
            }

            public int getCount() {
                    return size;
            }

            public void destroyItem(View container, int position, Object object) {
                    ((ViewPager) container).removeView(listViews.get(position % size));
            }

            public void finishUpdate(View container) {
            }

            public Object instantiateItem(View container, int position) {

                    // Any exception from addView is swallowed, and the view is still returned as
                    // the page key.
                    try {
                            ((ViewPager) container).addView(listViews.get(position % size), 0);

                    } catch (Exception e) {
                    }
                    // position % size maps the pager position onto the list; for example, position
                    // 3 with 5 views gives index 3.
                    return listViews.get(position % size);
            }

            public int getItemPosition(Object object) {
                    // POSITION_NONE marks every page as stale, so notifyDataSetChanged rebuilds
                    // all pages instead of reusing them.
                    return POSITION_NONE;

            }
            public boolean isViewFromObject(View view, Object object) {
                    // The page key returned by instantiateItem is the view itself, so an identity
                    // check is enough.
                    return view == object;
            }

    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

          	public void onPageSelected(int position) {  
                    count = position;  
            }  
            public void onPageScrollStateChanged(int state) {  
            }  
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  
            }  
           
    };

    public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
    }
    return super.onKeyDown(keyCode, event);
    }
}
