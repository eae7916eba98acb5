// Part of the replacement for the app's backend (which cannot be had): its state, in memory.
package carhelp.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state of the server replacement, in memory. Every handler runs while holding the lock on
 * this class (see Server.api), so the collections need no locking of their own. Ids come from one
 * counter, as strings; catalogue ids (seed.json) are small numbers below it.
 */
final class Store {

	/** A user (role "0") or a shop (role "1"). Pictures and logos are stored as "/upload/..." paths. */
	static class Account {
		String id, tel, pwd, role, createtime;
		String name = "", sex = "", email = "", address = "", icon = "", phone = "";
		String people = "", descript = "", logo = "", level = "", isManufactor = "0", cartype = "", carid = "";
		String[] pics = {"", "", "", ""};
		List<String> services = new ArrayList<>(), certPics = new ArrayList<>();
		double lat = Double.NaN, lon = Double.NaN;
		int reportNum;
		boolean complete;

		String vip() { return level.isEmpty() ? "0" : level; }
	}

	static class Demand {
		String id, userid, title, content, address, optionId, carid, cartype, createtime, accepted;
		List<String> pics;
		double lat, lon;
		boolean deleted;
	}

	/** A shop's reply to a demand; once accepted it is that shop's order (orderid = this id). */
	static class Reply {
		String id, demandId, shopId, serviceName, brand, model, price, address, com, tofrom, termini, tonnage, createtime;
		List<String> pics;
		boolean served;
	}

	static class Message { String id, userid, name, com, ftime, state, recomid, orderid; }
	static class Comment { String id, shopId, userId, grade, content, createtime; }
	static class Favourite { String id, userId, shopId; }
	static class Report { String demandId, shopId; }
	static class Post { String id, shopId, type, title, details, address, createtime; List<String> pics; }
	static class Product { String id, shopId, cartype, typeid, title, model, price, disPrice, com, createtime; List<String> pics; }
	static class VipRequest { String userid, level, createtime; List<String> pics; }
	static class Feedback { String userid, comm, createtime; }

	static final Map<String, Account> accounts = new LinkedHashMap<>();
	static final Map<String, String> codes = new HashMap<>();
	static final Set<String> verified = new HashSet<>();
	static final Map<String, Demand> demands = new LinkedHashMap<>();
	static final Map<String, Reply> replies = new LinkedHashMap<>();
	static final List<Message> messages = new ArrayList<>();
	static final List<Comment> comments = new ArrayList<>();
	static final Map<String, Favourite> favourites = new LinkedHashMap<>();
	static final List<Report> reports = new ArrayList<>();
	static final Map<String, Post> posts = new LinkedHashMap<>();
	static final Map<String, Product> products = new LinkedHashMap<>();
	static final List<VipRequest> vipRequests = new ArrayList<>();
	static final List<Feedback> feedback = new ArrayList<>();
	static final Map<String, byte[]> files = new HashMap<>();
	static JSONObject seed = new JSONObject();
	static int nextId = 1000;
	static final Random random = new Random();

	static void reset() {
		for (Map<?, ?> m : Arrays.asList(accounts, codes, demands, replies, favourites, posts, products, files)) m.clear();
		for (java.util.Collection<?> c : Arrays.<java.util.Collection<?>>asList(verified, messages, comments, reports, vipRequests, feedback)) c.clear();
		seed = new JSONObject();
		nextId = 1000;
	}

	static String newId() { return String.valueOf(nextId++); }

	static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	/** Keeps an uploaded file and returns its path on the file port, "/upload/<name>". */
	static String saveFile(String original, byte[] data) {
		int dot = original.lastIndexOf('.');
		String ext = dot >= 0 ? original.substring(dot).replaceAll("[^.\\w]", "") : ".jpg";
		String name = newId() + ext;
		files.put(name, data);
		return "/upload/" + name;
	}

	static Account byTel(String tel) {
		for (Account a : accounts.values()) if (a.tel.equals(tel)) return a;
		return null;
	}

	/** Makes and keeps a new 6-digit code for a phone ("sends" the SMS). */
	static String newCode(String tel) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(tel, code);
		return code;
	}

	static boolean codeOk(String tel, String code) { return !code.isEmpty() && code.equals(codes.get(tel)); }

	static void message(String to, String state, String name, String com, String recomid, String orderid) {
		Message m = new Message();
		m.id = newId(); m.userid = to; m.state = state; m.name = name; m.com = com;
		m.recomid = recomid; m.orderid = orderid; m.ftime = now();
		messages.add(m);
	}

	/** Newest first. */
	static <T> List<T> newest(java.util.Collection<T> all, Predicate<T> keep) {
		List<T> out = all.stream().filter(keep).collect(Collectors.toList());
		java.util.Collections.reverse(out);
		return out;
	}

	/** Deals a shop has won (its accepted replies). */
	static int deals(String shopId) {
		int n = 0;
		for (Reply r : replies.values()) if (r.shopId.equals(shopId) && r.id.equals(demands.get(r.demandId).accepted)) n++;
		return n;
	}

	/** Distance in km between two points (haversine), 2 decimals; 0 when a point is unknown. */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		if (Double.isNaN(lat1 + lon1 + lat2 + lon2)) return 0;
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return Math.round(6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 100) / 100.0;
	}

	// --- catalogue (seed.json) ---

	static List<JSONObject> seedList(String list, String key, String value) {
		List<JSONObject> out = new ArrayList<>();
		JSONArray a = seed.optJSONArray(list);
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (key == null || o.optString(key).equals(value)) out.add(o);
		}
		return out;
	}

	static JSONObject seedItem(String list, String id) {
		List<JSONObject> l = seedList(list, "id", id);
		return l.isEmpty() ? new JSONObject() : l.get(0);
	}

	/** The service options offered for one car type (of all its car models). */
	static List<JSONObject> optionsOfCarType(String cartype) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject model : seedList("carModels", "cartype", cartype)) out.addAll(seedList("options", "model", model.optString("id")));
		return out;
	}
}
