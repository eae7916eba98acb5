/*
 * Login tests covering where each kind of account lands. Car owners reach MainActivity with a
 * stored session and a push alias. Shops with complete profiles reach the tabs, and shops with
 * incomplete profiles are prompted toward their profile. A wrong password, or no network, leaves
 * the user on the login screen.
 */
package com.example.carhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.example.carhelp.Shop.WoDeZiLiaoActivityS;
import com.example.carhelp.tools.SharedFileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.jpush.android.api.JPushInterface;

public class LoginJobTest extends AppTest {

	@Test
	public void carOwnerLogsInToTheMapWithSession() throws Exception {
		String id = registerUser("13800000001", "password1");
		LoginActivity a = login("13800000001", "password1");
		started(a, MainActivity.class);
		SharedFileUtil prefs = new SharedFileUtil(a);
		assertEquals(id, prefs.getData("userid", ""));
		assertEquals("0", prefs.getData("role", ""));
		assertEquals("13800000001", prefs.getData("tel", ""));
		// The push alias is set asynchronously after login, to the owner's user id.
		waitFor(() -> id.equals(JPushInterface.getAlias(a)));
	}

	@Test
	public void shopWithCompleteProfileLandsOnItsTabs() throws Exception {
		registerShop("13800000002", "password2", "11", "111", "快修店");
		LoginActivity a = login("13800000002", "password2");
		started(a, TabHostActivity.class);
		assertEquals("1", new SharedFileUtil(a).getData("role", ""));
	}

	@Test
	public void shopWithIncompleteProfileIsSentToItsProfile() throws Exception {
		// A shop registered with a null name counts as incomplete, so login shows a prompt instead
		// of the tabs.
		registerShop("13800000003", "password3", "11", "111", null);
		LoginActivity a = login("13800000003", "password3");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("商家信息不完整，请完善信息！", org.robolectric.Shadows.shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(a, WoDeZiLiaoActivityS.class);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		registerUser("13800000004", "password4");
		LoginActivity a = login("13800000004", "wrongpass");
		waitFor(() -> "用户名或密码不正确".equals(toast()));
		assertTrue(org.robolectric.Shadows.shadowOf(a).getNextStartedActivity() == null);
		// Offline, even valid credentials fail with the server error toast, and the login screen
		// stays open.
		offline(() -> {
			LoginActivity b = login("13800000004", "password4");
			waitFor(() -> "服务器异常".equals(toast()));
			assertTrue(!b.isFinishing());
		});
	}
}
