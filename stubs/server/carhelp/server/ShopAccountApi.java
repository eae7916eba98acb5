// Part of the replacement for the app's backend (which cannot be had): its shop accounts: registration, profile, services, certification pictures, VIP requests.
package carhelp.server;

import static carhelp.server.Server.all;
import static carhelp.server.Server.fail;
import static carhelp.server.Server.o;
import static carhelp.server.Server.ok;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import carhelp.server.Server.Req;
import carhelp.server.Store.Account;

/** Shop registration, profile, services, certification pictures, VIP (shop-account.md). */
final class ShopAccountApi {

	/** Shop registration, step 1: tel, pwd, invitation (the code) -> checks the code and that the phone is free. */
	static Object shopregister(Req r) {
		if (!Store.codeOk(r.p("tel"), r.p("invitation"))) return fail("验证码不正确");
		if (Store.byTel(r.p("tel")) != null) return fail("该手机号已注册");
		return ok("验证成功，请选择您的服务");
	}

	/** id (car type) -> data[{id (int), name}]: car models. */
	static Object cartype(Req r) {
		return HomeApi.models(r.p("id"));
	}

	/** id (car model) -> data[{id, name, cover, pic}]: service options. */
	static Object carServices(Req r) {
		return HomeApi.options(r.p("id"));
	}

	/** Shop registration, step 2: tel, invitation, pwd, service (option ids, comma-separated), cartype, carid, address, lat, lon -> msg = the new shop's id. */
	static Object shopregistercar(Req r) {
		if (!Store.codeOk(r.p("tel"), r.p("invitation"))) return fail("验证码不正确");
		if (Store.byTel(r.p("tel")) != null) return fail("该手机号已注册");
		Store.codes.remove(r.p("tel"));
		Account a = AccountApi.newAccount(r.p("tel"), r.p("pwd"), "1");
		a.services = ids(r.p("service"));
		a.cartype = r.p("cartype"); a.carid = r.p("carid"); a.address = r.p("address"); a.lat = r.d("lat"); a.lon = r.d("lon");
		return ok(a.id);
	}

	static List<String> ids(String csv) {
		List<String> out = new ArrayList<>();
		for (String id : Arrays.asList(csv.split(","))) if (!id.trim().isEmpty() && !out.contains(id.trim())) out.add(id.trim());
		return out;
	}

	/** userid -> data{name, people, phone, email, address, descript, logo (full URL)}. */
	static Object sme(Req r) {
		Account a = Store.accounts.get(r.p("userid"));
		if (a == null) return fail("用户不存在");
		return ok("", "data", o("name", a.name, "people", a.people, "phone", a.phone.isEmpty() ? a.tel : a.phone, "email", a.email,
				"address", a.address, "descript", a.descript, "logo", r.url(a.logo)));
	}

	/** userid, name, people, phone, email, address, descript; file logo (optional). The shop's profile is then complete. */
	static Object editsme(Req r) {
		Account a = Store.accounts.get(r.p("userid"));
		if (a == null) return fail("用户不存在");
		a.name = r.p("name"); a.people = r.p("people"); a.phone = r.p("phone"); a.email = r.p("email");
		a.address = r.p("address"); a.descript = r.p("descript");
		if (r.files.containsKey("logo")) a.logo = r.files.get("logo");
		a.complete = true;
		return ok("保存成功");
	}

	/**
	 * id (account) and one of: phone | address | servecategroys (option ids) + carmodel
	 * -> {success (boolean), errorCode, msg}.
	 */
	static Object changesme(Req r) {
		Account a = Store.accounts.get(r.p("id"));
		if (a == null) return o("success", false, "errorCode", "0", "msg", "用户不存在");
		if (r.params.containsKey("phone")) a.phone = r.p("phone");
		if (r.params.containsKey("address")) a.address = r.p("address");
		if (r.params.containsKey("servecategroys")) a.services = ids(r.p("servecategroys"));
		if (r.params.containsKey("carmodel")) a.carid = r.p("carmodel");
		return o("success", true, "errorCode", "1", "msg", "修改成功");
	}

	/** userid -> date[{id, name, cover (path)}] (also under data): the shop's services. */
	static Object sevice(Req r) {
		Account a = Store.accounts.get(r.p("userid"));
		if (a == null) return fail("用户不存在");
		Object list = all(a.services, id -> o("id", id, "name", Store.seedItem("options", id).optString("name"),
				"cover", Store.seedItem("options", id).optString("cover")));
		return ok("", "date", list, "data", list);
	}

	/** userid -> data{pic1..picN} (full URLs): the shop's certification pictures. */
	static Object huoquren(Req r) {
		Account a = Store.accounts.get(r.p("userid"));
		if (a == null) return fail("用户不存在");
		org.json.JSONObject data = o();
		for (int i = 0; i < a.certPics.size(); i++) Server.put(data, "pic" + (i + 1), r.url(a.certPics.get(i)));
		return ok("", "data", data);
	}

	/** userid; files pic1..picN -> the certification pictures become this set. */
	static Object renzheng(Req r) {
		Account a = Store.accounts.get(r.p("userid"));
		if (a == null) return fail("用户不存在");
		a.certPics = r.pics();
		return ok("保存成功");
	}

	/** userid, role, level ("1"/"2"); files pic1, pic2 -> {success (boolean), errorCode, msg}. The request is kept for the operator's review; the level stays as it was. */
	static Object vip(Req r) {
		Account a = Store.accounts.get(r.p("userid"));
		if (a == null || !r.p("level").matches("[12]")) return o("success", false, "errorCode", "0", "msg", "申请失败");
		Store.VipRequest v = new Store.VipRequest();
		v.userid = a.id; v.level = r.p("level"); v.pics = r.pics(); v.createtime = Store.now();
		Store.vipRequests.add(v);
		return o("success", true, "errorCode", "1", "msg", "信息已提交，请等待审核");
	}
}
