// Part of the replacement for the app's backend (which cannot be had): its home map, demand catalogue, demands and their replies.
package carhelp.server;

import static carhelp.server.Server.all;
import static carhelp.server.Server.fail;
import static carhelp.server.Server.o;
import static carhelp.server.Server.ok;
import static carhelp.server.Server.page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import carhelp.server.Server.Req;
import carhelp.server.Store.Account;
import carhelp.server.Store.Demand;
import carhelp.server.Store.Reply;

/** Home map, catalogue for the demand form, demands of a user and their replies (home-demands.md). */
final class HomeApi {

	/** pId (car type) -> imglist[{id, image (full URL)}], optionlist[{id, name, cover (path)}]. */
	static Object homepage(Req r) {
		return ok("", "imglist", banners(r, r.p("pId")), "optionlist", all(Store.optionsOfCarType(r.p("pId")),
				(JSONObject s) -> o("id", s.optString("id"), "name", s.optString("name"), "cover", s.optString("cover"))));
	}

	static Object banners(Req r, String place) {
		return all(Store.seedList("banners", "place", place),
				(JSONObject s) -> o("id", s.optString("id"), "image", r.url(s.optString("image")), "url", s.optString("url")));
	}

	/** latitude, longitude, cartype, service (option id) -> data[{id, name, latitude, longitude, service, distans, vip}], nearest first. */
	static Object homepageShhop(Req r) {
		List<Account> shops = new ArrayList<>();
		for (Account a : Store.accounts.values())
			if ("1".equals(a.role) && !Double.isNaN(a.lat + a.lon) && (r.p("service").isEmpty()
					? r.p("cartype").isEmpty() || r.p("cartype").equals(a.cartype) : a.services.contains(r.p("service"))))
				shops.add(a);
		shops.sort((x, y) -> Double.compare(dist(r, x.lat, x.lon), dist(r, y.lat, y.lon)));
		return ok("", "data", all(shops, a -> o("id", a.id, "name", a.name, "latitude", String.valueOf(a.lat),
				"longitude", String.valueOf(a.lon), "service", String.join(",", a.services),
				"distans", dist(r, a.lat, a.lon), "vip", a.vip())));
	}

	/** Distance from the request's latitude/longitude. */
	static double dist(Req r, double lat, double lon) {
		return Store.km(r.d("latitude"), r.d("longitude"), lat, lon);
	}

	/** GET type ("0" user home, "1" shop hall) -> data[{announcement}]. */
	static Object announcementDetail(Req r) {
		return ok("", "data", all(Store.seedList("announcements", "type", r.p("type")), (JSONObject s) -> o("announcement", s.optString("text"))));
	}

	/** cartype -> data[{id (int), name}]: the car models of a car type. */
	static Object carList(Req r) {
		return models(r.p("cartype"));
	}

	static Object models(String cartype) {
		return ok("", "data", all(Store.seedList("carModels", "cartype", cartype), (JSONObject s) -> o("id", s.optInt("id"), "name", s.optString("name"))));
	}

	/** carmodelId -> data[{id, name, cover, pic}] (paths): the service options of a car model. */
	static Object optionList(Req r) {
		return options(r.p("carmodelId"));
	}

	static Object options(String model) {
		return ok("", "data", all(Store.seedList("options", "model", model),
				(JSONObject s) -> o("id", s.optString("id"), "name", s.optString("name"), "cover", s.optString("cover"), "pic", s.optString("cover"))));
	}

	/**
	 * userid, title, content, address, optionId, carid, cartype, latitude, longitude; files pic1..picN
	 * -> data{id}. Every shop offering optionId gets a state-5 message.
	 */
	static Object release(Req r) {
		Account u = Store.accounts.get(r.p("userid"));
		if (u == null) return fail("用户不存在");
		if (Store.seedItem("options", r.p("optionId")).length() == 0) return fail("请选择服务项目");
		Demand d = new Demand();
		d.id = Store.newId(); d.userid = u.id; d.title = r.p("title"); d.content = r.p("content"); d.address = r.p("address");
		d.optionId = r.p("optionId"); d.carid = r.p("carid"); d.cartype = r.p("cartype"); d.lat = r.d("latitude"); d.lon = r.d("longitude");
		d.pics = r.pics(); d.createtime = Store.now();
		Store.demands.put(d.id, d);
		for (Account shop : Store.accounts.values())
			if ("1".equals(shop.role) && shop.services.contains(d.optionId))
				Store.message(shop.id, "5", "新需求", "附近用户发布了新需求：" + d.title, d.id, "");
		return ok("发布成功", "data", o("id", d.id));
	}

