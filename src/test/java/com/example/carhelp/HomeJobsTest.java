/*
 * Robolectric tests that drive the car owner's screens against the app's server. Each test first
 * seeds users, shops, demands and replies through the inherited registration and call helpers. It
 * then opens activities and polls with waitFor until async loads land. Finally it checks views,
 * toasts and started intents, and often reads the result back from the server as JSON. The private
 * helpers at the end set the device's last known position, log in and walk to a given screen, and
 * find map markers by title. The position must be set before login, because distances on the map
 * and in reply lists are measured from it.
 */
package com.example.carhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import carhelp.server.Operator;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.Marker;
import com.example.carhelp.Shop.XuQiuXiangQingActivityS;
import com.example.carhelp.tools.DialogUtil;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.XListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HomeJobsTest extends AppTest {

	@Test
	public void homeMapShowsNearbyShopsOfATappedService() throws Exception {
		// Three shops offer option 111, and the first also offers 112. The fourth offers only 121,
		// so tapping the first service should bring up exactly three shops.
		String plain = registerShop("13900000001", "password1", "11", "111,112", "快修店");
		String escort = registerShop("13900000002", "password2", "11", "111", "护航店");
		// The VIP levels give the three matching shops three different marker colours and toasts.
		// The plain shop is left at level 0.
		Operator.grantVip(escort, "2");
		String certified = registerShop("13900000003", "password3", "11", "111", "认证店");
		Operator.grantVip(certified, "1");
		registerShop("13900000004", "password4", "11", "121", "洗车店");
		MainActivity m = home("13800000001");
		AdapterView<?> services = (AdapterView<?>) m.findViewById(R.id.nolist);
		// The service list loads asynchronously, so the test polls for all 8 rows before reading
		// row 0.
		waitFor(() -> services.getCount() == 8);
		assertEquals("发动机维修", text(row(services, 0), R.id.tv_1));
		assertEquals(2, ((AdapterView<?>) m.findViewById(R.id.mg_gallery)).getCount());
		waitFor(() -> text(m, R.id.textview_auto_roll).length() > 0);
		assertEquals("欢迎使用车帮：发布需求，附近商家为您服务       交易时请选择认证商家       ", text(m, R.id.textview_auto_roll));

		services.performItemClick(row(services, 0), 0, 0);
		// locaData holds one entry per matching shop: the three shops with 111, but not the
		// 121-only shop.
		waitFor(() -> m.locaData.size() == 3);
		m.mMapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(13)); // zoomed out: the shops 1.11 km away come into view
		// Four markers are the three shops plus the device's own marker, which is checked at the
		// end of the test.
		waitFor(() -> markers(m).size() == 4);
		// Marker titles newLL0..2 follow the locaData order, so index i pairs a shop with its
		// expected hue: plain 0, escort 120, certified 30.
		float[] hues = { 0f, 120f, 30f }; // vip 0, 2, 1
		for (int i = 0; i < 3; i++)
			assertTrue(marker(m, "newLL" + i).getIcons().get(0).getBitmap().sameAs(BitmapDescriptorFactory.defaultMarker(hues[i]).getBitmap()));
		assertEquals(LAT - 0.0063, marker(m, "newLL0").getPosition().latitude, 0.0005); // Baidu position converted for the map
		// The window the map asks the screen for when a marker is tapped.
		View window = m.getInfoWindow(marker(m, "newLL1"));
		assertEquals("护航店", text(window, R.id.tv_company));
		// The device sits 0.01 degrees of latitude north of the shops, and one degree is about 111
		// km, so the shown distance is 1.11.
		assertEquals("1.11", text(window, R.id.tv_distants));
		// Each service name is followed by a space, which is why the text ends in one. A shop with
		// two services shows both, each with its space.
		assertEquals("发动机维修 ", text(window, R.id.tv_service));
		// Asking for an info window also toasts a message chosen by the shop's VIP level, here
		// level 2.
		waitFor(() -> "护航会员，大胆交易".equals(toast()));
		window.findViewById(R.id.tv_go).performClick();
		// The go button opens the shop page and passes the shop's id and mapJoin = 1.
		Intent shop = started(m, ShangJiaXinXiActivity.class);
		assertEquals(escort, shop.getStringExtra("shopId"));
		assertEquals(1, shop.getIntExtra("mapJoin", 0));
		View first = m.getInfoWindow(marker(m, "newLL0"));
		assertEquals("快修店", text(first, R.id.tv_company));
		assertEquals("发动机维修 钣金喷漆 ", text(first, R.id.tv_service));
		waitFor(() -> "普通会员，谨慎交易".equals(toast()));
		// Index 0 of locaData is the plain shop, which matches marker newLL0 and its level-0 hue.
		assertEquals(plain, m.locaData.get(0).get("id"));
		m.getInfoWindow(marker(m, "newLL2"));
		waitFor(() -> "认证会员，放心交易".equals(toast()));
		for (Marker own : markers(m)) // the device's own marker has no title and no shop
			if (own.getTitle() == null) assertEquals("加载失败,请稍后再试!", text(m.getInfoWindow(own), R.id.tv_company));
	}

	@Test
	public void homeWithoutNetworkSaysSoAndClearsTheLoadingView() throws Exception {
		registerUser("13800000002", "password1");
		// Logging in once while online stores the session, so MainActivity can be built directly
		// once the network is cut.
		started(login("13800000002", "password1"), MainActivity.class);
		offline(() -> {
			// The screen is built while offline, so its first load fails. That must both toast the
			// server error and hide the loading view.
			MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor(() -> "服务器异常".equals(toast()));
			assertEquals(View.GONE, m.findViewById(R.id.loading).getVisibility());
		});
	}

	@Test
	public void carTypeSwitchShowsTheNoticesOnce() throws Exception {
		MainActivity m = home("13800000001");
		AdapterView<?> services = (AdapterView<?>) m.findViewById(R.id.nolist);
		waitFor(() -> text(m, R.id.textview_auto_roll).length() > 0);
		((TextView) m.findViewById(R.id.textview_auto_roll)).setText("");
		// Switching the car type reloads the service list, and row 1 changes to the other type's
		// second service.
		click(m, R.id.btn_2);
		waitFor(() -> services.getCount() == 8 && "底盘维修".equals(text(row(services, 1), R.id.tv_1)));
		waitFor(() -> text(m, R.id.textview_auto_roll).length() > 0);
		// An exact match, rather than a contains check, shows that the notice was written once and
		// not appended to itself.
		assertEquals("欢迎使用车帮：发布需求，附近商家为您服务       交易时请选择认证商家       ", text(m, R.id.textview_auto_roll));
	}

	@Test
	public void publishDemandThroughFormMapAndPhotos() throws Exception {
		// Both shops are in category 23 but offer different options, so only the first should be
		// told about a 231 demand.
		String parts = registerShop("13900000001", "password1", "23", "231", "配件店");
		String other = registerShop("13900000002", "password2", "23", "232", "刹车店");
		MainActivity m = home("13800000001");
		click(m, R.id.re_1);
		FaBuXuQiuActivity f = (FaBuXuQiuActivity) tab(m);
		AdapterView<?> grid = (AdapterView<?>) f.findViewById(R.id.noScrollgridview);
		// The demand tab's grid is filled asynchronously, so the test waits for the adapter and
		// its two entries.
		waitFor(() -> grid.getAdapter() != null && grid.getCount() == 2);
		click(f, R.id.ll_cy);
		Spinner models = (Spinner) f.findViewById(R.id.spr_1);
		// Opening the car picker fills a four-entry model spinner. The grid still shows the
		// default model's services at that point.
		waitFor(() -> models.getCount() == 4 && grid.getCount() == 2 && "发动机维修".equals(text(row(grid, 0), R.id.tv_1)));
		// Picking model 2 reloads the grid, and its first entry becomes the service whose demand
		// is later sent.
		models.setSelection(2);
		waitFor(() -> grid.getCount() == 2 && "轮胎配件".equals(text(row(grid, 0), R.id.tv_1)));
		row(grid, 0).findViewById(R.id.ll_main).performClick();
		FaBuXuQiu2Activity s = next(f, FaBuXuQiu2Activity.class);
		assertEquals("服务项目：轮胎配件", text(s, R.id.tv_name));

		click(s, R.id.btn_submit);
		// The empty-form check runs without a server call, so the toast can be read at once
		// without waiting.
		assertEquals("请填写完整信息", toast());
		type(s, R.id.et_title, "更换轮胎");
		type(s, R.id.et_content, "左前轮爆胎，需要更换");
		click(s, R.id.tv_map);
		SelectMapActivity map = next(s, SelectMapActivity.class);
		// A tap in the centre of the map picks a point, and the screen toasts the address
		// reverse-geocoded for it.
		tap((MapView) map.findViewById(R.id.bmapView));
		waitFor(() -> "北京市东城区东长安街1号".equals(toast()));
		click(map, R.id.tv_select);
		Intent back = started(map, FaBuXuQiu2Activity.class);
		// The chosen point comes back as lat and lng extras on the intent that returns to the
		// form.
		assertTrue(back.getDoubleExtra("lat", 0) > 39);
		// The form is rebuilt from that returned intent, and it must still show the title typed
		// before the map was opened.
		s = Robolectric.buildActivity(FaBuXuQiu2Activity.class, back).setup().get();
		assertEquals("更换轮胎", text(s, R.id.et_title));
		click(s, R.id.tv_addpic);
		// The picture picker's result is faked with a PNG file URI. The form then shows one
		// thumbnail in ll_pic.
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("photo.png"))));
		assertEquals(1, ((LinearLayout) s.findViewById(R.id.ll_pic)).getChildCount());
		click(s, R.id.btn_submit);
		waitFor(() -> "发布成功".equals(toast()));
		started(s, MyXuQiuActivity.class);

		// Only the shop offering option 231 receives a message about the demand, and its state is
		// "5".
		JSONObject note = messages(parts, "1").getJSONObject(0);
		assertEquals("5", note.getString("state"));
		assertEquals(0, messages(other, "1").length());
		JSONObject d = call("tbDemand/ReleaseDtail.do", "detaileID", note.getString("recomid")).getJSONObject("data");
		assertEquals("更换轮胎", d.getString("title"));
		// The saved car model name reflects the spinner choice made above.
		assertEquals("大型货车-汽配服务", d.getString("carmodelName"));
		assertEquals(1, d.getJSONArray("imagesList").length());
	}

	@Test
	public void myDemandsOpenDeleteAndAskForReplies() throws Exception {
		String me = registerUser("13800000001", "password1");
		String first = demand(me, "111", "换机油");
		String second = demand(me, "112", "补漆");
		MyXuQiuActivity my = myDemands("13800000001");
		AdapterView<?> lv = (AdapterView<?>) my.findViewById(R.id.lstv);
		// The two seeded demands are listed newest first, so row 0 is the second one.
		waitFor(() -> rows(lv) == 2);
		// With the network slowed, two refreshes overlap. The list must still settle at two rows
		// rather than four.
		Operator.slowNetwork(() -> { // a second refresh while the first one's page is on its way
			my.onRefresh();
			my.onRefresh();
		});
		waitFor(() -> rows(lv) == 2);
		// The sleep lets any late page from the first refresh arrive before the final row count is
		// checked.
		Thread.sleep(300);
		waitFor(() -> rows(lv) == 2);
		assertEquals("补漆的描述", text(row(lv, 0), R.id.tv_title));
		assertEquals("等待商家回复", text(row(lv, 0), R.id.tv_state));

		// Click positions run one ahead of row indexes: position 1 is row 0, and the long-click at
		// position 2 below is row 1.
		lv.performItemClick(row(lv, 0), 1, 0);
		XuQiuXiangQingActivityS detail = next(my, XuQiuXiangQingActivityS.class);
		assertEquals(second, detail.getIntent().getStringExtra("id"));
		// Opened from the owner's own list, the detail screen hides btn_1.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_1).getVisibility());
		waitFor(() -> text(detail, R.id.tv_title).contains("补漆"));

		// The reply icon on a row opens the reply list for that demand's id, not the detail
		// screen.
		row(lv, 0).findViewById(R.id.iv_1).performClick();
		assertEquals(second, started(my, QiangDanXiangQing.class).getStringExtra("id"));

		// The long-click on row 1 picks the older demand, and the context menu's delete item
		// removes it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 1), 2, 0);
		my.onContextItemSelected(new RoboMenuItem(R.id.item_detel));
		waitFor(() -> "删除成功".equals(toast()));
		assertEquals(1, rows(lv));
		// The deleted demand is gone on the server too: its detail call returns success "false".
		assertEquals("false", call("tbDemand/ReleaseDtail.do", "detaileID", first).getString("success"));
		assertEquals(1, call("tbMessage/mememand.do", "userid", me, "currNo", "1").getJSONArray("data").length());
	}

	@Test
	public void acceptingAReplySettlesTheDemand() throws Exception {
		String me = registerUser("13800000001", "password1");
		String d = demand(me, "131", "买轮胎");
		String a = registerShop("13900000001", "password1", "13", "131", "配件店");
		String b = registerShop("13900000002", "password2", "13", "131", "轮胎店");
		// Shop a replies with every field and one picture, and b replies with brand and price
		// only. Nine more shops, with tels 13900000013 to 13900000021, bring the total to 11
		// replies.
		send("tbMessage/grab.do", Collections.singletonMap("pic1", png("photo.png")), "userid", a, "id", d, "brand", "米其林",
				"model", "205/55R16", "price", "450", "address", "北京市东城区", "com", "可上门安装");
		call("tbMessage/grab.do", "userid", b, "id", d, "brand", "玲珑", "price", "300");
		for (int i = 3; i <= 11; i++)
			call("tbMessage/grab.do", "userid", registerShop("139000000" + (10 + i), "password1", "13", "131", "店" + i), "id", d, "price", "300");

		// The device is placed 0.01 degrees north, which gives the 1.11km shown on shop a's row.
		device(LAT + 0.01, LNG);
		MyXuQiuActivity my = myDemands("13800000001");
		AdapterView<?> lv = (AdapterView<?>) my.findViewById(R.id.lstv);
		waitFor(() -> rows(lv) == 1);
		row(lv, 0).findViewById(R.id.iv_1).performClick();
		QiangDanXiangQing q = next(my, QiangDanXiangQing.class);
		AdapterView<?> shops = (AdapterView<?>) q.findViewById(R.id.lstv);
		// The first page holds 10 replies. The service type text, loaded separately, must also
		// have arrived.
		waitFor(() -> rows(shops) == 10 && "小型客车-汽配服务".equals(q.TypeSerivces));
		// Loading more fetches the second page, which holds only the 11th reply.
		more((XListView) shops);
		waitFor(() -> rows(shops) == 11 && "店11".equals(text(row(shops, 10), R.id.tv_name)));
		assertEquals("配件店", text(row(shops, 0), R.id.tv_name));
		assertEquals("成交数:\t0", text(row(shops, 0), R.id.tv_number));
		assertEquals("1.11km", text(row(shops, 0), R.id.tv_size));
		// Shop b's reply screen is opened first and kept, so it can later try to accept after a
		// deal is done.
		row(shops, 1).findViewById(R.id.tv_see).performClick();
		HuiFuXinXiActivity other = next(q, HuiFuXinXiActivity.class);
		row(shops, 0).findViewById(R.id.tv_see).performClick();
		HuiFuXinXiActivity h = next(q, HuiFuXinXiActivity.class);
		waitFor(() -> "配件店".equals(text(h, R.id.tv_name)));
		assertEquals("米其林", text(h, R.id.tv_pinpai));
		assertEquals("205/55R16", text(h, R.id.tv_modl));
		assertEquals("450元", text(h, R.id.tv_price));
		assertEquals("可上门安装", text(h, R.id.tv_detalis));
		// The one picture sent with a's reply shows as one child in the image strip.
		assertEquals(1, ((LinearLayout) h.findViewById(R.id.mRadioGroup_content)).getChildCount());

		// Accepting the reply toasts success and returns to the tabs on "three". Shop a's message
		// moves to state "7", and the order list names a as the shop.
		click(h, R.id.btn_1);
		waitFor(() -> "交易成功，请等待商家联系您".equals(toast()));
		assertEquals("three", started(h, TabHostActivity.class).getStringExtra("tabhost"));
		JSONObject won = messages(a, "1").getJSONObject(0);
		assertEquals("7", won.getString("state"));
		JSONObject list = call("tbMessage/orderlist.do", "id", d);
		assertEquals("1", list.getString("flag"));
		assertEquals(a, list.getJSONArray("data").getJSONObject(0).getString("shopid"));

		waitFor(() -> "轮胎店".equals(text(other, R.id.tv_name)));
		click(other, R.id.btn_1);
		// Accepting a second reply on the same demand is refused once the demand is settled.
		waitFor(() -> "该需求已成交".equals(toast()));
	}

	@Test
	public void replyScreenFollowsTheServiceKind() throws Exception {
		String me = registerUser("13800000001", "password1");
		String shop = registerShop("13900000001", "password1", "11", "111,141", "万能店");
		// The engine demand's reply carries serviceName, and the towing demand's reply carries
		// route and tonnage fields. The service kind decides which reply screen opens.
		call("tbMessage/grab.do", "userid", shop, "id", demand(me, "111", "修发动机"), "serviceName", "发动机大修", "price", "800");
		call("tbMessage/grab.do", "userid", shop, "id", demand(me, "141", "托运"), "tofrom", "北京", "termini", "天津", "tonnage", "2", "price", "500");
		MyXuQiuActivity my = myDemands("13800000001");
		AdapterView<?> lv = (AdapterView<?>) my.findViewById(R.id.lstv);
		waitFor(() -> rows(lv) == 2);
		// The arrays line up with the list rows, newest first. Row 0 is the towing demand, which
		// opens HuiFuXinXi3Activity and shows its destination. Row 1 opens HuiFuXinXi2Activity and
		// shows the service name.
		Class<?>[] screens = { HuiFuXinXi3Activity.class, HuiFuXinXi2Activity.class };
		int[] field = { R.id.tv_end, R.id.tv_service };
		String[] shown = { "天津", "发动机大修" };
		for (int i = 0; i < 2; i++) {
			row(lv, i).findViewById(R.id.iv_1).performClick();
			QiangDanXiangQing q = next(my, QiangDanXiangQing.class);
			AdapterView<?> shops = (AdapterView<?>) q.findViewById(R.id.lstv);
			// The test also waits for the service type to load before tapping, since the reply
			// screen is picked after that.
			waitFor(() -> rows(shops) == 1 && q.TypeSerivces.length() > 0);
			row(shops, 0).findViewById(R.id.tv_see).performClick();
			@SuppressWarnings("unchecked")
			Activity h = next(q, (Class<Activity>) screens[i]);
			int id = field[i];
			String want = shown[i];
			waitFor(() -> want.equals(text(h, id)));
		}
		DialogUtil.progressdialog = null; // no progress dialog shown yet in this process
		offline(() -> {
			for (Class<? extends Activity> c : Arrays.asList(HuiFuXinXiActivity.class, HuiFuXinXi2Activity.class, HuiFuXinXi3Activity.class)) {
				// Each reply screen is built offline with an empty intent, so its load fails into
				// an error alert and hides its loading view.
				Activity h = Robolectric.buildActivity(c, new Intent()).setup().get();
				waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
						&& "服务器交互错误！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
				assertEquals(View.GONE, h.findViewById(R.id.loading).getVisibility());
				// Resetting the shadow alert keeps the next iteration from matching the dialog
				// shown by this one.
				ShadowAlertDialog.reset();
			}
		});
	}

	@Test
	public void settledDemandIsReportedOnceAndCommented() throws Exception {
		String me = registerUser("13800000001", "password1");
		String d = demand(me, "111", "换机油");
		String shop = registerShop("13900000001", "password1", "11", "111", "快修店");
		call("tbMessage/grab.do", "userid", shop, "id", d, "serviceName", "换机油", "price", "200");
		// The shop's reply is marked through the order id from the owner's first message, which
		// settles the demand.
		call("tbMessage/shopReply.do", "id", messages(me, "0").getJSONObject(0).getString("orderid"));
		MyXuQiuActivity my = myDemands("13800000001");
		AdapterView<?> lv = (AdapterView<?>) my.findViewById(R.id.lstv);
		waitFor(() -> rows(lv) == 1);
		row(lv, 0).findViewById(R.id.iv_1).performClick();
		// A settled demand opens QiangDanXiangQing2 rather than QiangDanXiangQing.
		QiangDanXiangQing2 q = next(my, QiangDanXiangQing2.class);
		ListView shops = (ListView) q.findViewById(R.id.lstv);
		waitFor(() -> rows(shops) == 1);
		// A pull-to-refresh must still leave exactly one row.
		refresh(shops);
		waitFor(() -> rows(shops) == 1);
		assertEquals("快修店", text(row(shops, 0), R.id.tv_name));
		// The shop's deal count reads 1 after the settled order.
		assertEquals("成交数:\t1", text(row(shops, 0), R.id.tv_number));

		row(shops, 0).findViewById(R.id.image_jubao).performClick();
		waitFor(() -> "举报成功".equals(toast()));
		// The report raises the shop's reportNum, read back through its login data. A second
		// report by the same owner is refused.
		assertEquals(1, call("user/login.do", "tel", "13900000001", "pwd", "password1").getJSONObject("data").getInt("reportNum"));
		waitFor(() -> rows(shops) == 1);
		row(shops, 0).findViewById(R.id.image_jubao).performClick();
		waitFor(() -> "您已举报过该商家".equals(toast()));

		row(shops, 0).findViewById(R.id.image_comment).performClick();
		ShangJiaXinXiActivity page = next(q, ShangJiaXinXiActivity.class);
		// Opening the shop page from a settled demand passes over = "1". That lets the comment
		// panel open.
		assertEquals("1", page.getIntent().getStringExtra("over"));
		click(page, R.id.image_scomment);
		assertEquals(View.VISIBLE, page.findViewById(R.id.re_comment2).getVisibility());
		// With the third grade icon picked, the comment is stored with grade "2".
		click(page, R.id.ig_3);
		page.ed_1.setText("服务很好");
		page.btn_1.performClick();
		waitFor(() -> "评论成功".equals(toast()));
		assertEquals(shop, started(page, CommentActivity.class).getStringExtra("shopId"));
		JSONObject c = call("tbOrdinaryUser/shopUserInfo.do", "shopid", shop, "userId", me, "currNo", "1").getJSONArray("comment").getJSONObject(0);
		assertEquals("服务很好", c.getString("content"));
		assertEquals("2", c.getString("grade"));
	}

	@Test
	public void drivingRouteIsDrawnToThePoint() throws Exception {
		registerUser("13800000001", "password1");
		started(login("13800000001", "password1"), MainActivity.class);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), XianLuGuiHuaActivity.class);
		i.putExtra("latitude", LAT + 0.02);
		i.putExtra("longitude", LNG);
		XianLuGuiHuaActivity r = Robolectric.buildActivity(XianLuGuiHuaActivity.class, i).setup().get();
		// The route page shows a progress dialog while it plans, so the test waits for it to close
		// before counting markers.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		List<Marker> route = ((MapView) r.findViewById(R.id.mapView)).getMap().getMapScreenMarkers();
		// The three markers include a start and an end. Both are checked against the same 0.0063
		// latitude shift as the home map.
		assertEquals(3, route.size());
		for (Marker k : route)
			if (k.getTitle().equals("起点")) assertEquals(LAT - 0.0063, k.getPosition().latitude, 0.0005);
			else if (k.getTitle().equals("终点")) assertEquals(LAT + 0.02 - 0.0063, k.getPosition().latitude, 0.0005);
		// without a saved position of its own the page says so and closes
		new SharedFileUtil(r).saveData("latitude", "");
		// A blank saved latitude means the screen has no start point: it toasts at once and
		// finishes.
		XianLuGuiHuaActivity none = Robolectric.buildActivity(XianLuGuiHuaActivity.class, i).setup().get();
		assertEquals("无法获取您的位置，请稍后重试", toast());
		assertTrue(none.isFinishing());
	}

	// --- helpers ---

	private static void device(double lat, double lng) {
		// The last known GPS position is set on the shadow LocationManager, with the current time
		// as its fix time.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** A car owner, registered and logged in 1.11 km north of the shops, on the home map. */
	private static MainActivity home(String tel) throws Exception {
		registerUser(tel, "password1");
		// The position is set before login, so the home screen measures shop distances from 0.01
		// degrees north of LAT.
		device(LAT + 0.01, LNG);
		return next(login(tel, "password1"), MainActivity.class);
	}

	/** Logs in and goes home → "我的" → "我的需求". */
	private static MyXuQiuActivity myDemands(String tel) throws Exception {
		MainActivity m = next(login(tel, "password1"), MainActivity.class);
		// re_4 opens the owner's own tab, and re_myxuqiu on that tab opens the demand list.
		click(m, R.id.re_4);
		Activity me = tab(m);
		click(me, R.id.re_myxuqiu);
		return next(me, MyXuQiuActivity.class);
	}

	/** The screen on the tab that the given screen's tile opened. */
	private static Activity tab(Activity from) throws Exception {
		// Tabs run as child activities, so the visible screen is the TabHostActivity's current
		// local activity.
		return next(from, TabHostActivity.class).getLocalActivityManager().getCurrentActivity();
	}

	private static String demand(String user, String option, String title) throws Exception {
		// carid is the first two digits of the option and cartype is the first one. For option
		// "111" that gives carid "11" and cartype "1". The helper returns the new demand's id.
		return call("tbDemand/release.do", "userid", user, "title", title, "content", title + "的描述", "address", "北京市东城区",
				"optionId", option, "carid", option.substring(0, 2), "cartype", option.substring(0, 1),
				"latitude", "" + LAT, "longitude", "" + LNG).getJSONObject("data").getString("id");
	}

	private static JSONArray messages(String userid, String role) throws Exception {
		// role is "1" when a shop's messages are read and "0" for a car owner's. Only the first
		// page is read.
		return call("tbMessage/message.do", "userid", userid, "role", role, "currNo", "1").getJSONArray("data");
	}

	private static List<Marker> markers(MainActivity m) {
		return m.mMapView.getMap().getMapScreenMarkers();
	}

	private static Marker marker(MainActivity m, String title) {
		for (Marker k : markers(m)) if (title.equals(k.getTitle())) return k;
		// An unmatched title fails the test and names the missing marker.
		throw new AssertionError("no marker " + title);
	}

	/** A tap in the middle of a map. */
	private static void tap(View v) throws Exception {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The down and up events are 50 ms apart at the view's centre. Idling the main looper for
		// 500 ms lets the map's tap handling and callbacks run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
	}
}
