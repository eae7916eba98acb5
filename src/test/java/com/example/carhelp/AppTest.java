package com.example.carhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import carhelp.server.Server;

import com.example.carhelp.tools.Destroy;
import com.example.carhelp.tools.HttpHelper;
import com.example.carhelp.tools.XListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test helper: a fresh server replacement, a device position, and the app's own screens. Every test
 * runs with the same shadows, so all share one sandbox, and with it the running server's store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTest.KnownPlaceGeocoder.class, AppTest.RealTabActivity.class, AppTest.RealTabHost.class,
		AppTest.RealTabSpec.class, AppTest.TabContent.class })
public abstract class AppTest {
	public static final double LAT = 39.915, LNG = 116.404;

	/** A Geocoder that knows one address, for every Geocoder the app creates. */
	@Implements(Geocoder.class)
	public static class KnownPlaceGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, "北京市东城区东长安街1号");
			a.setLocality("北京市");
			a.setLatitude(lat);
			a.setLongitude(lng);
			return Collections.singletonList(a);
		}
	}

	/** Robolectric fakes TabActivity/TabHost (no tab views, no tab screens): these put the real ones back, each tab's screen built by Robolectric. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	@Implements(LocalActivityManager.class)
	public static class TabContent {
		final Map<String, Activity> tabs = new HashMap<>();
		Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			current = tabs.get(id);
			if (current == null)
				tabs.put(id, current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
						intent).create().start().postCreate(null).resume().get());
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}
	}

	@Before
	public void freshServerAndDevice() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // one selection event, as on a device
		Server.start();
		call("test/reset.do");
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LNG);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		ShadowToast.reset();
	}

	/** Stops the screens' countdown and polling timers and closes the screens, so nothing of this test runs in the next. */
	@After
	public void closeScreens() throws Exception {
		java.lang.reflect.Field f = Destroy.class.getDeclaredField("activityList");
		f.setAccessible(true);
		for (Object a : (List<?>) f.get(null))
			for (java.lang.reflect.Field t : a.getClass().getFields())
				if (t.getType() == Timer.class && t.get(a) != null)
					((Timer) t.get(a)).cancel();
		Destroy.exit();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the server replacement directly, as the app's screens do; params are name, value pairs. */
	public static JSONObject call(String path, String... kv) throws Exception {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			q.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("carhelp.server") + ":8083/carmarket/interface/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(q.toString().getBytes("UTF-8"));
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return new JSONObject(out.toString("UTF-8"));
	}

	/** Runs the steps with the network down: the app's requests go to a loopback address where nothing listens. */
	public static void offline(Steps steps) throws Exception {
		String server = System.getProperty("carhelp.server");
		System.setProperty("carhelp.server", "127.0.0.2");
		try {
			steps.run();
		} finally {
			System.setProperty("carhelp.server", server);
		}
	}

	public interface Steps {
		void run() throws Exception;
	}

	/** Runs the main looper, with real threads working, until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Sends a form to the server replacement through the app's HttpHelper, as the app's screens do; params are name, value pairs. */
	public static String send(String path, Map<String, File> files, String... kv) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return HttpHelper.post("http://" + System.getProperty("carhelp.server") + ":8083/carmarket/interface/" + path + "?", p, files);
	}

	/** A small PNG file in the app's cache, as a camera or gallery hands one over. */
	public static File png(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Data rows of a list, without the list's own header and footer rows. */
	public static int rows(AdapterView<?> lv) {
		return data(lv).getCount();
	}

	/** The view of the i-th data row, as the list's adapter builds it. */
	public static View row(AdapterView<?> lv, int i) {
		return data(lv).getView(i, null, lv);
	}

	private static Adapter data(AdapterView<?> lv) {
		Adapter a = lv.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** Taps the list's "查看更多" footer, which must show. */
	public static void more(XListView lv) {
		View footer = ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
	}

	/** Taps the list's refresh header: the list lets go of its rows at once, as its adapter does. */
	public static void refresh(ListView lv) {
		((ViewGroup) lv.getAdapter().getView(0, null, lv)).getChildAt(0).performClick();
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The texts of the given views, joined by "|". */
	public static String texts(View v, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() > 0 ? "|" : "").append(text(v, id));
		return b.toString();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	public static void waitVisible(final View v) throws Exception {
		waitFor(() -> v.getVisibility() == View.VISIBLE);
	}

	/** The intent the given activity started next, checked to open the given screen. */
	public static Intent started(Activity from, Class<? extends Activity> type) throws Exception {
		final Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertTrue(i[0].getComponent().getClassName(), i[0].getComponent().getClassName().equals(type.getName()));
		return i[0];
	}

	/** The activity the given one started next, built and resumed. */
	public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	/** Registers a car owner through the endpoints the app's registration uses. */
	public static String registerUser(String tel, String pwd) throws Exception {
		call("user/getinvitation.do", "tel", tel);
		String code = call("test/code.do", "tel", tel).getString("code");
		return call("user/register.do", "tel", tel, "invitation", code, "pwd", pwd, "role", "").getString("msg");
	}

	/** Registers a shop near the device through the endpoints the app's shop registration uses; a name completes its profile. */
	public static String registerShop(String tel, String pwd, String carid, String services, String name) throws Exception {
		call("user/getinvitation.do", "tel", tel);
		String code = call("test/code.do", "tel", tel).getString("code");
		call("user/shopregister.do", "tel", tel, "pwd", pwd, "invitation", code);
		String id = call("user/shopregistercar.do", "tel", tel, "invitation", code, "pwd", pwd, "service", services,
				"cartype", carid.substring(0, 1), "carid", carid, "address", "北京市东城区", "lat", "" + LAT, "lon", "" + LNG).getString("msg");
		if (name != null)
			call("tbOrdinaryUser/editsme.do", "userid", id, "name", name, "people", "王师傅", "phone", tel, "email", "",
					"address", "北京市东城区", "descript", "");
		return id;
	}

	/** Logs in through LoginActivity with the device position set; returns the login screen. */
	public static LoginActivity login(String tel, String pwd) throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.uername_edit, tel);
		type(a, R.id.uername_pwd, pwd);
		click(a, R.id.btn_1);
		return a;
	}
}
