/*
 * Login screen tests: on start, the screen saves the device's position, city and address. The form
 * rejects empty or malformed input locally, with a toast and no next screen.
 */
package com.example.carhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.example.carhelp.tools.SharedFileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

	@Test
	public void startStoresTheDevicePosition() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		final SharedFileUtil prefs = new SharedFileUtil(a);
		// Location and geocoding finish asynchronously, so the test polls until a latitude has
		// been saved.
		waitFor(() -> !prefs.getData("latitude", "").isEmpty());
		assertEquals(String.valueOf(LAT), prefs.getData("latitude", ""));
		assertEquals(String.valueOf(LNG), prefs.getData("longitude", ""));
		assertEquals("北京市", prefs.getData("city", ""));
		assertEquals("北京市东城区东长安街1号", prefs.getData("Address", ""));
	}

	@Test
	public void formRefusesEmptyAndMalformedInputWithoutCallingTheServer() throws Exception {
		LoginActivity a = login("", "");
		assertEquals("手机号和密码不能为空", toast());
		type(a, R.id.uername_edit, "1234");
		type(a, R.id.uername_pwd, "12345678");
		click(a, R.id.btn_1);
		assertEquals("请输入正确的手机号", toast());
		// No activity is started, which shows the form check stopped the login before any server
		// call.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
