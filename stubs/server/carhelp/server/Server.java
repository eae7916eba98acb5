// Part of the replacement for the app's backend (which cannot be had): the HTTP server, its routes and the seed.
package carhelp.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the app's backend (which cannot be had): an in-memory server on 127.0.0.1:8083
 * (API, /carmarket/interface/&lt;group&gt;/&lt;name&gt;.do) and 127.0.0.1:2121 (files, /upload/&lt;name&gt;).
 * Catalogue data comes from seed.json next to this folder. Test endpoints: test/reset.do,
 * test/code.do?tel=.
 */
public class Server {

	interface Api {
		Object handle(Req r) throws Exception;
	}

	static final int PAGE = 10;
	static final String PREFIX = "/carmarket/interface/";
	static final Map<String, Api> ROUTES = new HashMap<>();

	static {
		// account.md
		route("user/login.do", AccountApi::login);
		route("user/getinvitation.do", AccountApi::getinvitation);
		route("user/phoneregister.do", AccountApi::phoneregister);
		route("user/editpwd.do", AccountApi::editpwd);
		route("user/register.do", AccountApi::register);
		route("tbOrdinaryUser/Feedback.do", AccountApi::feedback);
		route("tbOrdinaryUser/me.do", AccountApi::me);
		route("tbOrdinaryUser/editme.do", AccountApi::editme);
		route("tbSoftware/dataList.do", AccountApi::dataList);
		// home-demands.md
		route("user/homepage.do", HomeApi::homepage);
		route("user/homepageShhop.do", HomeApi::homepageShhop);
		route("user/announcementDetail.do", HomeApi::announcementDetail);
		route("tbDemand/carList.do", HomeApi::carList);
		route("tbDemand/optionList.do", HomeApi::optionList);
		route("tbDemand/release.do", HomeApi::release);
		route("tbDemand/ReleaseDtail.do", HomeApi::releaseDtail);
		route("tbDemand/delete.do", HomeApi::delete);
		route("tbMessage/mememand.do", HomeApi::mememand);
		route("tbMessage/orderlist.do", HomeApi::orderlist);
		route("tbMessage/Report.do", HomeApi::report);
		// discover-shops.md
		route("user/found.do", DiscoverApi::found);
		route("user/supply.do", r -> DiscoverApi.posts(r, "0"));
		route("user/listed.do", r -> DiscoverApi.posts(r, "1"));
		route("user/recruitment.do", r -> DiscoverApi.posts(r, "2"));
		route("user/activity.do", r -> DiscoverApi.posts(r, "3"));
		route("user/details.do", DiscoverApi::details);
		route("user/addinfo.do", DiscoverApi::addinfo);
		route("user/Preferentialist.do", DiscoverApi::preferentialist);
		route("user/Prelist.do", DiscoverApi::prelist);
		route("user/productdeta.do", DiscoverApi::productdeta);
		route("user/addproduct.do", DiscoverApi::addproduct);
		route("tbOrdinaryUser/shopUserInfo.do", DiscoverApi::shopUserInfo);
		route("tbCollection/addcollection.do", DiscoverApi::addcollection);
		route("tbCollection/mycollect.do", DiscoverApi::mycollect);
		route("tbCollection/decollection.do", DiscoverApi::decollection);
		route("tbMessage/addcomment.do", DiscoverApi::addcomment);
		// messages-tabs.md
		route("tbMessage/message.do", MessageApi::message);
		route("tbMessage/Reply.do", MessageApi::reply);
		route("tbMessage/shopReply.do", MessageApi::shopReply);
		route("tbMessage/orderdetail.do", MessageApi::orderdetail);
		// shop-account.md
		route("user/shopregister.do", ShopAccountApi::shopregister);
		route("user/cartype.do", ShopAccountApi::cartype);
		route("user/carServices.do", ShopAccountApi::carServices);
		route("user/shopregistercar.do", ShopAccountApi::shopregistercar);
		route("tbOrdinaryUser/sme.do", ShopAccountApi::sme);
		route("tbOrdinaryUser/changesme.do", ShopAccountApi::changesme);
		route("tbOrdinaryUser/sevice.do", ShopAccountApi::sevice);
		route("tbOrdinaryUser/huoquren.do", ShopAccountApi::huoquren);
		route("tbOrdinaryUser/vip.do", ShopAccountApi::vip);
		route("tbOrdinaryUser/editsme.do", ShopAccountApi::editsme);
		route("tbOrdinaryUser/renzheng.do", ShopAccountApi::renzheng);
		// shop-demands.md
		route("tbDemand/typecarlist.do", ShopDemandApi::typecarlist);
		route("tbMessage/myorder.do", ShopDemandApi::myorder);
		route("tbMessage/orderOk.do", ShopDemandApi::orderOk);
		route("tbMessage/grab.do", ShopDemandApi::grab);
		// for tests
		route("test/reset.do", r -> { Store.reset(); loadSeed(); return ok("reset"); });
		route("test/code.do", r -> o("code", Store.codes.containsKey(r.p("tel")) ? Store.codes.get(r.p("tel")) : ""));
	}

