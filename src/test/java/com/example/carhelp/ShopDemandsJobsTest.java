/*
 * Robolectric tests of a shop's work with owners' demands: the home map with services, notice and
 * nearby shops, and the paged demand hall with its model switch. They also cover reply forms for
 * each service kind, the three tabs of the shop's bids, form validation and duplicate replies, and
 * withdrawn demands and reported shops. demand() releases owners' demands 0.01° north of the
 * device, and grab() posts a reply and finds its id. detail() builds the demand screen from a
 * captured intent and waits until it has loaded. reply() drives the route from a message row
 * through the detail and form back to the server. Results are checked on screen and again through
 * server queries.
 */
package com.example.carhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import carhelp.server.Operator;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.example.carhelp.Shop.FragmentQD;
import com.example.carhelp.Shop.FragmentQD2;
import com.example.carhelp.Shop.FragmentQD3;
import com.example.carhelp.Shop.MeActivityS;
import com.example.carhelp.Shop.QDHuiFuActivityS;
import com.example.carhelp.Shop.QDHuiFuActivityS2;
import com.example.carhelp.Shop.QDHuiFuActivityS3;
import com.example.carhelp.Shop.WoDeQiangDanActivityS;
import com.example.carhelp.Shop.XuQiuDaTingActivityS;
import com.example.carhelp.Shop.XuQiuDaTingActivityS2;
import com.example.carhelp.Shop.XuQiuXiangQingActivityS;

