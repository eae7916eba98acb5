// Part of the replacement for the app's backend (which cannot be had): its shop side of demands: the demand hall, replying, orders.
package carhelp.server;

import static carhelp.server.Server.fail;
import static carhelp.server.Server.o;
import static carhelp.server.Server.ok;
import static carhelp.server.Server.page;

import java.util.List;

import carhelp.server.Server.Req;
import carhelp.server.Store.Account;
import carhelp.server.Store.Demand;
import carhelp.server.Store.Reply;

/** The shop's side of demands: the demand hall, replying, its orders (shop-demands.md). */
final class ShopDemandApi {

	/**
	 * userid, role, currNo, cartype (an option id), carid, latitude, longitude
	 * -> data[{id, title, time, diatans, pic (owner's icon, path), uid}]: open demands, newest first.
	 */
	static Object typecarlist(Req r) {
		String option = r.p("cartype"), carid = r.p("carid");
		List<Demand> list = Store.newest(Store.demands.values(), d -> !d.deleted && d.accepted == null
				&& option.equals(d.optionId)
				&& (carid.isEmpty() || "0".equals(carid) || carid.equals(Store.seedItem("options", d.optionId).optString("model"))));
		return ok("", "data", page(r, list, d -> o("id", d.id, "title", d.title, "time", d.createtime,
				"diatans", HomeApi.dist(r, d.lat, d.lon), "pic", Store.accounts.get(d.userid).icon, "uid", d.userid)));
	}

	/**
	 * userid (shop), type (absent/"1" won, "2" served, "3" lost), currNo
	 * -> data[{id (order = reply id), title, content, createTime, diatans, icon (owner's, path), uid, demandId}].
	 */
	static Object myorder(Req r) {
		String type = r.p("type").isEmpty() ? "1" : r.p("type");
		List<Reply> list = Store.newest(Store.replies.values(), x -> {
			if (!x.shopId.equals(r.p("userid"))) return false;
			String accepted = Store.demands.get(x.demandId).accepted;
			boolean won = x.id.equals(accepted);
			return "1".equals(type) ? won && !x.served : "2".equals(type) ? won && x.served : accepted != null && !won;
		});
		return ok("", "data", page(r, list, x -> {
			Demand d = Store.demands.get(x.demandId);
			Account shop = Store.accounts.get(x.shopId), owner = Store.accounts.get(d.userid);
			return o("id", x.id, "title", d.title, "content", d.content, "createTime", x.createtime,
					"diatans", Store.km(shop.lat, shop.lon, d.lat, d.lon), "icon", owner.icon, "uid", owner.id, "demandId", d.id);
		}));
	}

	/** userid (shop), role, id (order), uid -> the won order is served. */
	static Object orderOk(Req r) {
		Reply x = Store.replies.get(r.p("id"));
		if (x == null || !x.shopId.equals(r.p("userid")) || !x.id.equals(Store.demands.get(x.demandId).accepted)) return fail("订单不存在");
		if (x.served) return fail("该订单已确认");
		x.served = true;
		return ok("已确认服务完成");
	}

	/**
	 * userid (shop), id (demand), serviceName, brand, model, price, address, com, tofrom, termini, tonnage; files pic1..picN.
	 * The owner gets a state-6 message (and the shop one telling it to wait for the user).
	 */
	static Object grab(Req r) {
		Account shop = Store.accounts.get(r.p("userid"));
		Demand d = Store.demands.get(r.p("id"));
		if (shop == null || !"1".equals(shop.role)) return fail("商家不存在");
		if (d == null || d.deleted) return fail("用户需求已删除");
		if (d.accepted != null) return fail("该需求已成交");
		for (Reply x : Store.replies.values()) if (x.demandId.equals(d.id) && x.shopId.equals(shop.id)) return fail("您已回复过该需求");
		Reply x = new Reply();
		x.id = Store.newId(); x.demandId = d.id; x.shopId = shop.id; x.serviceName = r.p("serviceName"); x.brand = r.p("brand");
		x.model = r.p("model"); x.price = r.p("price"); x.address = r.p("address"); x.com = r.p("com"); x.tofrom = r.p("tofrom");
		x.termini = r.p("termini"); x.tonnage = r.p("tonnage"); x.pics = r.pics(); x.createtime = Store.now();
		Store.replies.put(x.id, x);
		Store.message(d.userid, "6", "商家回复", shop.name + "回复了您的需求：" + d.title, d.id, x.id);
		Store.message(shop.id, "6", "回复成功", "您已回复需求：" + d.title + "，请等待用户确认交易", d.id, x.id);
		return ok("回复成功，请等待用户确认");
	}
}