	/** detaileID -> success ("false" when deleted), data{title, content, address, optionId (int), optionName, carmodelName, demandTypeName, imagesList (full URLs)}. */
	static Object releaseDtail(Req r) {
		Demand d = Store.demands.get(r.p("detaileID"));
		if (d == null || d.deleted) return o("success", "false", "errorCode", "0", "msg", "用户需求已删除");
		return o("success", "true", "errorCode", "1", "data", detail(r, d));
	}

	static JSONObject detail(Req r, Demand d) {
		JSONObject option = Store.seedItem("options", d.optionId);
		JSONObject model = Store.seedItem("carModels", option.optString("model"));
		return o("id", d.id, "title", d.title, "content", d.content, "address", d.address, "createtime", d.createtime,
				"optionId", Integer.parseInt(d.optionId), "optionName", option.optString("name"), "carmodelName", model.optString("name"),
				"demandTypeName", Store.seedItem("carTypes", model.optString("cartype")).optString("name"),
				"imagesList", new org.json.JSONArray(r.urls(d.pics)));
	}

	/** id (demand) -> the demand is withdrawn. */
	static Object delete(Req r) {
		Demand d = Store.demands.get(r.p("id"));
		if (d == null || d.deleted) return fail("需求不存在");
		d.deleted = true;
		return ok("删除成功");
	}

	/** userid, currNo -> data[{id, title, state, number (replies), content, createtime}], newest first. */
	static Object mememand(Req r) {
		List<Demand> mine = Store.newest(Store.demands.values(), d -> d.userid.equals(r.p("userid")) && !d.deleted);
		return ok("", "data", page(r, mine, d -> {
			int n = replies(d).size();
			return o("id", d.id, "title", d.title, "content", d.content, "createtime", d.createtime, "number", String.valueOf(n),
					"state", d.accepted != null ? "已成交" : n > 0 ? "商家已回复" : "等待商家回复");
		}));
	}

	static List<Reply> replies(Demand d) {
		List<Reply> out = new ArrayList<>();
		for (Reply x : Store.replies.values()) if (x.demandId.equals(d.id)) out.add(x);
		return out;
	}

	/**
	 * id (demand), currNo, latitude, longitude -> flag ("0" open, "1" settled, "-1" deleted with data null),
	 * data[{id (reply), name, diatans, number (shop's deals), pic (full URL), service, shopid}]; a settled demand lists its accepted reply only.
	 */
	static Object orderlist(Req r) {
		Demand d = Store.demands.get(r.p("id"));
		if (d == null || d.deleted) return o("errorCode", "0", "flag", "-1", "data", null);
		List<Reply> rows = replies(d);
		if (d.accepted != null) rows.removeIf(x -> !x.id.equals(d.accepted));
		return o("errorCode", "1", "flag", d.accepted != null ? "1" : "0", "data", page(r, rows, x -> {
			Account shop = Store.accounts.get(x.shopId);
			return o("id", x.id, "name", shop.name, "diatans", dist(r, shop.lat, shop.lon), "number", String.valueOf(Store.deals(shop.id)),
					"pic", r.url(shop.logo), "service", x.serviceName, "shopid", shop.id);
		}));
	}

	/** id (demand), shopid -> the shop that replied to that demand is reported once; its reportNum grows. */
	static Object report(Req r) {
		Demand d = Store.demands.get(r.p("id"));
		Account shop = Store.accounts.get(r.p("shopid"));
		if (d == null || shop == null || replies(d).stream().noneMatch(x -> x.shopId.equals(shop.id))) return fail("举报失败，没有找到该订单");
		if (Store.reports.stream().anyMatch(x -> x.demandId.equals(d.id) && x.shopId.equals(shop.id))) return fail("您已举报过该商家");
		Store.Report rep = new Store.Report();
		rep.demandId = d.id; rep.shopId = shop.id;
		Store.reports.add(rep);
		shop.reportNum++;
		return ok("举报成功");
	}
}
