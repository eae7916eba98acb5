// Part of the replacement for the app's backend (which cannot be had): its messages, replies as the owner sees them, accepted replies and won orders.
package carhelp.server;

import static carhelp.server.Server.fail;
import static carhelp.server.Server.o;
import static carhelp.server.Server.ok;
import static carhelp.server.Server.page;

import org.json.JSONArray;
import org.json.JSONObject;

import carhelp.server.Server.Req;
import carhelp.server.Store.Account;
import carhelp.server.Store.Demand;
import carhelp.server.Store.Reply;

/** Messages, a shop's reply as the user sees it, accepting a reply, a won order (messages-tabs.md). */
final class MessageApi {

	/** userid, role, currNo -> data[{id, name, com, ftime, state, recomid (demand id), orderid (reply id)}], newest first. */
	static Object message(Req r) {
		return ok("", "data", page(r, Store.newest(Store.messages, m -> m.userid.equals(r.p("userid"))),
				m -> o("id", m.id, "name", m.name, "com", m.com, "ftime", m.ftime, "state", m.state, "recomid", m.recomid, "orderid", m.orderid)));
	}

	/** id (reply) -> data{name, vip, phone, serviceName, brand, model, price, address, com, tofrom, termini, tonnage, imagesList (full URLs)}. */
	static Object reply(Req r) {
		Reply x = Store.replies.get(r.p("id"));
		if (x == null) return fail("回复不存在");
		Account shop = Store.accounts.get(x.shopId);
		return ok("", "data", o("id", x.id, "name", shop.name, "vip", shop.vip(), "phone", shop.phone.isEmpty() ? shop.tel : shop.phone,
				"serviceName", x.serviceName, "brand", x.brand, "model", x.model, "price", x.price, "address", x.address, "com", x.com,
				"tofrom", x.tofrom, "termini", x.termini, "tonnage", x.tonnage, "createtime", x.createtime,
				"imagesList", new JSONArray(r.urls(x.pics))));
	}

	/** id (reply): the user accepts it; the demand is settled, the shop gets a state-7 message, the other replying shops a state-8 one. */
	static Object shopReply(Req r) {
		Reply x = Store.replies.get(r.p("id"));
		if (x == null) return fail("回复不存在");
		Demand d = Store.demands.get(x.demandId);
		if (d.deleted) return fail("用户需求已删除");
		if (d.accepted != null) return fail("该需求已成交");
		d.accepted = x.id;
		Store.message(x.shopId, "7", "交易成功", "用户选择了您的回复：" + d.title, d.id, x.id);
		for (Reply o : HomeApi.replies(d))
			if (o != x) Store.message(o.shopId, "8", "用户已选择其他商家，您的回复未成交", "需求：" + d.title, d.id, o.id);
		return ok("交易成功，请等待商家联系您");
	}

	/** orderid (reply), userid (shop) -> data{title, content, address, createtime, optionName, carmodelName, name, phone, icon (full URL)} of the won demand and its owner. */
	static Object orderdetail(Req r) {
		Reply x = Store.replies.get(r.p("orderid"));
		if (x == null || !x.shopId.equals(r.p("userid"))) return fail("订单不存在");
		Demand d = Store.demands.get(x.demandId);
		if (!x.id.equals(d.accepted)) return fail("该订单未成交");
		Account u = Store.accounts.get(d.userid);
		JSONObject data = HomeApi.detail(r, d);
		return ok("", "data", Server.put(data, "name", u.name, "phone", u.phone.isEmpty() ? u.tel : u.phone, "icon", r.url(u.icon),
				"price", x.price));
	}
}