	static void route(String name, Api api) {
		if (ROUTES.put(name, api) != null) throw new IllegalStateException("twice: " + name);
	}

	/** Binds both ports once per JVM on carhelp.server (127.0.0.1 unless set) and points the app at them. */
	public static synchronized void start() {
		if (System.getProperty("carhelp.server.started") != null) return;
		String host = System.getProperty("carhelp.server", "127.0.0.1");
		try {
			synchronized (Store.class) {
				Store.reset();
				loadSeed();
			}
			ExecutorService pool = Executors.newCachedThreadPool(run -> {
				Thread t = new Thread(run, "carhelp-server");
				t.setDaemon(true);
				return t;
			});
			HttpServer api = HttpServer.create(new InetSocketAddress(host, 8083), 0);
			api.createContext("/", Server::api);
			api.setExecutor(pool);
			HttpServer files = HttpServer.create(new InetSocketAddress(host, 2121), 0);
			files.createContext("/", Server::file);
			files.setExecutor(pool);
			api.start();
			files.start();
		} catch (Exception e) {
			throw new IllegalStateException("server replacement did not start", e);
		}
		System.setProperty("carhelp.server.started", "true");
		System.setProperty("carhelp.server", host);
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("carhelp server replacement on 127.0.0.1:8083 (API) and 127.0.0.1:2121 (files)");
		new CountDownLatch(1).await();
	}

	// --- HTTP ---

