/*
 * Drives a car owner's and a shop's account flows through the app's real activities under
 * Robolectric, checking toasts, started intents, saved preferences and what the server returns
 * afterwards. pick, bytes and open wrap common steps; the inherited helpers such as type, click,
 * call and waitFor do the rest. Requests finish asynchronously, so the tests poll with waitFor for
 * a visible result before asserting.
 */
package com.example.carhelp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.example.carhelp.Shop.MeActivityS;
import com.example.carhelp.tools.SharedFileUtil;
import com.example.carhelp.welcome.ImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

/** The account jobs of a car owner, each through the app's own screens. */
public class AccountJobsTest extends AppTest {

	/** Taps an image that opens the gallery and returns the given file as the pick. */
	static void pick(Activity a, int id, File f) {
		// Answers the very request the click started, with RESULT_OK and a file Uri, so the
		// activity's result handler gets its own request code.
		click(a, id);
		Intent req = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	static byte[] bytes(String url) throws Exception {
		// Reads the whole response one byte at a time; the tests compare it with files byte for
		// byte.
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toByteArray();
	}

	static <T extends Activity> T open(Class<T> c) {
		// setup takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(c).setup().get();
	}

	/** Jobs 1 and 2: register with a code and the terms ticked, then complete the profile, which signs in. */
	@Test
	public void registerThenCompleteProfileSignsIn() throws Exception {
		LoginActivity l = open(LoginActivity.class);
		click(l, R.id.btn_3);
		Login4Activity r = next(l, Login4Activity.class);
		type(r, R.id.uername_tel, "13800000021");
		click(r, R.id.btn_1);
		// Sending is asynchronous, so the test waits until the button shows its countdown and a
		// code has been issued for this number.
		waitFor(() -> text(r, R.id.btn_1).endsWith("秒后可重新发送") && !call("test/code.do", "tel", "13800000021").getString("code").isEmpty());
		assertFalse(r.findViewById(R.id.btn_1).isEnabled());
		// Stopping the countdown keeps its timer from ticking through the rest of the test.
		r.mTimer.cancel();
		type(r, R.id.uername_yanzheng, call("test/code.do", "tel", "13800000021").getString("code"));
		type(r, R.id.pwd_edit, "password21");
		// The terms screen opens and closes from its image_1 before the box is ticked and the
		// registration is sent.
		click(r, R.id.tv_fuwu);
		ServiceActivity s = next(r, ServiceActivity.class);
		click(s, R.id.image_1);
		assertTrue(s.isFinishing());
		click(r, R.id.check_register);
		click(r, R.id.btn_2);
		// Registration hands the number, the password, the new userid and a "first" flag to the
		// profile editor.
		Intent i = started(r, BianJiZiLiaoActivity.class);
		assertEquals("您已注册成功，赶紧去完善您的信息", toast());
		assertEquals("first", i.getStringExtra("first"));
		assertEquals("13800000021", i.getStringExtra("tel"));
		assertEquals("password21", i.getStringExtra("pwd"));
		String id = i.getStringExtra("userid");

		// The editor is built from that intent so it sees the same extras the app passes.
		BianJiZiLiaoActivity b = Robolectric.buildActivity(BianJiZiLiaoActivity.class, i).setup().get();
		type(b, R.id.et_name, "张三");
		click(b, R.id.rb_nv);
		type(b, R.id.et_email, "zs@example.com");
		type(b, R.id.et_address, "北京市东城区");
		File f = png("photo.png");
		// All five image slots get the same file, and the server's copies are compared with it at
		// the end.
		for (int v : new int[] { R.id.image_user, R.id.image_paizhao, R.id.image_jiashiben, R.id.image_zheng, R.id.image_fu })
			pick(b, v, f);
		click(b, R.id.btn_save);
		started(b, MainActivity.class);
		assertEquals("保存成功", toast());
		// Saving the first profile also signs in: the id, role "0" and the name are now in
		// preferences.
		SharedFileUtil prefs = new SharedFileUtil(b);
		assertEquals(id, prefs.getData("userid", ""));
		assertEquals("0", prefs.getData("role", ""));
		assertEquals("张三", prefs.getData("username", ""));
		JSONObject me = call("tbOrdinaryUser/me.do", "userid", id).getJSONObject("data");
		// The rb_nv choice is expected to reach the server as sex "1".
		assertEquals("1", me.getString("sex"));
		assertEquals("zs@example.com", me.getString("email"));
		assertEquals("北京市东城区", me.getString("address"));
		for (String k : new String[] { "icon", "pic1", "pic2", "pic3", "pic4" })
			assertArrayEquals(k, Files.readAllBytes(f.toPath()), bytes(me.getString(k)));
	}

	/** Job 3: a forgotten password is reset with a code; the new one logs in. */
	@Test
	public void forgottenPasswordIsResetWithCode() throws Exception {
		registerUser("13800000022", "password22");
		LoginActivity l = open(LoginActivity.class);
		click(l, R.id.tv_wangjimima);
		Login2Activity a = next(l, Login2Activity.class);
		type(a, R.id.uername_edit, "13800000022");
		// Registration already sent a code, so a newly sent one is detected by inequality.
		String sentAtRegistration = call("test/code.do", "tel", "13800000022").getString("code");
		click(a, R.id.btn_1);
		waitFor(() -> !call("test/code.do", "tel", "13800000022").getString("code").equals(sentAtRegistration));
		a.mTimer.cancel();
		type(a, R.id.uername_yanzheng, call("test/code.do", "tel", "13800000022").getString("code"));
		click(a, R.id.btn_2);
		Login3Activity b = next(a, Login3Activity.class);
		// The code screen finishes once it moves on.
		assertTrue(a.isFinishing());
		type(b, R.id.pwd_edit, "newpass22");
		type(b, R.id.pwd_edit2, "newpass22");
		click(b, R.id.btn_2);
		started(b, LoginActivity.class);
		assertEquals("密码修改成功，请重新登录", toast());
		// Logging in with the new password reaches MainActivity.
		started(login("13800000022", "newpass22"), MainActivity.class);
	}

	/** Jobs 2 and 4: the Me tab's entries, the profile edited from it, its photo shown full size. */
	@Test
	public void meTabAndProfileShowTheSavedFields() throws Exception {
		String id = registerUser("13800000023", "password23");
		// The profile is seeded directly on the server, with an empty email, before the app loads
		// it.
		call("tbOrdinaryUser/editme.do", "userid", id, "name", "王五", "sex", "男", "email", "", "address", "北京市东城区");
		started(login("13800000023", "password23"), MainActivity.class);
		MeActivity m = open(MeActivity.class);
		waitFor(() -> "王五".equals(text(m, R.id.tv_username)));
		// Each entry starts its own screen; image_1 leads to MainActivity.
		click(m, R.id.re_myxuqiu);
		started(m, MyXuQiuActivity.class);
		click(m, R.id.re_mycollect);
		started(m, CollectionActivity.class);
		click(m, R.id.re_ruanjian);
		started(m, TuiJianRuanJianActivity.class);
		click(m, R.id.re_set);
		started(m, SettingActivity.class);
		click(m, R.id.image_wodeziliao);
		started(m, WoDeZiLiaoActivity.class);
		click(m, R.id.image_1);
		started(m, MainActivity.class);
		click(m, R.id.re_info);
		WoDeZiLiaoActivity w = next(m, WoDeZiLiaoActivity.class);
		waitFor(() -> "13800000023".equals(text(w, R.id.tv_phone)));
		click(w, R.id.tv_bianji);
		BianJiZiLiaoActivity b = next(w, BianJiZiLiaoActivity.class);
		type(b, R.id.et_name, "李四");
		click(b, R.id.rb_nan);
		type(b, R.id.et_email, "ls@example.com");
		type(b, R.id.et_address, "北京市西城区");
		pick(b, R.id.image_user, png("icon.png"));
		pick(b, R.id.image_paizhao, png("licence.png"));
		click(b, R.id.btn_save);
		// Saving an existing profile returns to the profile view, unlike the first save after
		// registration.
		WoDeZiLiaoActivity w2 = next(b, WoDeZiLiaoActivity.class);
		waitFor(() -> "李四".equals(text(w2, R.id.tv_name)));
		assertEquals("男", text(w2, R.id.tv_sex));
		assertEquals("ls@example.com", text(w2, R.id.tv_email));
		assertEquals("北京市西城区", text(w2, R.id.tv_address));
		// The profile is read after saving, so pic1 holds the newly uploaded licence image.
		JSONObject me = call("tbOrdinaryUser/me.do", "userid", id).getJSONObject("data");
		click(w2, R.id.image_paizhao);
		Intent i = started(w2, ImageActivity.class);
		// The full-size screen receives exactly the server's URL.
		assertEquals(me.getString("pic1"), i.getStringExtra("pic"));
		ImageActivity big = Robolectric.buildActivity(ImageActivity.class, i).setup().get();
		click(big, R.id.image_pic);
		assertTrue(big.isFinishing());
		click(w2, R.id.tv_bianji);
		BianJiZiLiaoActivity b2 = next(w2, BianJiZiLiaoActivity.class);
		// Opened again, the editor shows the saved name once it loads.
		waitFor(() -> "李四".equals(text(b2, R.id.et_name)));

		MeActivity m2 = open(MeActivity.class);
		waitFor(() -> "李四".equals(text(m2, R.id.tv_username)));
		// The new icon URL is also kept in preferences.
		assertEquals(me.getString("icon"), new SharedFileUtil(m2).getData("icon", ""));
	}

	/** Job 5, shop: the contact phone and the address are changed from Settings. */
	@Test
	public void shopChangesPhoneAndAddressInSettings() throws Exception {
		// A shop account lands on TabHostActivity instead of MainActivity.
		String id = registerShop("13800000024", "password24", "11", "111", "快修店");
		started(login("13800000024", "password24"), TabHostActivity.class);
		MeActivityS m = open(MeActivityS.class);
		click(m, R.id.re_set);
		SettingActivity s = next(m, SettingActivity.class);
		// The phone and address rows are shown for shops; the owner test expects them to be GONE.
		assertEquals(View.VISIBLE, s.findViewById(R.id.re_edit_phone).getVisibility());
		click(s, R.id.re_edit_phone);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("01088886666");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "修改成功".equals(toast()));
		assertEquals("01088886666", call("tbOrdinaryUser/sme.do", "userid", id).getJSONObject("data").getString("phone"));
		click(s, R.id.re_edit_address);
		EditAddressActivity e = next(s, EditAddressActivity.class);
		type(e, R.id.et_address, "北京市朝阳区建国路1号");
		// Clears the earlier "修改成功" toast so the next check can see only the one from the address
		// save.
		ShadowToast.reset();
		click(e, R.id.btn_save);
		waitFor(e::isFinishing);
		assertEquals("修改成功", toast());
		assertEquals("北京市朝阳区建国路1号", call("tbOrdinaryUser/sme.do", "userid", id).getJSONObject("data").getString("address"));
	}

