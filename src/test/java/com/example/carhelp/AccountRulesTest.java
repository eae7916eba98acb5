/*
 * Checks the refusals on the registration, password-reset and profile screens, and the Me tab's
 * back-key exit. Each test creates its accounts through direct server calls and then drives a
 * screen with the type and click helpers. It reads the newest toast after each step. A check is a
 * plain assertion when the screen refuses on its own, and a waitFor when the answer comes back
 * from the server. Most tests also assert that no next screen was started.
 */
package com.example.carhelp;

import static com.example.carhelp.AccountJobsTest.open;
import static com.example.carhelp.AccountJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The refusals and branches the account jobs rest on. */
public class AccountRulesTest extends AppTest {

	@Test
	public void registrationRefusesBadInput() throws Exception {
		// The number is registered first, so that the form can reach the already-registered
		// refusal once every local check passes.
		registerUser("13800000031", "password31");
		Login4Activity r = open(Login4Activity.class);
		// A seven-digit number fails the phone check before any code is requested.
		type(r, R.id.uername_tel, "1380000");
		click(r, R.id.btn_1);
		assertEquals("请输入正确的手机号", toast());
		type(r, R.id.uername_tel, "13800000031");
		type(r, R.id.pwd_edit, "password31");
		// The refusals come in a fixed order: terms box, then code, then password length. Each
		// step fixes one of them so that the next one shows.
		click(r, R.id.btn_2);
		assertEquals("请选择服务条例", toast());
		click(r, R.id.check_register);
		click(r, R.id.btn_2);
		assertEquals("请输入验证码", toast());
		type(r, R.id.uername_yanzheng, "123456");
		// Six characters, below the eight-character minimum.
		type(r, R.id.pwd_edit, "pass31");
		click(r, R.id.btn_2);
		assertEquals("请输入不少于八位的密码", toast());
		type(r, R.id.pwd_edit, "password31");
		click(r, R.id.btn_2);
		// The server checks the code, so the toast arrives asynchronously.
		waitFor(() -> "验证码不正确".equals(toast()));
		call("user/getinvitation.do", "tel", "13800000031");
		// A freshly issued code read from the test endpoint makes the code valid, which leaves
		// only the duplicate-number refusal.
		type(r, R.id.uername_yanzheng, call("test/code.do", "tel", "13800000031").getString("code"));
		click(r, R.id.btn_2);
		waitFor(() -> "该手机号已注册".equals(toast()));
		assertNull(shadowOf(r).getNextStartedActivity());
	}

	@Test
	public void passwordResetRefusesWrongCodeAndMismatch() throws Exception {
		registerUser("13800000032", "password32");
		Login2Activity a = open(Login2Activity.class);
		type(a, R.id.uername_edit, "13800000032");
		click(a, R.id.btn_2);
		assertEquals("请输入验证码", toast());
		// The server refuses this code, so no next screen may open.
		type(a, R.id.uername_yanzheng, "000000");
		click(a, R.id.btn_2);
		waitFor(() -> "验证码不正确".equals(toast()));
		assertNull(shadowOf(a).getNextStartedActivity());

		Login3Activity b = open(Login3Activity.class);
		click(b, R.id.btn_2);
		assertEquals("请输入密码以及确认密码", toast());
		type(b, R.id.pwd_edit, "newpass32");
		type(b, R.id.pwd_edit2, "newpass33");
		click(b, R.id.btn_2);
		assertEquals("请确认密码是否正确", toast());
		// A mismatch clears both password fields.
		assertEquals("", text(b, R.id.pwd_edit) + text(b, R.id.pwd_edit2));
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void profileRules() throws Exception {
		String user = registerUser("13800000033", "password33");
		registerShop("13800000034", "password34", "11", "111", "快修店");
		// A shop's login is what is active when the profile screen opens.
		started(login("13800000034", "password34"), TabHostActivity.class);
		// a shop sees a user's profile, without the edit entry; a missing photo opens nothing
		WoDeZiLiaoActivity w = Robolectric.buildActivity(WoDeZiLiaoActivity.class,
				new Intent().putExtra("userid", user)).setup().get();
		waitFor(() -> "13800000033".equals(text(w, R.id.tv_phone)));
		assertEquals("用户资料", text(w, R.id.tv_2));
		assertEquals(View.GONE, w.findViewById(R.id.tv_bianji).getVisibility());
		click(w, R.id.image_paizhao);
		assertNull(shadowOf(w).getNextStartedActivity());

		// Switching to the car owner's login before the edit screen.
		started(login("13800000033", "password33"), MainActivity.class);
		BianJiZiLiaoActivity b = Robolectric.buildActivity(BianJiZiLiaoActivity.class,
				new Intent().putExtra("type", "2")).setup().get();
		click(b, R.id.btn_save);
		assertEquals("请输入姓名", toast());
		// the Me tab leaves the app on a second back press only
		MeActivity m = open(MeActivity.class);
		// The first back press only shows a toast; the second finishes the screen.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次回退键退出程序", toast());
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(m.isFinishing());
	}
}
