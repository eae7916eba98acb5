/*
 * Shows three order pages in a ViewPager with a styled tab strip above it. MyPagerAdapter supplies
 * the page count and titles from its titles array and creates each page fragment once, caching it
 * in a field. onCreate sets the adapter before binding the strip, because the strip reads pages
 * and titles from it. The back image finishes the activity.
 */
package com.example.carhelp.Shop;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.example.carhelp.R;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.PagerSlidingTabStrip;

public class WoDeQiangDanActivityS extends FragmentActivity{
	private ImageView im_xiaoxituisong_back;
	private PagerSlidingTabStrip xiaoxituisong_tabs;
	private DisplayMetrics dm;
	private ViewPager xiaoxituisong_pager;
 /**
  * Cached page fragments, created on first request by MyPagerAdapter.getItem and returned again on
  * later calls.
  */
 private  FragmentQD qd;
 private  FragmentQD2 qd2;
 private  FragmentQD3 qd3;



 protected void onCreate(Bundle savedInstanceState) {
	 super.onCreate(savedInstanceState);
	 setContentView(R.layout.activity_s_wodeqiangdan);
	 Destroy.addActivity(this);
	 // Display metrics kept for setTabsValue, which converts its dp and sp sizes to pixels.
	 dm = getResources().getDisplayMetrics();
	 xiaoxituisong_pager = (ViewPager) findViewById(R.id.xiaoxituisong_pager);
	 xiaoxituisong_tabs = (PagerSlidingTabStrip) findViewById(R.id.xiaoxituisong_tabs);
	 // The adapter must be set before setViewPager, since the strip builds its tabs from the
	 // pager's adapter.
	 xiaoxituisong_pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
	 xiaoxituisong_tabs.setViewPager(xiaoxituisong_pager);
	 setTabsValue();
	 im_xiaoxituisong_back=(ImageView) findViewById(R.id.image_main);
	 im_xiaoxituisong_back.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WoDeQiangDanActivityS.this.finish();
		}
	});
 }
 /**
  * Sizes are converted through dm. On a screen with density 3, the 1dp underline becomes 3px and
  * the 4dp indicator 12px.
  */
 private void setTabsValue() {
	 // 设置Tab是自动填充满屏幕的  
     xiaoxituisong_tabs.setShouldExpand(true);  
     // 设置Tab的分割线是透明的  
     xiaoxituisong_tabs.setDividerColor(Color.TRANSPARENT);  
     // 设置Tab底部线的高度  
     xiaoxituisong_tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));  
     // 设置Tab Indicator的高度  
     xiaoxituisong_tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));  
     // 设置Tab标题文字的大小  
     xiaoxituisong_tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, dm));  
     // 设置Tab Indicator的颜色  
     xiaoxituisong_tabs.setIndicatorColor(Color.parseColor("#ff6422"));  
     // 设置选中Tab文字的颜色  
     xiaoxituisong_tabs.setSelectedTextColor(Color.parseColor("#ff6422"));  
     // 取消点击Tab时的背景色  
     xiaoxituisong_tabs.setTabBackground(0);  

 }
 public  class MyPagerAdapter extends FragmentPagerAdapter{
	 private final String [] titles={"已成交","已服务","未成交"};
	public MyPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	@Override
	public Fragment getItem(int position) {
		// Each position creates its fragment only once. Any position other than 0 to 2 returns
		// null, but getCount limits requests to those three.
		Fragment fragment=null;
		switch (position) {
		case 0:
			if (qd==null) {
				qd=new FragmentQD();
			}
			fragment=qd;
			break;
		case 1:
			if (qd2==null) {
				qd2=new FragmentQD2();
			}
			fragment=qd2;
			break;
		case 2:
			if (qd3==null) {
				qd3=new FragmentQD3();
			}
			fragment=qd3;
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// The page count is the number of titles, so adding a page needs a new title and a
		// matching case in getItem.
		return titles.length;
	}
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
	
 }

}
