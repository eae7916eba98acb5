/*
 * Exercises the post lists, product grid, shop page, comments, favourites and picture viewers end
 * to end. Each test seeds shops, users, posts, products and comments through direct server calls
 * and uploads. It then logs in through the real screens and follows the started intents with next
 * and started. Lists load asynchronously, so row counts are awaited, and XListView rows are read
 * through the helpers that skip header and footer. The helpers at the end choose the login route
 * per role, upload forms with N generated PNGs, and feed a picked picture back into a screen.
 */
package com.example.carhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import carhelp.server.Operator;

import com.amap.api.maps2d.model.Marker;
import com.example.carhelp.Shop.FaBuChanPinActivityS;
import com.example.carhelp.Shop.FaBuXinXiActivityS;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.XListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Discover, products, shop page, comments, favourites, picture viewers. */
public class DiscoverJobsTest extends AppTest {
	/**
	 * One password shared by every account, so the login helpers need only the phone number.
	 */
	static final String PWD = "password1";

	@Test
	public void ownerBrowsesPostListsDetailAndPictures() throws Exception {
		String shop = registerShop("13900000001", PWD, "11", "111", "快修店");
		// Eleven posts are one more than a page of ten. Only post 11 carries two pictures, which
		// the detail and viewer checks rely on.
		for (int i = 1; i <= 11; i++)
			upload("user/addinfo.do", i == 11 ? 2 : 0, "userid", shop, "type", "0", "title", "二手轮胎" + i,
					"details", "八成新，价格面议", "address", "北京市东城区");
		registerUser("13800000001", PWD);
		FaXianMainActivity home = discover("13800000001", false);
		AdapterView<?> banners = v(home, R.id.mg_gallery);
		waitFor(() -> banners.getAdapter() != null);
		// The test expects two banners.
		assertEquals(2, banners.getCount());
		click(home, R.id.ll_1);
		FaXianActivity list = next(home, FaXianActivity.class);
		assertEquals("二手市场", text(list, R.id.tv_title));
		XListView lv = v(list, R.id.lstv);
		// The first load shows one page of ten; the refresh clears the list and loads the same ten
		// again.
		waitFor(() -> rows(lv) == 10);
		refresh(lv);
		waitFor(() -> rows(lv) == 10);
		// Newest first: post 11 heads the list, and post 1 arrives in row 10 after the footer
		// loads the next page.
		assertEquals("二手轮胎11", text(row(lv, 0), R.id.tv_title));
		assertEquals("快修店", text(row(lv, 0), R.id.tv_company));
		more(lv);
		waitFor(() -> rows(lv) == 11);
		assertEquals("二手轮胎1", text(row(lv, 10), R.id.tv_title));
		// Position 1 is the first data row, because position 0 is the list's refresh header.
		lv.performItemClick(null, 1, 0);
		FaXianXiangQingActivity detail = next(list, FaXianXiangQingActivity.class);
		waitFor(() -> "二手轮胎11".equals(text(detail, R.id.tv_title)));
		assertEquals("八成新，价格面议|北京市东城区", texts(page(detail), R.id.tv_detils, R.id.tv_address));
		AdapterView<?> pics = v(detail, R.id.pinglunlist);
		// The two pictures uploaded with post 11.
		assertEquals(2, pics.getCount());
		// Tapping the second picture opens the viewer over both pictures, starting at index 1.
		row(pics, 1).findViewById(R.id.imageView1).performClick();
		ImageViewActivity viewer = next(detail, ImageViewActivity.class);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void vipShopPublishesPost() throws Exception {
		String shop = registerShop("13900000002", PWD, "11", "111", "快修店");
		// VIP level 1 is what makes the publish entry appear for this shop.
		Operator.grantVip(shop, "1");
		FaXianMainActivity home = discover("13900000002", true);
		click(home, R.id.ll_2);
		// The controller is kept so that the list can be paused and resumed after the form closes,
		// which makes it reload.
		ActivityController<FaXianActivity> c = Robolectric.buildActivity(FaXianActivity.class, started(home, FaXianActivity.class)).setup();
		FaXianActivity list = c.get();
		assertEquals("发布", text(list, R.id.tv_city));
		click(list, R.id.tv_city);
		FaBuXinXiActivityS form = next(list, FaBuXinXiActivityS.class);
		assertEquals("1", form.getIntent().getStringExtra("type"));
		type(form, R.id.ed_title, "新款机油上市");
		type(form, R.id.ed_details, "全合成，到店九折");
		type(form, R.id.ed_address, "北京市东城区东长安街1号");
		// One picked picture, which the detail screen later shows as a single entry.
		pick(form, R.id.btn_pic);
		click(form, R.id.btn_1);
		waitFor(() -> "发布成功".equals(toast()) && form.isFinishing());
		c.pause().resume();
		XListView lv = v(list, R.id.lstv);
		waitFor(() -> rows(lv) == 1);
		assertEquals("新款机油上市", text(row(lv, 0), R.id.tv_title));
		lv.performItemClick(null, 1, 0);
		FaXianXiangQingActivity detail = next(list, FaXianXiangQingActivity.class);
		waitFor(() -> "全合成，到店九折".equals(text(detail, R.id.tv_detils)));
		assertEquals("北京市东城区东长安街1号", text(detail, R.id.tv_address));
		assertEquals(1, ((AdapterView<?>) detail.findViewById(R.id.pinglunlist)).getCount());
	}

	@Test
	public void ownerBrowsesProductsToTheSellersShop() throws Exception {
		String maker = registerShop("13900000003", PWD, "11", "131", "轮胎厂");
		// Eleven type-1 products with the usual ten-row page, plus one type-2 product and one
		// product with cartype 2, so each filter has a distinct count.
		for (int i = 1; i <= 11; i++)
			product(maker, "1", "1", "轮胎" + i, i == 11 ? 2 : 0);
		product(maker, "1", "2", "机油", 0);
		product(maker, "2", "1", "货车轮胎", 0);
		registerUser("13800000003", PWD);
		FaXianMainActivity home = discover("13800000003", false);
		click(home, R.id.ll_5);
		FaXian2Activity g = next(home, FaXian2Activity.class);
		AdapterView<?> grid = v(g, R.id.gridview);
		waitFor(() -> grid.getAdapter() != null && grid.getCount() == 10);
		ViewGroup tabs = v(g, R.id.mRadioGroup_content2);
		// The test expects four category tabs, with tab 1 titled 机油.
		assertEquals(4, tabs.getChildCount());
		assertEquals("机油", ((TextView) ((ViewGroup) tabs.getChildAt(1)).getChildAt(0)).getText().toString());
		// The grid row shows com as the title, model after a tab, dis_price 450 first and price
		// 500 second.
		assertEquals("轮胎11说明|型号:\t205/55R16|￥450|￥500", texts(row(grid, 0), R.id.tv_title, R.id.tv_modle, R.id.tv_price, R.id.tv_price2));
		click(g, R.id.tv_all);
		waitFor(() -> grid.getCount() == 11);
		tabs.getChildAt(1).performClick();
		waitFor(() -> grid.getCount() == 1 && "机油说明".equals(text(row(grid, 0), R.id.tv_title)));
		// ll_cy switches to cartype 2 and resets the tab selection to the first tab, as the
		// assertion after it checks.
		click(g, R.id.ll_cy);
		waitFor(() -> grid.getCount() == 1 && "货车轮胎说明".equals(text(row(grid, 0), R.id.tv_title)));
		assertTrue(tabs.getChildAt(0).isSelected() && !tabs.getChildAt(1).isSelected());
		// ll_sy returns to cartype 1, back to a first page of ten.
		click(g, R.id.ll_sy);
		waitFor(() -> grid.getCount() == 10);
		row(grid, 0).findViewById(R.id.image_1).performClick();
		ChanPinXiangQingActivity detail = next(g, ChanPinXiangQingActivity.class);
		waitFor(() -> "标题：轮胎11".equals(text(detail, R.id.tv_title)));
		assertEquals("型号：205/55R16|￥450|￥500|轮胎11说明", texts(page(detail), R.id.tv_modl, R.id.tv_price, R.id.tv_price2, R.id.tv_detile));
		AdapterView<?> pics = v(detail, R.id.pinglunlist);
		assertEquals(2, pics.getCount());
		row(pics, 1).findViewById(R.id.imageView1).performClick();
		// The second picture opens the viewer at index 1.
		assertEquals("1", started(detail, ImageViewActivity.class).getStringExtra("index"));
		click(detail, R.id.image_touxiang);
		// The avatar and btn_1 both lead to the seller's page, keyed by the maker's id.
		assertEquals(maker, started(detail, ShangJiaXinXiActivity.class).getStringExtra("shopId"));
		click(detail, R.id.btn_1);
		ShangJiaXinXiActivity shop = next(detail, ShangJiaXinXiActivity.class);
		waitFor(() -> "轮胎厂".equals(text(shop, R.id.tv_name)));
	}

	@Test
	public void manufacturerPublishesProduct() throws Exception {
		String maker = registerShop("13900000004", PWD, "11", "131", "轮胎厂");
		// A certified manufacturer sees the publish entry on the product grid.
		Operator.certifyManufacturer(maker);
		FaXianMainActivity home = discover("13900000004", true);
		click(home, R.id.ll_5);
		FaXian2Activity g = next(home, FaXian2Activity.class);
		AdapterView<?> grid = v(g, R.id.gridview);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals("发布", text(g, R.id.tv_city));
		click(g, R.id.tv_city);
		FaBuChanPinActivityS form = next(g, FaBuChanPinActivityS.class);
		assertEquals("1", form.getIntent().getStringExtra("cartype"));
		Spinner sp = v(form, R.id.sp_type);
		// The spinner fills from the server, so it is awaited; selection 1 is the category behind
		// tab 1, where the product then shows.
		waitFor(() -> sp.getCount() == 4);
		sp.setSelection(1);
		type(form, R.id.ed_title, "全合成机油");
		type(form, R.id.ed_model, "5W-30");
		type(form, R.id.ed_price, "300");
		type(form, R.id.ed_dis_price, "260");
		type(form, R.id.ed_com, "厂家直供机油");
		pick(form, R.id.btn_pic);
		click(form, R.id.btn_1);
		waitFor(() -> "发布成功".equals(toast()) && form.isFinishing());
		((ViewGroup) g.findViewById(R.id.mRadioGroup_content2)).getChildAt(1).performClick();
		waitFor(() -> grid.getCount() == 1);
		View item = row(grid, 0);
		// In the grid, com stands as the title and dis_price as the price.
		assertEquals("厂家直供机油|￥260", texts(item, R.id.tv_title, R.id.tv_price));
		item.findViewById(R.id.image_1).performClick();
		ChanPinXiangQingActivity detail = next(g, ChanPinXiangQingActivity.class);
		waitFor(() -> "标题：全合成机油".equals(text(detail, R.id.tv_title)));
		// The detail shows the full price 300 in tv_price2.
		assertEquals("型号：5W-30|￥300", texts(page(detail), R.id.tv_modl, R.id.tv_price2));
		assertEquals(1, ((AdapterView<?>) detail.findViewById(R.id.pinglunlist)).getCount());
	}

	@Test
	public void shopPageFromTheMapWarnsBeforeCallingAndNavigates() throws Exception {
		// The shop is registered at the device position, so it shows among the owner's nearby
		// services.
		registerShop("13900000006", PWD, "11", "111", "快修店");
		registerUser("13800000006", PWD);
		MainActivity m = next(login("13800000006", PWD), MainActivity.class);
		AdapterView<?> services = v(m, R.id.nolist);
		waitFor(() -> services.getAdapter() != null && services.getCount() > 0);
		// Choosing the first service places the shops on the map; the marker titled newLL0 is
		// awaited because markers arrive asynchronously.
		services.performItemClick(row(services, 0), 0, 0);
		Marker[] k = new Marker[1];
		waitFor(() -> {
			for (Marker x : m.mMapView.getMap().getMapScreenMarkers())
				if ("newLL0".equals(x.getTitle())) k[0] = x;
			return k[0] != null;
		});
		m.getInfoWindow(k[0]).findViewById(R.id.tv_go).performClick();
		ShangJiaXinXiActivity page = next(m, ShangJiaXinXiActivity.class);
		waitFor(() -> "快修店".equals(text(page, R.id.tv_name)));
		// Entered from the map, the phone icon first shows a warning popup instead of dialing.
		click(page, R.id.image_phone);
		View pop = shadowOf(page.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("温馨提示：为保障您的权益，请先【发布需求】或首选VIP认证商家交易，拨打电话时，提前说明是通过车必帮平台拨打的。",
				text(pop, R.id.popupwindow_pisition));
		assertEquals(View.VISIBLE, pop.findViewById(R.id.popupwindow_send).getVisibility());
		assertNull(shadowOf(page).getNextStartedActivity());
		// Only the popup's phone entry starts an ACTION_CALL to the shop's number.
		pop.findViewById(R.id.popupwindow_tel).performClick();
		Intent call = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000006", call.getDataString());

		// A package with the navigation app's name makes the route button hand the intent to that
		// package.
		PackageInfo amap = new PackageInfo();
		amap.packageName = "com.autonavi.minimap";
		shadowOf(page.getPackageManager()).installPackage(amap);
		click(page, R.id.image_luxian);
		Intent nav = shadowOf(page).getNextStartedActivity();
		assertEquals("com.autonavi.minimap", nav.getPackage());
		assertTrue(nav.getDataString(), nav.getDataString().matches("androidamap://navi\\?sourceApplication=appname&poiname=fangheng&lat=39\\.9\\d+&lon=116\\.3\\d+&dev=1&style=2"));
		// Without the package, the route button asks first. Negative just closes the dialog with
		// no intent; positive finishes the page and opens a download address.
		shadowOf(page.getPackageManager()).deletePackage("com.autonavi.minimap");
		click(page, R.id.image_luxian);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到没有安装高德地图，是否下载安装？", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !ask.isShowing());
		assertNull(shadowOf(page).getNextStartedActivity());
		click(page, R.id.image_luxian);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> page.isFinishing());
		assertEquals("http://shouji.baidu.com/software/9720391.html", shadowOf(page).getNextStartedActivity().getDataString());
	}

	@Test
	public void shopPageShowsProfileCertificatesAndPagedCommentsAndTakesAFavourite() throws Exception {
		// Two service codes give the service grid two entries; row 1 shows the second one's name.
		String shop = registerShop("13900000007", PWD, "11", "111,112", "快修店");
		call("tbOrdinaryUser/editsme.do", "userid", shop, "name", "快修店", "people", "王师傅", "phone", "13900000007",
				"email", "", "address", "北京市东城区", "descript", "专业维修二十年");
		// VIP level 2 shows the ico_v2 badge, and the two certificate pictures become the two
		// children of mRadioGroup_content.
		Operator.grantVip(shop, "2");
		upload("tbOrdinaryUser/renzheng.do", 2, "userid", shop);
		upload("user/addinfo.do", 0, "userid", shop, "type", "3", "title", "周末洗车五折", "details", "仅限周末", "address", "北京市东城区");
		String me = registerUser("13800000007", PWD);
		// The level is i % 3 + 1. Comment 11 gets 11 % 3 + 1 = 3, shown as 差评, comment 10 gets 2
		// (中评) and comment 9 gets 1 (好评), matching the newest-first rows.
		for (int i = 1; i <= 11; i++)
			call("tbMessage/addcomment.do", "userid", me, "shopid", shop, "level", "" + (i % 3 + 1), "com", "评论" + i);
		FaXianMainActivity home = discover("13800000007", false);
		click(home, R.id.ll_4);
		FaXianActivity list = next(home, FaXianActivity.class);
		XListView posts = v(list, R.id.lstv);
		waitFor(() -> rows(posts) == 1);
		row(posts, 0).findViewById(R.id.image_1).performClick();
		ShangJiaXinXiActivity page = next(list, ShangJiaXinXiActivity.class);
		waitFor(() -> "快修店".equals(text(page, R.id.tv_name)));
		assertEquals(page.getResources().getDrawable(R.drawable.ico_v2).getConstantState(),
				((ImageView) page.findViewById(R.id.tv_level)).getDrawable().getConstantState());
		// The page shows the phone with its middle four digits masked.
		assertEquals("139****0007|北京市东城区|专业维修二十年", texts(page(page), R.id.tv_name2, R.id.tv_address, R.id.tv_detalis));
		ViewGroup certs = v(page, R.id.mRadioGroup_content);
		assertEquals(2, certs.getChildCount());
		certs.getChildAt(1).performClick();
		assertEquals("1", started(page, ImageViewActivity.class).getStringExtra("index"));
		AdapterView<?> services = v(page, R.id.noScrollgridview);
		assertEquals("钣金喷漆", text(row(services, 1), R.id.btn_1));
		click(page, R.id.image_phone);
		// Reached from a post, the phone icon dials at once, unlike the map route.
		assertEquals("tel:13900000007", shadowOf(page).getNextStartedActivity().getDataString());
		click(page, R.id.image_collection);
		waitFor(() -> "收藏成功".equals(toast()));
		// A second favourite of the same shop is refused by the server.
		click(page, R.id.image_collection);
		waitFor(() -> "您已收藏过该商家".equals(toast()));

		AdapterView<?> firsts = v(page, R.id.nolist);
		// The shop page shows only the first ten comments; tapping one opens the full list, which
		// pages like the post list.
		assertEquals(10, firsts.getCount());
		assertEquals("评论11|差评", texts(row(firsts, 0), R.id.tv_comment2, R.id.tv_state));
		firsts.performItemClick(null, 0, 0);
		CommentActivity c = next(page, CommentActivity.class);
		XListView lv = v(c, R.id.lstv);
		waitFor(() -> lv.getAdapter() != null && rows(lv) == 10);
		refresh(lv);
		waitFor(() -> rows(lv) == 10);
		assertEquals("差评|中评|好评", text(row(lv, 0), R.id.tv_state) + "|" + text(row(lv, 1), R.id.tv_state) + "|" + text(row(lv, 2), R.id.tv_state));
		more(lv);
		waitFor(() -> rows(lv) == 11);
		assertEquals("评论1", text(row(lv, 10), R.id.tv_comment2));
	}

	@Test
	public void favouritesAreListedOpenedAndRemoved() throws Exception {
		String near = registerShop("13900000008", PWD, "11", "111", "快修店");
		String wash = registerShop("13900000009", PWD, "11", "121", "洗车店");
		String me = registerUser("13800000008", PWD);
		call("tbCollection/addcollection.do", "userid", me, "id", near);
		call("tbCollection/addcollection.do", "userid", me, "id", wash);
		MeActivity mine = owner("13800000008", R.id.re_4, MeActivity.class);
		click(mine, R.id.re_mycollect);
		CollectionActivity c = next(mine, CollectionActivity.class);
		XListView lv = v(c, R.id.lstv);
		waitFor(() -> rows(lv) == 2);
		// The later favourite comes first. 0.0km because the shop stands at the device position.
		assertEquals("洗车店|0.0km", texts(row(lv, 0), R.id.tv_name, R.id.tv_size));
		lv.performItemClick(null, 1, 0);
		ShangJiaXinXiActivity p = next(c, ShangJiaXinXiActivity.class);
		// A shop page opened from the favourites hides its favourite button.
		assertEquals(View.GONE, p.findViewById(R.id.image_collection).getVisibility());
		waitFor(() -> "洗车店".equals(text(p, R.id.tv_name)));
		row(lv, 1).findViewById(R.id.image_1).performClick();
		ShangJiaXinXiActivity p2 = next(c, ShangJiaXinXiActivity.class);
		waitFor(() -> "快修店".equals(text(p2, R.id.tv_name)));
		assertEquals(View.GONE, p2.findViewById(R.id.image_collection).getVisibility());
		// Removing a favourite drops that row from the list.
		row(lv, 0).findViewById(R.id.image_collect).performClick();
		waitFor(() -> "已取消收藏".equals(toast()) && rows(lv) == 1);
		assertEquals("快修店", text(row(lv, 0), R.id.tv_name));
	}

	@Test
	public void reportedNonVipNonManufacturerShopIsRefused() throws Exception {
		// A shop with neither VIP nor certification gets a refusal toast and no form.
		String shop = registerShop("13900000010", PWD, "11", "111", "快修店");
		FaXianMainActivity home = discover("13900000010", true);
		click(home, R.id.ll_1);
		FaXianActivity list = next(home, FaXianActivity.class);
		click(list, R.id.tv_city);
		assertEquals("对不起，您不是VIP客户，请到您的个人中心申请VIP", toast());
		click(home, R.id.ll_5);
		FaXian2Activity g = next(home, FaXian2Activity.class);
		click(g, R.id.tv_city);
		assertEquals("对不起，您不是认证厂家，请联系QQ10000或拨打010-55501234开通认证", toast());
		assertNull(shadowOf(g).getNextStartedActivity());

		String me = registerUser("13800000010", PWD);
		// Reporting needs a demand the shop replied to; once reported, all five tiles refuse.
		String d = replied(me, shop);
		call("tbMessage/Report.do", "id", d, "shopid", shop);
		FaXianMainActivity reported = discover("13900000010", true);
		for (int id : new int[] { R.id.ll_1, R.id.ll_2, R.id.ll_3, R.id.ll_4, R.id.ll_5 }) {
			// Resetting the toasts makes each assertion see only the toast from this tile.
			ShadowToast.reset();
			click(reported, id);
			assertEquals("对不起，您已被举报", toast());
		}
		assertNull(shadowOf(reported).getNextStartedActivity());
	}

	@Test
	public void discoverWithoutBannersOrCategoriesHidesItsLoadingScreens() throws Exception {
		// A backend with no Discover banners and no product categories set up.
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "server", "seed.json")), "UTF-8"));
		JSONArray banners = seed.getJSONArray("banners");
		// Removing from the end keeps the indexes of unvisited entries valid.
		for (int i = banners.length() - 1; i >= 0; i--)
			if ("found".equals(banners.getJSONObject(i).getString("place"))) banners.remove(i);
		seed.remove("categories");
		File f = File.createTempFile("seed", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), seed.toString().getBytes("UTF-8"));
		// The reset reads the seed from this copy. The property is cleared in finally, so later
		// resets use the default seed again.
		System.setProperty("carhelp.seed", f.getPath());
		try {
			call("test/reset.do");
			registerUser("13800000011", PWD);
			FaXianMainActivity home = discover("13800000011", false);
			// The loading view must hide even when there is nothing to show.
			waitFor(() -> home.findViewById(R.id.loading).getVisibility() == View.GONE);
			click(home, R.id.ll_5);
			FaXian2Activity g = next(home, FaXian2Activity.class);
			waitFor(() -> g.findViewById(R.id.loading).getVisibility() == View.GONE);
		} finally {
			System.clearProperty("carhelp.seed");
		}
	}

	@Test
	public void failedPostDetailAndUnknownShopAreTold() throws Exception {
		Robolectric.buildActivity(ShangJiaXinXiActivity.class, new Intent().putExtra("shopId", "999")).setup();
		waitFor(() -> "商家不存在".equals(toast()));
		// Stores a user id the way a login does, before the detail screen opens.
		new SharedFileUtil(RuntimeEnvironment.getApplication()).saveData("userid", registerUser("13800000010", PWD));
		Robolectric.buildActivity(FaXianXiangQingActivity.class, new Intent().putExtra("id", "999")).setup();
		// After the not-found toast the progress dialog must be dismissed too.
		waitFor(() -> "信息不存在".equals(toast()) && !ShadowDialog.getLatestDialog().isShowing());
		offline(() -> {
			Robolectric.buildActivity(FaXianXiangQingActivity.class, new Intent().putExtra("id", "1")).setup();
			// The dialog is taken before waiting, so the check is on the dialog this screen
			// opened.
			Dialog d = ShadowDialog.getLatestDialog();
			waitFor(() -> "服务器异常".equals(toast()) && !d.isShowing());
		});
	}

	// --- helpers ---

	/** Logs in and opens the Discover tab the way each role reaches it. */
	static FaXianMainActivity discover(String tel, boolean shop) throws Exception {
		// Car owners reach the tab through a tile on the map. Shops land straight on the tab host,
		// where tab 1 holds this screen.
		if (!shop)
			return owner(tel, R.id.re_2, FaXianMainActivity.class);
		TabHostActivity tabs = next(login(tel, PWD), TabHostActivity.class);
		tabs.getTabWidget().getChildAt(1).performClick();
		return tab(tabs, FaXianMainActivity.class);
	}

	/** A car owner logs in, lands on the map and opens the tab of a tile there. */
	static <T extends Activity> T owner(String tel, int tile, Class<T> type) throws Exception {
		MainActivity m = next(login(tel, PWD), MainActivity.class);
		click(m, tile);
		return tab(next(m, TabHostActivity.class), type);
	}

	/** The current tab's screen. */
	static <T extends Activity> T tab(TabHostActivity tabs, Class<T> type) {
		// The screen the tab content shadow built and resumed for the current tab.
		Activity a = tabs.getLocalActivityManager().getCurrentActivity();
		assertEquals(type, a.getClass());
		return type.cast(a);
	}

	/** The owner's demand, which the shop replied to; returns the demand id. */
	static String replied(String me, String shop) throws Exception {
		// The demand is placed at the device position so the shop can reply to it; the reply
		// carries a price.
		String d = call("tbDemand/release.do", "userid", me, "title", "换机油", "content", "换机油", "address", "北京市东城区", "optionId", "111",
				"carid", "11", "cartype", "1", "latitude", "" + LAT, "longitude", "" + LNG).getJSONObject("data").getString("id");
		call("tbMessage/grab.do", "userid", shop, "id", d, "serviceName", "换机油", "price", "200");
		return d;
	}

	static void product(String shop, String cartype, String typeid, String title, int pics) throws Exception {
		upload("user/addproduct.do", pics, "userid", shop, "cartype", cartype, "typeid", typeid, "title", title,
				"model", "205/55R16", "price", "500", "dis_price", "450", "com", title + "说明");
	}

	/** Sends a form with n pictures as the app's screens do. */
	static void upload(String path, int n, String... kv) throws Exception {
		Map<String, File> f = new HashMap<String, File>();
		// Fields are named pic1 to picN, each backed by a fresh 8×8 PNG.
		for (int i = 1; i <= n; i++)
			f.put("pic" + i, png("pic" + i + ".png"));
		send(path, f, kv);
	}

	/** Taps the picture button and hands back a picked file. */
	static void pick(Activity a, int button) throws Exception {
		click(a, button);
		// The picture button starts an activity for a result, and the result is answered with a
		// file URI.
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("pick.png"))));
	}

	@SuppressWarnings("unchecked")
	static <V extends View> V v(Activity a, int id) {
		return (V) a.findViewById(id);
	}

	static View page(Activity a) {
		return a.getWindow().getDecorView();
	}
}
