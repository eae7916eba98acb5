package com.example.carhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.Spinner;

import carhelp.server.Operator;

import cn.jpush.android.api.JPushInterface;

import com.example.carhelp.Shop.*;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.tools.UrlCommon;
import com.example.carhelp.widget.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import updateimg.Bimp;

public class ShopAccountJobsTest extends AppTest {
	/**
	 * Eight characters: the registration screen refuses shorter passwords, as "pass7" shows below.
	 */
	static final String PWD = "password8";

	/** The gallery: content://media/<n> rows whose DATA column is the path <n> of the picked file. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { u.getPath() });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static void write(OutputStream out) throws Exception {
		// An 8×8 ARGB bitmap saved as PNG at quality 100. The stream is closed here, so callers
		// pass a fresh one.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Answers the activity's next started request with the given picture. */
	static void pick(Activity a, Uri picture) throws Exception {
		// getNextStartedActivity takes the oldest pending intent, so this fails if the activity
		// started anything other than the picker first. The picture goes back as the result's data
		// URI with RESULT_OK.
		Intent request = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, request.getAction());
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
	}

	static void waitToast(String text) throws Exception {
		// For toasts that follow a server reply. Toasts raised synchronously by a click are read
		// directly with toast().
		waitFor(() -> text.equals(toast()));
	}

	/** A shop with a complete profile logs in and lands on its tabs; returns its Me tab. */
	static MeActivityS me(String tel) throws Exception {
		// Login must end on TabHostActivity, which needs a complete profile. The Me tab is then
		// built on its own, outside the tab host.
		started(login(tel, PWD), TabHostActivity.class);
		return Robolectric.buildActivity(MeActivityS.class).setup().get();
	}

	static MeActivityS shop(String tel) throws Exception {
		// Car "11", option "111", name 快修店: the same shop profile the other tests check against.
		registerShop(tel, PWD, "11", "111", "快修店");
		return me(tel);
	}

	static String[] names(AdapterView<?> g) {
		// An empty array while the adapter is still null, so waitFor can poll before the server's
		// list arrives. Items are HashMaps read by their "name" key.
		String[] n = new String[g.getAdapter() == null ? 0 : g.getAdapter().getCount()];
		for (int i = 0; i < n.length; i++)
			n[i] = ((HashMap<?, ?>) g.getAdapter().getItem(i)).get("name").toString();
		return n;
	}

	static CheckBox tick(AdapterView<?> g, int position) {
		// The row is inflated afresh with getView(position, null, g) and its check box ticked. The
		// box is returned so the test can untick it later.
		CheckBox c = (CheckBox) g.getAdapter().getView(position, null, g).findViewById(R.id.check_1);
		c.setChecked(true);
		return c;
	}

	@Test
	public void registersShopThroughThreeScreensAndSignsIn() throws Exception {
		String tel = "13800000010";
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Push is stopped and the alias cleared first, so the later checks that push is running
		// and the alias is set prove that registration did both.
		JPushInterface.stopPush(l);
		JPushInterface.setAliasAndTags(l, "", null, (code, alias, tags) -> {});
		click(l, R.id.btn_4);
		RegistActivityS r = next(l, RegistActivityS.class);
		type(r, R.id.uername_edit, tel);
		click(r, R.id.btn_1);
		// The test endpoint returns the code the server issued for the number. Waiting until it
		// has six characters makes sure the code request has arrived.
		waitFor(() -> call("test/code.do", "tel", tel).getString("code").length() == 6);
		type(r, R.id.uername_yanzheng, call("test/code.do", "tel", tel).getString("code"));
		type(r, R.id.pwd_edit, PWD);
		click(r, R.id.check_registerfour);
		click(r, R.id.btn_2);
		RegistActivityS2 r2 = next(r, RegistActivityS2.class);
		AdapterView<?> g = (AdapterView<?>) r2.findViewById(R.id.noScrollgridview);
		waitFor(() -> names(g).length == 2);
		CheckBox engine = tick(g, 0);
		// Both services are ticked and the first unticked, so only the second, 钣金喷漆, must reach
		// the server.
		tick(g, 1);
		engine.setChecked(false);
		click(r2, R.id.tv_address);
		// The address picker is a popup on the application. Province wheel item 2 and city item 1
		// give the address asserted just below.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((WheelView) p.getContentView().findViewById(R.id.id_province)).setCurrentItem(2);
		((WheelView) p.getContentView().findViewById(R.id.id_city)).setCurrentItem(1);
		p.getContentView().findViewById(R.id.tv_ok).performClick();
		assertEquals("广东省/深圳市", text(r2, R.id.tv_address));
		click(r2, R.id.btn_1);
		Intent i = started(r2, BianJiZiLiaoActivityS.class);
		// The success toast appears together with the start of BianJiZiLiaoActivityS, whose intent
		// carries the new shop's userid.
		assertEquals("您已注册成功，赶紧去完善您的信息", toast());
		String id = i.getStringExtra("userid");
		assertEquals("广东省/深圳市", call("tbOrdinaryUser/sme.do", "userid", id).getJSONObject("data").getString("address"));
		JSONArray services = call("tbOrdinaryUser/sevice.do", "userid", id).getJSONArray("date");
		assertEquals(1, services.length());
		assertEquals("钣金喷漆", services.getJSONObject(0).getString("name"));

		BianJiZiLiaoActivityS e = Robolectric.buildActivity(BianJiZiLiaoActivityS.class, i).setup().get();
		type(e, R.id.ed_name, "深圳快修");
		type(e, R.id.ed_people, "李师傅");
		type(e, R.id.ed_address, "深圳市南山区");
		click(e, R.id.image_logo);
		pick(e, Uri.fromFile(png("logo.png")));
		click(e, R.id.btn_save);
		started(e, TabHostActivity.class);
		// Saving the profile restarts push with alias "a" followed by the shop id, and stores the
		// shop's name and id in the preferences.
		assertFalse(JPushInterface.isPushStopped(e));
		assertEquals("a" + id, JPushInterface.getAlias(e));
		SharedFileUtil prefs = new SharedFileUtil(e);
		assertEquals("深圳快修", prefs.getData("username", ""));
		assertEquals(id, prefs.getData("userid", ""));
		JSONObject info = call("tbOrdinaryUser/shopUserInfo.do", "shopid", id, "userId", "", "currNo", "1").getJSONObject("data");
		assertEquals("深圳快修", info.getString("name"));
		// An uploaded logo is served from a path under /upload/.
		assertTrue(info.getString("logo").startsWith("/upload/"));
		// With the profile now complete, a fresh login goes straight to the tabs.
		started(login(tel, PWD), TabHostActivity.class);
	}

	@Test
	public void shopRegistrationRefusesMissingCodeShortPasswordUntickedTerms() throws Exception {
		RegistActivityS r = Robolectric.buildActivity(RegistActivityS.class).setup().get();
		type(r, R.id.uername_edit, "1380000");
		click(r, R.id.btn_1);
		assertEquals("请输入正确的手机号", toast());
		type(r, R.id.uername_edit, "13800000012");
		type(r, R.id.pwd_edit, PWD);
		click(r, R.id.btn_2);
		assertEquals("请选择服务条例", toast());
		click(r, R.id.check_registerfour);
		click(r, R.id.btn_2);
		assertEquals("请输入验证码", toast());
		type(r, R.id.uername_yanzheng, "123456");
		type(r, R.id.pwd_edit, "pass7");
		click(r, R.id.btn_2);
		assertEquals("请输入不少于八位的密码", toast());
		type(r, R.id.uername_edit, "");
		type(r, R.id.pwd_edit, "");
		click(r, R.id.btn_2);
		assertEquals("请输入手机号或密码", toast());
		type(r, R.id.uername_edit, "13800000012");
		type(r, R.id.pwd_edit, PWD);
		click(r, R.id.btn_2);
		waitToast("验证码不正确");
		assertNull(shadowOf(r).getNextStartedActivity());

		// Starts step two directly with a wrong invitation code. Finishing sends the shop back to
		// LoginActivity with the code error.
		Intent step2 = new Intent().putExtra("invitation", "123456").putExtra("pwd", PWD);
		RegistActivityS2 r2 = Robolectric.buildActivity(RegistActivityS2.class, step2).setup().get();
		waitFor(() -> names((AdapterView<?>) r2.findViewById(R.id.noScrollgridview)).length == 2);
		click(r2, R.id.btn_1);
		started(r2, LoginActivity.class);
		assertEquals("验证码不正确", toast());
	}

	@Test
	public void meTabShowsProfileAndEditSavesIt() throws Exception {
		MeActivityS me = shop("13800000011");
		waitFor(() -> "快修店".equals(text(me, R.id.tv_username)));
		click(me, R.id.re_info);
		WoDeZiLiaoActivityS w = next(me, WoDeZiLiaoActivityS.class);
		waitFor(() -> "快修店".equals(text(w, R.id.tv_name)));
		assertEquals("王师傅", text(w, R.id.tv_pople));
		assertEquals("13800000011", text(w, R.id.tv_phone));
		assertEquals("北京市东城区", text(w, R.id.tv_service));
		click(w, R.id.tv_bianji);
		BianJiZiLiaoActivityS e = next(w, BianJiZiLiaoActivityS.class);
		waitFor(() -> "快修店".equals(text(e, R.id.ed_name)));
		// An empty name is refused before anything is sent.
		type(e, R.id.ed_name, "");
		click(e, R.id.btn_save);
		assertEquals("请输入商家名称", toast());
		type(e, R.id.ed_name, "好快修车行");
		type(e, R.id.ed_phone, "01088886666");
		type(e, R.id.ed_descript, "专业维修二十年");
		click(e, R.id.btn_save);
		WoDeZiLiaoActivityS w2 = next(e, WoDeZiLiaoActivityS.class);
		assertEquals("保存成功", toast());
		// The profile screen shows the new name as soon as it opens, while the description arrives
		// with its later load.
		assertEquals("好快修车行", text(w2, R.id.tv_username));
		waitFor(() -> "专业维修二十年".equals(text(w2, R.id.tv_descript)));
		assertEquals("01088886666", text(w2, R.id.tv_phone));
		MeActivityS me2 = Robolectric.buildActivity(MeActivityS.class).setup().get();
		waitFor(() -> "好快修车行".equals(text(me2, R.id.tv_username)));

		call("test/reset.do"); // the server no longer knows the shop: its replies carry no data
		// Each screen is built after the reset, and every one must still hide its loading view
		// when the server returns nothing.
		Robolectric.buildActivity(MeActivityS.class).setup();
		WoDeZiLiaoActivityS w3 = Robolectric.buildActivity(WoDeZiLiaoActivityS.class).setup().get();
		BianJiRenZhengActivityS2 c = Robolectric.buildActivity(BianJiRenZhengActivityS2.class).setup().get();
		waitFor(() -> ShopDemandsJobsTest.loaded(w3) && ShopDemandsJobsTest.loaded(c));
	}

	@Test
	public void reportedShopIsTurnedAwayFromGuardedEntries() throws Exception {
		String shop = registerShop("13800000013", PWD, "11", "111", "快修店");
		String user = registerUser("13800000014", "password1");
		String demand = call("tbDemand/release.do", "userid", user, "title", "发动机异响", "content", "", "address", "", "optionId", "111",
				"carid", "11", "cartype", "1", "latitude", "" + LAT, "longitude", "" + LNG).getJSONObject("data").getString("id");
		// The shop replies before the report, so the report names a shop that answered this
		// demand.
		call("tbMessage/grab.do", "userid", shop, "id", demand, "price", "200");
		assertEquals("1", call("tbMessage/Report.do", "id", demand, "shopid", shop).getString("errorCode"));
		MeActivityS me = me("13800000013");
		// Each guarded entry shows the report toast and starts nothing. The toast shadow is
		// cleared before each click so it is checked separately.
		for (int id : new int[] { R.id.re_renzheng, R.id.re_vip, R.id.re_qd, R.id.re_fuwu }) {
			ShadowToast.reset();
			click(me, id);
			assertEquals("对不起，您已被举报", toast());
			assertNull(shadowOf(me).getNextStartedActivity());
		}
		// The profile view still opens for a reported shop, but its edit button is guarded.
		click(me, R.id.re_info);
		WoDeZiLiaoActivityS w = next(me, WoDeZiLiaoActivityS.class);
		ShadowToast.reset();
		click(w, R.id.tv_bianji);
		assertEquals("对不起，您已被举报", toast());
		assertNull(shadowOf(w).getNextStartedActivity());
	}

	@Test
	public void servicesAreShownAndEditedFromMeTab() throws Exception {
		MeActivityS me = shop("13800000015");
		click(me, R.id.re_fuwu);
		BianJiFuWuActivityS2 v = next(me, BianJiFuWuActivityS2.class);
		AdapterView<?> vg = (AdapterView<?>) v.findViewById(R.id.noScrollgridview);
		// The view screen lists only the service registered, 发动机维修 (111).
		waitFor(() -> names(vg).length == 1);
		assertEquals("发动机维修", names(vg)[0]);
		click(v, R.id.tv_bianji);
		BianJiFuWuActivityS e = next(v, BianJiFuWuActivityS.class);
		AdapterView<?> g = (AdapterView<?>) e.findViewById(R.id.noScrollgridview);
		waitFor(() -> names(g).length == 2);
		click(e, R.id.ll_cy);
		Spinner models = (Spinner) e.findViewById(R.id.spr_1);
		// The model spinner has four entries, and the first model's grid shows two services with
		// 底盘维修 second. Choosing model 1 replaces the grid with one starting with 道路救援.
		waitFor(() -> models.getCount() == 4 && names(g).length == 2 && "底盘维修".equals(names(g)[1]));
		models.setSelection(1);
		waitFor(() -> names(g).length == 2 && "道路救援".equals(names(g)[0]));
		CheckBox rescue = tick(g, 0);
		tick(g, 1);
		// Both services of the second model are ticked and 道路救援 unticked, so the saved list holds
		// only the other one, 年检代办.
		rescue.setChecked(false);
		click(e, R.id.tv_bianji);
		// Saving returns to the tab host with the "four" extra.
		assertEquals("four", started(e, TabHostActivity.class).getStringExtra("tabhost"));
		assertEquals("修改成功", toast());
		BianJiFuWuActivityS2 v2 = Robolectric.buildActivity(BianJiFuWuActivityS2.class).setup().get();
		AdapterView<?> vg2 = (AdapterView<?>) v2.findViewById(R.id.noScrollgridview);
		waitFor(() -> names(vg2).length > 0);
		assertEquals("[年检代办]", java.util.Arrays.toString(names(vg2)));
	}

	@Test
	public void certificationPicturesAreEditedAndShown() throws Exception {
		MeActivityS me = shop("13800000016");
		click(me, R.id.re_renzheng);
		BianJiRenZhengActivityS2 v = next(me, BianJiRenZhengActivityS2.class);
		waitFor(() -> v.findViewById(R.id.loading).getVisibility() == View.GONE);
		click(v, R.id.image_1);
		// With no pictures uploaded, tapping a picture slot only shows a toast.
		assertEquals("暂无上传的图片", toast());
		click(v, R.id.tv_bianji);
		BianJiRenZhengActivityS e = next(v, BianJiRenZhengActivityS.class);
		AdapterView<?> g = (AdapterView<?>) e.findViewById(R.id.noScrollgridview);
		for (int n = 0; n < 3; n++) {
			// Position Bimp.tempSelectBitmap.size() is the add slot after the pictures already
			// chosen: 0, then 1, then 2. Bimp.tempSelectBitmap is static and shared by the
			// screens.
			g.performItemClick(null, Bimp.tempSelectBitmap.size(), 0);
			pick(e, Uri.fromFile(png("cert" + n + ".png")));
		}
		// 4 is the three picked pictures plus the add slot.
		assertEquals(4, g.getAdapter().getCount());
		// Tapping picture 0 asks for confirmation, and the positive button removes it, leaving 2.
		g.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> Bimp.tempSelectBitmap.size() == 2);
		click(e, R.id.tv_save);
		BianJiRenZhengActivityS2 v2 = next(e, BianJiRenZhengActivityS2.class);
		assertEquals("保存成功", toast());
		waitFor(() -> v2.findViewById(R.id.loading).getVisibility() == View.GONE);
		// After saving, the view screen holds two picture URLs in the static UrlCommon.list.
		assertEquals(2, UrlCommon.list.size());
		click(v2, R.id.image_2);
		// The viewer gets a zero-based index, so the second slot passes "1". The third slot is
		// empty and only shows a toast.
		assertEquals("1", started(v2, ImageViewActivity.class).getStringExtra("index"));
		click(v2, R.id.image_3);
		assertEquals("暂无上传的图片", toast());
		assertNull(shadowOf(v2).getNextStartedActivity());
		click(v2, R.id.tv_bianji);
		next(v2, BianJiRenZhengActivityS.class);
		// Reopening the editor starts from the two saved pictures still in Bimp.tempSelectBitmap.
		assertEquals(2, Bimp.tempSelectBitmap.size());
	}

	@Test
	public void vipApplicationSendsTwoPhotosAndWaitsForReview() throws Exception {
		MeActivityS me = shop("13800000017");
		String id = new SharedFileUtil(me).getData("userid", "");
		// A shop without VIP sees the prompt to apply.
		assertEquals("请申请VIP", text(me, R.id.tv_vip));
		click(me, R.id.re_vip);
		VipActivityS2 v = next(me, VipActivityS2.class);
		click(v, R.id.rb_2);
		// External storage is marked as mounted before the camera option is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(v, R.id.image_1); // a shot taken back leaves the placeholder
		// Dialog item 1 is the camera, which starts ACTION_IMAGE_CAPTURE. Item 0, used for the
		// second photo, starts the gallery pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(v).receiveResult(shadowOf(v).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNotNull(v.findViewById(R.id.image_1).getBackground());
		click(v, R.id.image_1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(v).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The capture output is a content URI under the app's authority, and its path maps into
		// external storage once "/external/" is removed. For example, /external/a.jpg becomes
		// <external storage>/a.jpg. The test writes a real PNG there before reporting RESULT_OK.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.example.carhelp", out.getAuthority());
		write(new FileOutputStream(new File(Environment.getExternalStorageDirectory(), out.getPath().replace("/external/", ""))));
		shadowOf(v).receiveResult(camera, Activity.RESULT_OK, null);
		click(v, R.id.image_2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Robolectric.setupContentProvider(Gallery.class, "media");
		pick(v, Uri.parse("content://media" + png("licence.png").getPath()));
		click(v, R.id.btn_1);
		assertEquals("four", started(v, TabHostActivity.class).getStringExtra("tabhost"));
		assertEquals("保存成功，信息已提交，请等待审核", toast());
		// Submitting records one request with the server, and the Me tab keeps showing the prompt
		// until Operator grants the level.
		assertEquals("[2/2]", Operator.vipRequests(id).toString());
		assertEquals("请申请VIP", text(me("13800000017"), R.id.tv_vip));
		Operator.grantVip(id, "2");
		assertEquals("VIP 2", text(me("13800000017"), R.id.tv_vip));
	}
}