	static void api(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Object out;
		int status = 200;
		try {
			Req r = parse(ex);
			Api a = path.startsWith(PREFIX) ? ROUTES.get(path.substring(PREFIX.length())) : null;
			if (a == null) {
				status = 404;
				out = fail("no such endpoint: " + path);
			} else {
				synchronized (Store.class) {
					out = a.handle(r);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = fail(String.valueOf(e));
		}
		send(ex, status, "application/json;charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void file(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] data;
		synchronized (Store.class) {
			data = path.startsWith("/upload/") ? Store.files.get(path.substring(8)) : null;
		}
		if (data == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = path.endsWith(".png") ? "image/png" : path.endsWith(".apk") ? "application/vnd.android.package-archive"
				: path.matches(".*\\.(jpe?g|JPE?G)$") ? "image/jpeg" : "application/octet-stream";
		send(ex, 200, type, data);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** One request: the query and body parameters (UTF-8) and the uploaded files (field -> "/upload/..." path). */
	static class Req {
		final Map<String, String> params = new HashMap<>();
		final Map<String, String> files = new HashMap<>();
		String host = "127.0.0.1";

		String p(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}

		double d(String key) {
			try {
				return Double.parseDouble(p(key).trim());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}

		/** The page the app asks for (currNo or pageIndex), from 1. */
		int page() {
			String v = p("currNo").isEmpty() ? p("pageIndex") : p("currNo");
			try {
				return Math.max(1, Integer.parseInt(v.trim()));
			} catch (NumberFormatException e) {
				return 1;
			}
		}

		/** A full URL on the file port of the host the request was sent to; "" for no path. */
		String url(String path) {
			return path == null || path.isEmpty() ? "" : "http://" + host + ":2121" + path;
		}

		List<String> urls(List<String> paths) {
			List<String> out = new ArrayList<>();
			for (String path : paths) out.add(url(path));
			return out;
		}

		/** The uploaded files named pic1..picN, in number order. */
		List<String> pics() {
			List<String> names = new ArrayList<>();
			for (String k : files.keySet()) if (k.matches("pic\\d+")) names.add(k);
			names.sort((a, b) -> Integer.parseInt(a.substring(3)) - Integer.parseInt(b.substring(3)));
			List<String> out = new ArrayList<>();
			for (String k : names) out.add(files.get(k));
			return out;
		}
	}

	static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host != null && !host.isEmpty()) r.host = host.replaceAll(":\\d+$", "");
		form(ex.getRequestURI().getRawQuery(), r.params);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		}
		byte[] body = buf.toByteArray();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.toLowerCase().startsWith("multipart/") && m.find()) multipart(body, m.group(1), r);
		else form(new String(body, StandardCharsets.UTF_8), r.params);
		return r;
	}

	static void form(String s, Map<String, String> into) throws UnsupportedEncodingException {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	static void multipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // past "--boundary\r\n"
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = attr(head, "name"), filename = attr(head, "filename");
			if (name != null && filename == null) r.params.put(name, new String(data, StandardCharsets.UTF_8));
			else if (name != null && data.length > 0) synchronized (Store.class) {
				r.files.put(name, Store.saveFile(filename, data));
			}
			pos = next;
		}
	}

	static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	// --- replies ---

	static JSONObject o(Object... kv) {
		return put(new JSONObject(), kv);
	}

	static JSONObject put(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static JSONObject ok(String msg, Object... kv) {
		return put(o("errorCode", "1", "msg", msg), kv);
	}

	static JSONObject fail(String msg) {
		return o("errorCode", "0", "msg", msg);
	}

	static <T> JSONArray all(List<T> items, Function<T, Object> row) {
		JSONArray a = new JSONArray();
		for (T t : items) a.put(row.apply(t));
		return a;
	}

	/** The page the request asks for, PAGE rows at most. */
	static <T> JSONArray page(Req r, List<T> items, Function<T, Object> row) {
		int from = (r.page() - 1) * PAGE;
		return all(items.subList(Math.min(from, items.size()), Math.min(from + PAGE, items.size())), row);
	}

	// --- seed ---

	/** Reads seed.json and makes the seed's files (every "/upload/seed_..." it names): PNGs and small apks. */
	static void loadSeed() throws IOException, JSONException {
		String text = new String(Files.readAllBytes(seedFile()), StandardCharsets.UTF_8);
		Store.seed = new JSONObject(text);
		Matcher m = Pattern.compile("/upload/(seed_[\\w.]+)").matcher(text);
		while (m.find()) {
			String name = m.group(1);
			Store.files.put(name, name.endsWith(".png") ? png(name.hashCode() | 0x404040) : ("车帮示例安装包 " + name).getBytes(StandardCharsets.UTF_8));
		}
	}

	static Path seedFile() {
		if (System.getProperty("carhelp.seed") != null) return Paths.get(System.getProperty("carhelp.seed"));
		Path here = Paths.get("stubs", "server", "seed.json");
		if (Files.exists(here)) return here;
		try { // <project>/target/test-classes -> <project>/stubs/server/seed.json
			Path classes = Paths.get(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return classes.getParent().getParent().resolve(here);
		} catch (Exception e) {
			return here;
		}
	}

	static byte[] png(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) img.setRGB(x, y, (x / 12 + y / 12) % 2 == 0 ? rgb : 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