import java.io.File;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ShopDemandsJobsTest extends AppTest {
	static final String PWD = "password1";

	/** A car owner's demand 0.01° north of the device (1.11 km), released as FaBuXuQiu2Activity sends it (with a photo: multipart). */
	static String demand(String owner, String title, String option, File... pic) throws Exception {
		// carid is the first two characters of the option and cartype the first. For example,
		// "131" gives carid "13" and cartype "1".
		String[] kv = { "userid", owner, "title", title, "content", title + "，请尽快联系", "address", "北京市东城区", "optionId", option,
				"carid", option.substring(0, 2), "cartype", option.substring(0, 1), "latitude", "" + (LAT + 0.01), "longitude", "" + LNG };
		if (pic.length == 0) return call("tbDemand/release.do", kv).getJSONObject("data").getString("id");
		// With a picture, the same fields are sent as a multipart request with the file as part
		// "pic1", and the raw response is parsed.
		return new JSONObject(send("tbDemand/release.do", Collections.singletonMap("pic1", pic[0]), kv)).getJSONObject("data").getString("id");
	}

	static String grab(String shop, String demand) throws Exception {
		call("tbMessage/grab.do", "userid", shop, "id", demand, "serviceName", "更换零件", "price", "300", "com", "今天可修");
		JSONArray a = call("tbMessage/orderlist.do", "id", demand).getJSONArray("data");
		// Finds the reply by shopid, so it works when several shops replied. It returns null if
		// this shop has none.
		for (int i = 0; i < a.length(); i++) if (shop.equals(a.getJSONObject(i).getString("shopid"))) return a.getJSONObject(i).getString("id");
		return null;
	}

	static boolean loaded(Activity a) {
		// Only for activities that have a R.id.loading view.
		return a.findViewById(R.id.loading).getVisibility() == View.GONE;
	}

	static XuQiuXiangQingActivityS detail(Intent i) throws Exception {
		XuQiuXiangQingActivityS d = Robolectric.buildActivity(XuQiuXiangQingActivityS.class, i).setup().get();
		waitFor(() -> loaded(d));
		return d;
	}

	@Test
	public void shopHomeMapShowsServicesNoticeAndNearbyShops() throws Exception {
		registerShop("13800000011", PWD, "11", "111,112", "快修店");
		String escort = registerShop("13800000012", PWD, "11", "111", "护航店");
		Operator.grantVip(escort, "2");
		started(login("13800000011", PWD), TabHostActivity.class);
		XuQiuDaTingActivityS2 h = Robolectric.buildActivity(XuQiuDaTingActivityS2.class).setup().get();
		ListView services = h.findViewById(R.id.nolist);
		TextView notice = h.findViewById(R.id.textview_auto_roll);
		// The services list and the scrolling notice both fill in from the server. The list has
		// eight entries and the gallery two.
		waitFor(() -> services.getCount() == 8 && notice.length() > 0);
		assertEquals("发动机维修", text(services.getAdapter().getView(0, null, services), R.id.tv_1));
		assertEquals(2, ((AdapterView<?>) h.findViewById(R.id.mg_gallery)).getCount());
		String once = "商家请及时回复附近用户的需求       ";
		assertEquals(once, notice.getText().toString());

		services.performItemClick(null, 0, 0);
		MapView map = h.findViewById(R.id.bmapViews);
		// Three markers: the two registered shops plus the device's own, which has no title. The
		// marker titled "newLL0" is taken as 快修店.
		waitFor(() -> map.getMap().getMapScreenMarkers().size() == 3);
		Marker[] shops = new Marker[2];
		for (Marker k : map.getMap().getMapScreenMarkers()) if (k.getTitle() != null) shops[k.getTitle().equals("newLL0") ? 0 : 1] = k;
		View w = h.getInfoWindow(shops[0]);
		// The first shop is at the device's position, so the distance reads 0.0, and each shop
		// lists its services.
		assertEquals("快修店|0.0|发动机维修 钣金喷漆 ", text(w, R.id.tv_company) + "|" + text(w, R.id.tv_distants) + "|" + text(w, R.id.tv_service));
		// Opening a shop's info window also shows a toast for its membership level, which differs
		// for the shop given VIP 2.
		waitFor(() -> "普通会员，谨慎交易".equals(toast()));
		w = h.getInfoWindow(shops[1]);
		assertEquals("护航店|发动机维修 ", text(w, R.id.tv_company) + "|" + text(w, R.id.tv_service));
		waitFor(() -> "护航会员，大胆交易".equals(toast()));
		w.findViewById(R.id.tv_go).performClick();
		Intent shop = started(h, ShangJiaXinXiActivity.class);
		assertEquals(escort, shop.getStringExtra("shopId"));
		// The go button opens the shop's page with its id and mapJoin set to 1.
		assertEquals(1, shop.getIntExtra("mapJoin", 0));
		for (Marker own : map.getMap().getMapScreenMarkers()) // the shop's own marker has no title
			if (own.getTitle() == null) assertEquals("加载失败,请稍后再试!", text(h.getInfoWindow(own), R.id.tv_company));

		// An array holder so the anonymous watcher can count the notice updates.
		int[] shown = { 0 };
		notice.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { shown[0]++; }
		});
		click(h, R.id.btn_2);
		assertEquals(services.getAdapter().getCount(), services.getCount());
		// After btn_2 the list keeps its adapter's count, and the notice updates again to the same
		// text it showed before.
		waitFor(() -> shown[0] == 1);
		assertEquals("底盘维修", text(services.getAdapter().getView(1, null, services), R.id.tv_1));
		assertEquals(once, notice.getText().toString());
	}

	@Test
	public void demandHallListsNearbyDemandsOfTheChosenServicePaged() throws Exception {
		registerShop("13800000021", PWD, "11", "111", "快修店");
		String owner = registerUser("13800000022", PWD);
		// Eleven engine demands, one under option 121 and one under 211: the hall first shows only
		// the shop's own service.
		for (int i = 1; i <= 11; i++) demand(owner, "发动机异响" + i, "111");
		demand(owner, "洗车打蜡", "121");
		String truck = demand(owner, "货车刹车失灵", "211");
		started(login("13800000021", PWD), TabHostActivity.class);
		XuQiuDaTingActivityS hall = Robolectric.buildActivity(XuQiuDaTingActivityS.class).setup().get();
		ListView list = hall.findViewById(R.id.lstv), services = hall.findViewById(R.id.nolist);
		Spinner models = hall.findViewById(R.id.spr_1);
		// The first page holds 10 demands, newest first. A refresh keeps it at 10.
		waitFor(() -> rows(list) == 10 && "发动机异响11".equals(text(row(list, 0), R.id.tv_name)));
		refresh(list);
		waitFor(() -> rows(list) == 10);
		assertEquals("小型客车-维修服务", models.getSelectedItem().toString());
		assertEquals("发动机维修", text(services.getAdapter().getView(0, null, services), R.id.tv_1));
		View r = row(list, 0);
		// The 0.01° offset that demand() applies shows as 1.11km.
		assertEquals("1.11km", text(r, R.id.tv_size));
		assertTrue(text(r, R.id.tv_time).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
		waitFor(() -> rows(list) == 11 && "发动机异响1".equals(text(row(list, 10), R.id.tv_name)));

		// Position 1 is the first row. The row's image_1 opens the owner's profile instead of the
		// demand.
		list.performItemClick(r, 1, 0);
		Intent open = started(hall, XuQiuXiangQingActivityS.class);
		assertEquals(owner, open.getStringExtra("userid"));
		assertEquals("☆☆      发动机异响11   ☆☆", text(detail(open), R.id.tv_title));
		r.findViewById(R.id.image_1).performClick();
		assertEquals(owner, started(hall, WoDeZiLiaoActivity.class).getStringExtra("userid"));

		// Model item 1 lists the demand released under option 121. ll_cy switches to the truck
		// model and its demand.
		models.setSelection(1);
		waitFor(() -> rows(list) == 1 && "洗车打蜡".equals(text(row(list, 0), R.id.tv_name)));
		click(hall, R.id.ll_cy);
		waitFor(() -> rows(list) == 1 && "货车刹车失灵".equals(text(row(list, 0), R.id.tv_name)));
		assertEquals("大型货车-维修服务", models.getSelectedItem().toString());
		list.performItemClick(row(list, 0), 1, 0);
		assertEquals(truck, started(hall, XuQiuXiangQingActivityS.class).getStringExtra("id"));
	}

	@Test
	public void shopRepliesOnTheFormOfEachServiceKind() throws Exception {
		// The shop offers three kinds of service, and each kind has its own reply form.
		registerShop("13800000031", PWD, "11", "111,131,141", "快修店");
		String owner = registerUser("13800000032", PWD);
		File png = png("p.png");
		String repair = demand(owner, "发动机异响", "111", png), parts = demand(owner, "要买轮胎", "131"), freight = demand(owner, "同城搬家", "141");
		started(login("13800000031", PWD), TabHostActivity.class);
		// The message list is newest first, so row 2 is the repair demand, row 1 the parts demand
		// and row 0 the freight demand.
		MessageActivity m = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView l = m.findViewById(R.id.lstv);
		waitFor(() -> rows(l) == 3);

		XuQiuXiangQingActivityS d = reply(m, 2, QDHuiFuActivityS2.class, png, R.id.ed_service, "更换火花塞", R.id.ed_price, "300", R.id.ed_com, "今天可修");
		assertEquals("发动机异响，请尽快联系|北京市东城区|小客车/小型客车-维修服务/发动机维修",
				text(d, R.id.tv_comm) + "|" + text(d, R.id.tv_address) + "|" + text(d, R.id.tv_type));
		// The detail screen's comment list shows the reply just sent.
		assertEquals(1, ((ListView) d.findViewById(R.id.pinglunlist)).getAdapter().getCount());
		reply(m, 1, QDHuiFuActivityS3.class, png, R.id.ed_brand, "米其林", R.id.ed_model, "205/55R16", R.id.ed_price, "1600",
				R.id.ed_address, "东城区配件城", R.id.ed_com, "含安装");
		reply(m, 0, QDHuiFuActivityS.class, png, R.id.ed_tofrom, "东城区", R.id.ed_termini, "海淀区", R.id.ed_tonnage, "2吨",
				R.id.ed_price, "500", R.id.ed_com, "当天送达");
		// Each form's fields are read back from the server under its own names.
		assertEquals("更换火花塞|300|今天可修", sent(repair, "serviceName", "price", "com"));
		assertEquals("米其林|205/55R16|1600|东城区配件城|含安装", sent(parts, "brand", "model", "price", "address", "com"));
		assertEquals("东城区|海淀区|2吨|500|当天送达", sent(freight, "tofrom", "termini", "tonnage", "price", "com"));
	}

	/** The fields of the one reply to the demand, as the server keeps them, joined by "|". */
	static String sent(String demand, String... names) throws Exception {
		// Reads the first reply in the order list, so it expects the demand to have exactly one.
		String id = call("tbMessage/orderlist.do", "id", demand).getJSONArray("data").getJSONObject(0).getString("id");
		JSONObject r = call("tbMessage/Reply.do", "id", id).getJSONObject("data");
		StringBuilder b = new StringBuilder();
		for (String n : names) b.append(b.length() > 0 ? "|" : "").append(r.getString(n));
		return b.toString();
	}

	/** Opens message row i (a new demand), replies on the form of its kind with the fields given and a photo; returns the detail. */
	private XuQiuXiangQingActivityS reply(MessageActivity m, int i, Class<? extends Activity> form, File png, Object... idText) throws Exception {
		((ListView) m.findViewById(R.id.lstv)).performItemClick(null, i + 1, 0);
		XuQiuXiangQingActivityS d = detail(started(m, XuQiuXiangQingActivityS.class));
		click(d, R.id.btn_1);
		Activity f = next(d, form);
		for (int k = 0; k < idText.length; k += 2) type(f, (Integer) idText[k], (String) idText[k + 1]);
		click(f, R.id.btn_pic);
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		click(f, R.id.btn_1);
		waitFor(f::isFinishing);
		assertEquals("回复成功，请等待用户确认", toast());
		return d;
	}

	@Test
	public void myBidsShowWonServedLostAndConfirmingMovesAnOrder() throws Exception {
		// The shop wins one demand; on the other, its reply loses to the rival's accepted reply.
		String shop = registerShop("13800000041", PWD, "11", "111", "快修店");
		String rival = registerShop("13800000042", PWD, "11", "111", "对手店");
		String owner = registerUser("13800000043", PWD);
		String won = demand(owner, "发动机异响", "111"), lost = demand(owner, "钣金修复", "111");
		call("tbMessage/shopReply.do", "id", grab(shop, won));
		grab(shop, lost);
		call("tbMessage/shopReply.do", "id", grab(rival, lost));
		started(login("13800000041", PWD), TabHostActivity.class);
		MeActivityS me = Robolectric.buildActivity(MeActivityS.class).setup().get();
		click(me, R.id.re_qd);
		WoDeQiangDanActivityS bids = next(me, WoDeQiangDanActivityS.class);
		ViewGroup tabs = (ViewGroup) ((ViewGroup) bids.findViewById(R.id.xiaoxituisong_tabs)).getChildAt(0);
		assertEquals("已成交|已服务|未成交", ((TextView) tabs.getChildAt(0)).getText() + "|" + ((TextView) tabs.getChildAt(1)).getText() + "|" + ((TextView) tabs.getChildAt(2)).getText());

		// list() returns null until the fragment's view exists, so the wait checks for null before
		// counting rows.
		waitFor(() -> list(bids, FragmentQD.class) != null && rows(list(bids, FragmentQD.class)) == 1);
		ListView wonList = list(bids, FragmentQD.class), served = list(bids, FragmentQD2.class);
		refresh(wonList);
		waitFor(() -> rows(wonList) == 1);
		View r = row(wonList, 0);
		assertEquals("发动机异响|1.11km", text(r, R.id.tv_name) + "|" + text(r, R.id.tv_size));
		r.findViewById(R.id.image_1).performClick();
		assertEquals(owner, started(bids, WoDeZiLiaoActivity.class).getStringExtra("userid"));
		wonList.performItemClick(r, 1, 0);
		XuQiuXiangQingActivityS d = detail(started(bids, XuQiuXiangQingActivityS.class));
		assertEquals("☆☆      发动机异响   ☆☆", text(d, R.id.tv_title));
		// A demand opened from the bids has no reply button.
		assertEquals(View.GONE, d.findViewById(R.id.btn_1).getVisibility());

		// Confirming the service moves the order off the won tab. After two refreshes the served
		// tab holds it with the state 已服务.
		r.findViewById(R.id.btn_queren).performClick();
		waitFor(() -> "已确认服务完成".equals(toast()) && rows(wonList) == 0);
		tabs.getChildAt(1).performClick();
		refresh(served);
		waitFor(() -> rows(served) == 1);
		refresh(served);
		waitFor(() -> rows(served) == 1);
		assertEquals("发动机异响，请尽快联系|已服务", text(row(served, 0), R.id.tv_name) + "|" + text(row(served, 0), R.id.tv_state));

		tabs.getChildAt(2).performClick();
		waitFor(() -> list(bids, FragmentQD3.class) != null && rows(list(bids, FragmentQD3.class)) == 1);
		ListView lostList = list(bids, FragmentQD3.class);
		refresh(lostList);
		waitFor(() -> rows(lostList) == 1);
		assertEquals("钣金修复|未成交", text(row(lostList, 0), R.id.tv_name) + "|" + text(row(lostList, 0), R.id.tv_state));
		lostList.performItemClick(row(lostList, 0), 1, 0);
		d = detail(started(bids, XuQiuXiangQingActivityS.class));
		assertEquals("☆☆      钣金修复   ☆☆", text(d, R.id.tv_title));
		assertEquals(View.GONE, d.findViewById(R.id.btn_1).getVisibility());
	}

	/**
	 * Finds the tab's fragment by class among those attached to the activity and returns its list.
	 * It returns null while none of that class is attached.
	 */
	static ListView list(WoDeQiangDanActivityS a, Class<? extends Fragment> tab) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (tab.isInstance(f)) return f.getView().findViewById(R.id.lstv);
		return null;
	}

	@Test
	public void replyFormsRefuseEmptyRequiredFieldsAndASecondReply() throws Exception {
		registerShop("13800000051", PWD, "11", "111", "快修店");
		String owner = registerUser("13800000052", PWD);
		String id = demand(owner, "发动机异响", "111");
		started(login("13800000051", PWD), TabHostActivity.class);
		Intent extras = new Intent().putExtra("service", "111").putExtra("id", id).putExtra("userid", owner);
		// Each form gets two of its fields, with another required one left empty. Every form must
		// refuse with a toast, stay open and create no reply.
		Object[][] forms = { { QDHuiFuActivityS.class, R.id.ed_tofrom, R.id.ed_price },
				{ QDHuiFuActivityS2.class, R.id.ed_price, R.id.ed_com }, { QDHuiFuActivityS3.class, R.id.ed_brand, R.id.ed_model } };
		for (Object[] c : forms) {
			Activity f = Robolectric.buildActivity((Class<? extends Activity>) c[0], extras).setup().get();
			type(f, (Integer) c[1], "东城区");
			type(f, (Integer) c[2], "300");
			click(f, R.id.btn_1);
			assertEquals(c[0] + " " + c[1], "请填写完整信息", toast());
			assertTrue(!f.isFinishing());
		}
		assertEquals(0, call("tbMessage/orderlist.do", "id", id).getJSONArray("data").length());

		// The first complete reply succeeds and closes the form. The second is refused by the
		// server, and its form stays open.
		for (int n = 0; n < 2; n++) {
			Activity f = Robolectric.buildActivity(QDHuiFuActivityS2.class, extras).setup().get();
			type(f, R.id.ed_service, "更换火花塞");
			type(f, R.id.ed_price, "300");
			click(f, R.id.btn_1);
			String said = n == 0 ? "回复成功，请等待用户确认" : "您已回复过该需求";
			waitFor(() -> said.equals(toast()));
			assertEquals(n == 0, f.isFinishing());
		}
		assertEquals(1, call("tbMessage/orderlist.do", "id", id).getJSONArray("data").length());

		// The detail screen is only created, not started, so its reply button is clicked before
		// the demand has loaded and must still open the form.
		XuQiuXiangQingActivityS early = Robolectric.buildActivity(XuQiuXiangQingActivityS.class, extras).create().get();
		click(early, R.id.btn_1); // before the demand's detail has come
		started(early, QDHuiFuActivityS2.class);
	}

	@Test
	public void withdrawnDemandClosesAndAReportedShopIsRefused() throws Exception {
		String shop = registerShop("13800000061", PWD, "11", "111", "快修店");
		String owner = registerUser("13800000062", PWD);
		String gone = demand(owner, "发动机异响", "111"), kept = demand(owner, "钣金修复", "111");
		// Deleting before the shop opens the demand: the detail shows the deletion toast and
		// finishes itself.
		call("tbDemand/delete.do", "id", gone);
		started(login("13800000061", PWD), TabHostActivity.class);
		XuQiuXiangQingActivityS d = detail(new Intent().putExtra("id", gone));
		assertEquals("用户需求已删除", toast());
		assertTrue(d.isFinishing());

		grab(shop, kept);
		call("tbMessage/Report.do", "id", kept, "shopid", shop);
		// Logs in again after the report. The hall still lists the demand, but both the row and
		// its image_1 are refused with the report toast, and nothing is started.
		started(login("13800000061", PWD), TabHostActivity.class);
		XuQiuDaTingActivityS hall = Robolectric.buildActivity(XuQiuDaTingActivityS.class).setup().get();
		ListView list = hall.findViewById(R.id.lstv);
		waitFor(() -> rows(list) == 1 && "钣金修复".equals(text(row(list, 0), R.id.tv_name)));
		list.performItemClick(row(list, 0), 1, 0);
		assertEquals("对不起，您已被举报", toast());
		row(list, 0).findViewById(R.id.image_1).performClick();
		assertEquals("对不起，您已被举报", toast());
		assertNull(shadowOf(hall).getNextStartedActivity());
	}
}
