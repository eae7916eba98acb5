/*
 * Sets up the app's bottom tab bar as a TabActivity. The stored "role" picks, for "0" or "1", the
 * four tab activities and their selected and unselected icons. Each tab is then added with an
 * Intent and an inflated indicator, the "tabhost" extra optionally selects a starting tab, and
 * updateTab repaints every indicator. The listener calls updateTab again on every tab change, so
 * only the current tab shows the selected look.
 */
package com.example.carhelp;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.example.carhelp.Shop.MeActivityS;
import com.example.carhelp.Shop.XuQiuDaTingActivityS2;
import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.SharedFileUtil;

/**
 * 自定义的TabHost
 */
@SuppressWarnings("deprecation")
public class TabHostActivity extends TabActivity {
	
	/** 菜单文字 */
	private String mTextviewArray[] = { "首页", "发现", "消息", "我的" };
	/** 菜单图片 */
	int mImageViewArray1[] = new int[4];
	/**
	 * Index i holds tab i's unselected icon, while mImageViewArray1 holds the selected one;
	 * updateTab picks between them by position.
	 */
	int mImageViewArray[] = new int[4];
	/** Tab内容布局 */
	private Intent mIntent1, mIntent2, mIntent3, mIntent4;
	/**
	 * Built from still-null fields, so every entry starts null and is filled in the onCreate loop.
	 */
	private Intent mIntentArray[] = { mIntent1, mIntent2, mIntent3, mIntent4 };
	/** Tab切换内容布局 */
	private TabHost.TabSpec mTabSpec1, mTabSpec2, mTabSpec3, mTabSpec4;
	private TabHost.TabSpec mTabSpecArray[] = { mTabSpec1, mTabSpec2, mTabSpec3,
			mTabSpec4 };
	
	/**
	 * Holds the activity Class for each tab position; set only when role is "0" or "1".
	 */
	Object[] tabClasses = new Object[4];

	/** TabHost对象 */
	private TabHost mTabHost = null;
	
	String tags = "";
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhostmenu);
		Destroy.addActivity(this);
		
		mTabHost = getTabHost();
		Intent it = getIntent();
		tags = it.getStringExtra("tabhost");
		SharedFileUtil sf = new SharedFileUtil(this);
		String role = sf.getData("role", "");
		// Both roles share the last three tab kinds in shape, but role "1" uses a different first
		// tab and icon and MeActivityS in place of MeActivity.
		if("0".equals(role)){
			mImageViewArray1[0] = R.drawable.base_btn1_on;
			mImageViewArray1[1] = R.drawable.base_btn2_on;
			mImageViewArray1[2] = R.drawable.base_btn3_on;
			mImageViewArray1[3] = R.drawable.base_btn4_on;
			mImageViewArray[0] = R.drawable.base_btn1;
			mImageViewArray[1] = R.drawable.base_btn2;
			mImageViewArray[2] = R.drawable.base_btn3;
			mImageViewArray[3] = R.drawable.base_btn4;
			tabClasses[0] = FaBuXuQiuActivity.class;
			tabClasses[1] = FaXianMainActivity.class;
			tabClasses[2] = MessageActivity.class;
			tabClasses[3] = MeActivity.class;
		} else if("1".equals(role)){
			mImageViewArray1[0] = R.drawable.xqdt1;//需求大厅
			mImageViewArray1[1] = R.drawable.base_btn2_on;
			mImageViewArray1[2] = R.drawable.base_btn3_on;
			mImageViewArray1[3] = R.drawable.base_btn4_on;
			mImageViewArray[0] = R.drawable.wxqdt1;//需求大厅
			mImageViewArray[1] = R.drawable.base_btn2;
			mImageViewArray[2] = R.drawable.base_btn3;
			mImageViewArray[3] = R.drawable.base_btn4;
			tabClasses[0] = XuQiuDaTingActivityS2.class;
			tabClasses[1] = FaXianMainActivity.class;
			tabClasses[2] = MessageActivity.class;
			tabClasses[3] = MeActivityS.class;
		}
		mTabHost = getTabHost();
		// Each tab's tag is its menu label, e.g. tab 1 is tagged "发现", which is what
		// setCurrentTabByTag matches below.
		for (int i = 0; i < mTextviewArray.length; i++) {
			mIntentArray[i] = new Intent();
			mIntentArray[i].setClass(this,(Class) tabClasses[i]);
			mTabSpecArray[i] = mTabHost.newTabSpec(mTextviewArray[i]);
			mTabSpecArray[i].setIndicator(createTabView(i));
			mTabSpecArray[i].setContent(mIntentArray[i]);
			mTabHost.addTab(mTabSpecArray[i]);
		}
		
		//通过tags区别跳转到哪一个Tab，目前有4个Tab。（one、two、three、four）
		if ("one".equals(tags)) {
			mTabHost.setCurrentTabByTag(mTextviewArray[0]);
		} else if ("two".equals(tags)) {
			mTabHost.setCurrentTabByTag(mTextviewArray[1]);
		} else if ("three".equals(tags)) {
			mTabHost.setCurrentTabByTag(mTextviewArray[2]);
		} else if ("four".equals(tags)) {
			mTabHost.setCurrentTabByTag(mTextviewArray[3]);
		}
		updateTab(mTabHost);
		mTabHost.setOnTabChangedListener(new OnTabChangedListener());
	}
	/**
	 * 功能：Tab选中更新事件
	 */
	class OnTabChangedListener implements TabHost.OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {
			// The tab is already current when this fires, so the real effect is the indicator
			// repaint.
			mTabHost.setCurrentTabByTag(tabId);
			updateTab(mTabHost);
		}
	}
	/**
	 * 功能：Tab选中状态刷新
	 */
	public void updateTab(TabHost tabHost) {
		// The current tab gets its selected icon on a white background, and every other tab gets
		// its unselected icon on "#ff6422".
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			ImageView mImageView = (ImageView) view
					.findViewById(R.id.tb_img);
			
			LinearLayout ll = (LinearLayout)view.findViewById(R.id.myItemLayout);
			
			if (tabHost.getCurrentTab() == i) {
				mImageView.setImageResource(mImageViewArray1[i]);
				ll.setBackgroundColor(Color.parseColor("#ffffff"));
			} else {
				mImageView.setImageResource(mImageViewArray[i]);
				ll.setBackgroundColor(Color.parseColor("#ff6422"));
			}
		}
	}
	/**
	 * 功能：创建新的Tab
	 */
	private View createTabView(final int index) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		ImageView mImageView = (ImageView) view.findViewById(R.id.tb_img);
		// New indicators start with the selected icon; updateTab, called after all tabs are added,
		// resets the unselected ones.
		mImageView.setImageResource(mImageViewArray1[index]);
		return view;
	}
}