	/** Job 5, car owner: no shop rows; the cache folder's size is shown and it is removed; logging out. */
	@Test
	public void ownerClearsCacheAndLogsOut() throws Exception {
		registerUser("13800000025", "password25");
		started(login("13800000025", "password25"), MainActivity.class);
		MeActivity m = open(MeActivity.class);
		click(m, R.id.re_set);
		SettingActivity s = next(m, SettingActivity.class);
		assertEquals(View.GONE, s.findViewById(R.id.re_edit_phone).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.re_edit_address).getVisibility());
		// A 2048-byte file under CAR/img makes the dialog show "2.00KB", which is 2048 / 1024 with
		// two decimals.
		File car = new File(Environment.getExternalStorageDirectory(), "CAR/img");
		car.mkdirs();
		Files.write(new File(car, "a.jpg").toPath(), new byte[2048]);
		click(s, R.id.re_huancun);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("2.00KB", ((TextView) d.findViewById(R.id.tv_1)).getText().toString());
		d.findViewById(R.id.btn_btn).performClick();
		// Clearing removes the whole CAR folder, not only img.
		assertFalse(car.getParentFile().exists());

		// Push is running before logout and stopped after it.
		assertFalse(JPushInterface.isPushStopped(s));
		click(s, R.id.re_tuichu);
		started(s, LoginActivity.class);
		// Logging out also finishes the Me tab.
		assertTrue(m.isFinishing());
		SharedFileUtil prefs = new SharedFileUtil(s);
		for (String k : new String[] { "userid", "role", "tel", "pwd", "icon", "username" })
			assertEquals(k, "", prefs.getData(k, ""));
		assertTrue(JPushInterface.isPushStopped(s));
	}

	/** Job 6: feedback is sent and closes; about closes from its back image. */
	@Test
	public void feedbackIsSentAndAboutCloses() throws Exception {
		registerUser("13800000026", "password26");
		started(login("13800000026", "password26"), MainActivity.class);
		SettingActivity s = open(SettingActivity.class);
		click(s, R.id.re_yonghufankui);
		YongHuFanKuiActivity f = next(s, YongHuFanKuiActivity.class);
		// An empty submission only shows a prompt.
		click(f, R.id.btn_1);
		assertEquals("请输入意见反馈", toast());
		type(f, R.id.xiugai_edit2, "希望增加夜间服务");
		click(f, R.id.btn_1);
		// Success thanks the user and closes the screen.
		waitFor(() -> "感谢您的反馈".equals(toast()) && f.isFinishing());
		click(s, R.id.re_guanyu);
		GuanYuWoMenActivity g = next(s, GuanYuWoMenActivity.class);
		click(g, R.id.fankui_back);
		assertTrue(g.isFinishing());
	}

	/** Job 7: a recommended app is downloaded to external storage and handed to the installer. */
	@Test
	public void recommendedAppIsDownloadedAndInstalled() throws Exception {
		registerUser("13800000027", "password27");
		started(login("13800000027", "password27"), MainActivity.class);
		TuiJianRuanJianActivity t = open(TuiJianRuanJianActivity.class);
		GridView g = (GridView) t.findViewById(R.id.noScrollgridview);
		// The list arrives asynchronously and holds two apps.
		waitFor(() -> g.getAdapter() != null && g.getAdapter().getCount() == 2);
		View item = g.getAdapter().getView(0, null, g);
		assertEquals("车帮导航", ((TextView) item.findViewById(R.id.tv_1)).getText().toString());
		File apk = new File(Environment.getExternalStorageDirectory(), "车帮导航.apk");
		assertTrue(apk.mkdirs()); // the file can't be written: the download fails and says so
		item.findViewById(R.id.ll_main).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "下载失败,请稍后再试!".equals(toast()));
		// After the failure, the progress dialog is no longer showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Removing the directory lets the second download write the file.
		assertTrue(apk.delete());
		item.findViewById(R.id.ll_main).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否下载", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A one-element array holds the intent, because the lambda can only capture effectively
		// final locals.
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(t).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, i[0].getAction());
		assertEquals("application/vnd.android.package-archive", i[0].getType());
		assertEquals(Uri.fromFile(apk), i[0].getData());
		// The saved file must equal the server's file for the first app of type "0".
		String url = call("tbSoftware/dataList.do", "type", "0").getJSONArray("data").getJSONObject(0).getString("url");
		assertArrayEquals(bytes(url), Files.readAllBytes(apk.toPath()));
	}
}
