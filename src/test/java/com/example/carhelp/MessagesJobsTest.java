/*
 * Robolectric tests of the message tab as both a car owner and a shop see it. Static helpers seed
 * the server through call(...) by registering an owner and two shops, releasing a demand and
 * posting a shop's reply. They then log in through LoginActivity and reach the MessageActivity
 * hosted inside TabHostActivity, waiting for its loading view to hide and rows to appear. Each
 * test moves the demand or reply into a state with further server calls, then reads rows through
 * message() and taps them through tap(). It checks the started intent, toast or dialog that state
 * produces, and checkTabs() compares the tab icons and backgrounds for each role.
 */
package com.example.carhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.example.carhelp.Shop.MeActivityS;
import com.example.carhelp.Shop.QDChengGongActivityS;
import com.example.carhelp.Shop.XuQiuDaTingActivityS2;
import com.example.carhelp.Shop.XuQiuXiangQingActivityS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MessagesJobsTest extends AppTest {
	/**
	 * The three accounts share PWD. demand() registers all three, and messages() logs in with one
	 * of them by phone number.
	 */
	static final String USER = "13900000001", SHOP = "13900000002", SHOP2 = "13900000003", PWD = "password1";

	/** A car owner, two shops offering 发动机维修 (111) and the owner's demand for it; returns {user, shop, demand, second shop}. */
	static String[] demand() throws Exception {
		String u = registerUser(USER, PWD);
		// Fills in the owner's name and address, which shopOpensItsWonDealWithDemandAndOwner later
		// expects on the shop's won-deal screen.
		call("tbOrdinaryUser/editme.do", "userid", u, "name", "李车主", "sex", "男", "email", "", "address", "北京市东城区");
		// Both shops register under the same car and option codes the demand below uses, so either
		// one can reply to it.
		String s = registerShop(SHOP, PWD, "11", "111", "快修店"), s2 = registerShop(SHOP2, PWD, "11", "111", "二号店");
		// The demand id is read from data.id of the release response. Coordinates are sent as
		// strings built from the AppTest LAT/LNG.
		String d = call("tbDemand/release.do", "userid", u, "title", "发动机异响", "content", "冷车启动有异响", "address", "北京市东城区",
				"optionId", "111", "carid", "11", "cartype", "1", "latitude", "" + LAT, "longitude", "" + LNG).getJSONObject("data").getString("id");
		return new String[] { u, s, d, s2 };
	}

	/** The shop's reply to the demand; returns the reply (order) id. */
	static String grab(String shop, String demand) throws Exception {
		call("tbMessage/grab.do", "userid", shop, "id", demand, "serviceName", "发动机维修", "price", "300", "com", "今天可修");
		// The grab response is not used for the id. The reply id is read back from the demand's
		// order list instead.
		org.json.JSONArray a = call("tbMessage/orderlist.do", "id", demand).getJSONArray("data");
		// Takes the last entry of the list as this shop's reply. In
		// otherStatesShowTheirTextAndReportedShopIsStopped the second grab's result is the id
		// passed to shopReply.do.
		return a.getJSONObject(a.length() - 1).getString("id");
	}

	/** Logs in and opens the messages tab as the app does (owner: map → 消息; shop: its tabs → 消息 tab). */
	static MessageActivity messages(String tel, boolean owner) throws Exception {
		LoginActivity login = login(tel, PWD);
		TabHostActivity tabs;
		// An owner reaches the tabs through MainActivity, where re_3 starts a TabHostActivity on
		// tab 2 (ownerTabsOpenByTabhostExtra pairs re_i with tab i). A shop lands on the tabs
		// directly after login and switches to tab 2 by clicking it.
		if (owner) {
			MainActivity main = next(login, MainActivity.class);
			click(main, R.id.re_3);
			tabs = next(main, TabHostActivity.class);
		} else {
			tabs = next(login, TabHostActivity.class);
			tabs.getTabWidget().getChildAt(2).performClick();
		}
		// The message screen runs as a child activity inside the tab host, so it is taken from the
		// host's LocalActivityManager rather than from a started intent.
		MessageActivity m = (MessageActivity) tabs.getLocalActivityManager().getCurrentActivity();
		// Also waits for at least one row, so this helper only suits accounts that already have
		// messages. Every test here creates some before calling it.
		waitFor(() -> m.findViewById(R.id.loading).getVisibility() == View.GONE && rows(lstv(m)) > 0);
		return m;
	}

	static ListView lstv(MessageActivity m) {
		return m.findViewById(R.id.lstv);
	}

	/** Title | second line | time of a row as the list shows it. */
	static String message(MessageActivity m, int i) {
		// The row's title, second line and time are joined the way texts() joins them. The
		// assertions below match that result with a literal "|".
		return texts(row(lstv(m), i), R.id.tv_title, R.id.tv_title2, R.id.tv_time);
	}

	static void tap(MessageActivity m, int i) {
		ListView lv = (ListView) m.findViewById(R.id.lstv);
		// The adapter position is one more than the row index message() reads, so tap(m, 0) clicks
		// the row shown by message(m, 0).
		lv.performItemClick(lv, i + 1, 0);
	}

	/**
	 * Asserts the host's current tab index and the class of the hosted activity. For each of the
	 * four tabs, the current one must show on[i] and a white background, and every other tab
	 * off[i] and the 0xffff6422 background.
	 */
	static void checkTabs(TabHostActivity t, int current, int[] on, int[] off, Class<?> shown) {
		TabWidget w = t.getTabWidget();
		assertEquals(current, t.getTabHost().getCurrentTab());
		assertEquals(shown, t.getLocalActivityManager().getCurrentActivity().getClass());
		for (int i = 0; i < 4; i++) {
			View v = w.getChildAt(i);
			// getCreatedFromResId reports which drawable resource the icon was loaded from, so a
			// tab is matched by resource id rather than by pixels.
			assertEquals(i == current ? on[i] : off[i], shadowOf(((ImageView) v.findViewById(R.id.tb_img)).getDrawable()).getCreatedFromResId());
			// Colours are ARGB ints: 0xffffffff is opaque white.
			assertEquals(i == current ? 0xffffffff : 0xffff6422, ((ColorDrawable) v.findViewById(R.id.myItemLayout).getBackground()).getColor());
		}
	}

	/**
	 * Indexed by tab position: OFF[i] and ON[i] are the idle and selected icons of tab i.
	 */
	static final int[] OFF = { R.drawable.base_btn1, R.drawable.base_btn2, R.drawable.base_btn3, R.drawable.base_btn4 };
	static final int[] ON = { R.drawable.base_btn1_on, R.drawable.base_btn2_on, R.drawable.base_btn3_on, R.drawable.base_btn4_on };

	/**
	 * Each of the four buttons on the owner's map starts a new TabHostActivity. next() consumes
	 * that intent, so every pass of the loop checks the host the latest click opened.
	 */
	@Test
	public void ownerTabsOpenByTabhostExtra() throws Exception {
		registerUser(USER, PWD);
		MainActivity main = next(login(USER, PWD), MainActivity.class);
		int[] re = { R.id.re_1, R.id.re_2, R.id.re_3, R.id.re_4 };
		Class<?>[] shown = { FaBuXuQiuActivity.class, FaXianMainActivity.class, MessageActivity.class, MeActivity.class };
		for (int i = 0; i < 4; i++) {
			click(main, re[i]);
			checkTabs(next(main, TabHostActivity.class), i, ON, OFF, shown[i]);
		}
	}

	@Test
	public void shopTabsStartOnTheDemandHallAndSwitch() throws Exception {
		registerShop(SHOP, PWD, "11", "111", "快修店");
		TabHostActivity t = next(login(SHOP, PWD), TabHostActivity.class);
		// Copies are changed so that the shared ON and OFF arrays stay intact for the owner test.
		// Only tab 0 of a shop shows the demand-hall icons.
		int[] on = ON.clone(), off = OFF.clone();
		on[0] = R.drawable.xqdt1;
		off[0] = R.drawable.wxqdt1;
		checkTabs(t, 0, on, off, XuQiuDaTingActivityS2.class);
		t.getTabWidget().getChildAt(2).performClick();
		checkTabs(t, 2, on, off, MessageActivity.class);
		t.getTabWidget().getChildAt(3).performClick();
		checkTabs(t, 3, on, off, MeActivityS.class);
	}

	@Test
	public void messagesListedAndPagedForBothRoles() throws Exception {
		// Together with demand() this gives 11 released demands; adding the one reply below, the
		// shop has 12 messages.
		String[] x = demand();
		for (int i = 2; i <= 11; i++)
			call("tbDemand/release.do", "userid", x[0], "title", "需求" + i, "content", "", "address", "北京市东城区", "optionId", "111",
					"carid", "11", "cartype", "1", "latitude", "" + LAT, "longitude", "" + LNG);
		grab(x[1], x[2]);
		MessageActivity m = messages(SHOP, false);
		// The first page holds 10 messages, newest first: the reply notice, then the notice for
		// 需求11.
		assertEquals(10, rows(lstv(m)));
		// The message text is the failure text. The time must be two-digit month-day and
		// hour:minute:second.
		assertTrue(message(m, 0), message(m, 0).matches("回复成功\\|您已回复需求：发动机异响，请等待用户确认交易\\|\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(message(m, 1).startsWith("新需求|附近用户发布了新需求：需求11|"));
		ListView lv = (ListView) m.findViewById(R.id.lstv);
		ListAdapter a = lv.getAdapter();
		((ViewGroup) a.getView(a.getCount() - 1, null, lv)).getChildAt(0).performClick();
		// 12 is the 11 new-demand notices plus the reply notice. Row 11, the oldest, is the first
		// demand.
		waitFor(() -> rows(lstv(m)) == 12);
		assertTrue(message(m, 11).startsWith("新需求|附近用户发布了新需求：发动机异响|"));
		call("tbDemand/release.do", "userid", x[0], "title", "需求12", "content", "", "address", "北京市东城区", "optionId", "111",
				"carid", "11", "cartype", "1", "latitude", "" + LAT, "longitude", "" + LNG);
		// A pull-to-refresh goes back to page one, so the count falls to 10 with the newest demand
		// 需求12 on top.
		refresh(lv);
		waitFor(() -> rows(lstv(m)) == 10 && message(m, 0).startsWith("新需求|附近用户发布了新需求：需求12|"));

		m.finish();
		// The owner has one message: the reply from 快修店. SHOP2 never replied in this test.
		MessageActivity u = messages(USER, true);
		assertEquals(1, rows(lstv(u)));
		assertTrue(message(u, 0).startsWith("商家回复|快修店回复了您的需求：发动机异响|"));
	}

	@Test
	public void ownerOpensRepliesOpenThenSettledOrIsToldTheDemandIsGone() throws Exception {
		String[] x = demand();
		String reply = grab(x[1], x[2]);
		MessageActivity m = messages(USER, true);
		tap(m, 0);
		assertEquals(x[2], started(m, QiangDanXiangQing.class).getStringExtra("id"));
		call("tbMessage/shopReply.do", "id", reply);
		tap(m, 0);
		assertEquals(x[2], started(m, QiangDanXiangQing2.class).getStringExtra("id"));
		call("tbDemand/delete.do", "id", x[2]);
		tap(m, 0);
		waitFor(() -> "用户需求已删除".equals(toast()));
		assertEquals(null, shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void shopOpensNewDemandOrIsToldToWait() throws Exception {
		String[] x = demand();
		grab(x[1], x[2]);
		MessageActivity m = messages(SHOP, false);
		// Row 1 is the new-demand notice, which opens the demand detail. Row 0 is the shop's own
		// reply, still awaiting the owner, which only shows a toast.
		tap(m, 1);
		Intent i = started(m, XuQiuXiangQingActivityS.class);
		assertEquals(x[2], i.getStringExtra("id"));
		// Robolectric does not launch started activities, so the detail screen is built from the
		// captured intent and then loads the demand.
		XuQiuXiangQingActivityS d = Robolectric.buildActivity(XuQiuXiangQingActivityS.class, i).setup().get();
		waitFor(() -> text(d.getWindow().getDecorView(), R.id.tv_title).contains("发动机异响"));
		assertEquals("冷车启动有异响", text(d.getWindow().getDecorView(), R.id.tv_comm));
		tap(m, 0);
		waitFor(() -> "请等待用户确认交易".equals(toast()));
	}

	@Test
	public void shopOpensItsWonDealWithDemandAndOwner() throws Exception {
		String[] x = demand();
		String reply = grab(x[1], x[2]);
		call("tbMessage/shopReply.do", "id", reply);
		MessageActivity m = messages(SHOP, false);
		assertTrue(message(m, 0).startsWith("交易成功|用户选择了您的回复：发动机异响|"));
		tap(m, 0);
		Intent i = started(m, QDChengGongActivityS.class);
		// The won-deal screen is given the reply id as orderid, and from it shows both the demand
		// and the owner's profile.
		assertEquals(reply, i.getStringExtra("orderid"));
		View v = Robolectric.buildActivity(QDChengGongActivityS.class, i).setup().get().getWindow().getDecorView();
		waitFor(() -> "发动机异响".equals(text(v, R.id.tv_title)));
		// tv_type joins the service name and the model label. The name and phone come from the
		// owner's profile filled in by demand().
		assertEquals("发动机维修/小型客车-维修服务|冷车启动有异响|北京市东城区|李车主|" + USER, text(v, R.id.tv_type) + "|"
				+ text(v, R.id.tv_comm) + "|" + text(v, R.id.tv_address) + "|" + text(v, R.id.tv_name) + "|" + text(v, R.id.tv_phone));
	}

	@Test
	public void otherStatesShowTheirTextAndReportedShopIsStopped() throws Exception {
		String[] x = demand();
		// SHOP2 replies first, then SHOP's reply is accepted, and finally SHOP2 is reported on
		// this demand. That leaves SHOP2 three messages.
		String s2 = x[3];
		grab(s2, x[2]);
		call("tbMessage/shopReply.do", "id", grab(x[1], x[2]));
		call("tbMessage/Report.do", "id", x[2], "shopid", s2);
		MessageActivity m = messages(SHOP2, false);
		assertEquals(3, rows(lstv(m)));
		tap(m, 0);
		// The lost-deal row opens a dialog, not an activity, so the text is read from the latest
		// shown dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("用户已选择其他商家，您的回复未成交", ((TextView) d.findViewById(R.id.tv_message)).getText().toString());
		for (int i = 1; i <= 2; i++) {
			// The toast shadow is cleared before each tap, so every row has to produce the report
			// toast itself.
			org.robolectric.shadows.ShadowToast.reset();
			tap(m, i);
			assertEquals("对不起，您已被举报", toast());
		}
		assertEquals(null, shadowOf(m).getNextStartedActivity());
	}
}
