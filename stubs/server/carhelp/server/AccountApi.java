// Part of the replacement for the app's backend (which cannot be had): its accounts: login, registration, password reset, feedback, profiles, recommended apps.
package carhelp.server;

import static carhelp.server.Server.all;
import static carhelp.server.Server.fail;
import static carhelp.server.Server.o;
import static carhelp.server.Server.ok;

import org.json.JSONObject;

import carhelp.server.Server.Req;
import carhelp.server.Store.Account;

/** Login, registration, password reset, feedback, the user's profile, recommended apps (account.md). */
final class AccountApi {

	/** tel, pwd -> data{flag (int: 1 while a shop's profile is incomplete, else 0), Level, isManufactor, icon, id, role, tel, reportNum}. */
	static Object login(Req r) {
		Account a = Store.byTel(r.p("tel"));
		if (a == null || !a.pwd.equals(r.p("pwd"))) return fail("用户名或密码不正确");
		return ok("登录成功", "data", o("flag", "1".equals(a.role) && !a.complete ? 1 : 0, "Level", a.level,
				"isManufactor", a.isManufactor, "icon", r.url("1".equals(a.role) ? a.logo : a.icon), "id", a.id,
				"role", a.role, "tel", a.tel, "reportNum", String.valueOf(a.reportNum)));
	}

	/** tel -> keeps a new 6-digit code for the phone (read it with test/code.do). */
	static Object getinvitation(Req r) {
		if (r.p("tel").isEmpty()) return fail("请输入手机号");
		Store.newCode(r.p("tel"));
		return ok("验证码已发送");
	}

	/** Forgot password, step 1: tel, invitation (the code) -> errorCode "2" when the code fits a registered phone. */
	static Object phoneregister(Req r) {
		if (!Store.codeOk(r.p("tel"), r.p("invitation"))) return fail("验证码不正确");
		if (Store.byTel(r.p("tel")) == null) return fail("该手机号未注册");
		Store.codes.remove(r.p("tel"));
		Store.verified.add(r.p("tel"));
		return o("errorCode", "2", "msg", "验证成功");
	}

	/** Forgot password, step 2: tel (verified by phoneregister), pwd. */
	static Object editpwd(Req r) {
		Account a = Store.byTel(r.p("tel"));
		if (a == null || !Store.verified.remove(r.p("tel"))) return fail("请先验证手机号");
		a.pwd = r.p("pwd");
		return ok("密码修改成功，请重新登录");
	}

	/** User registration: tel, invitation (the code), pwd, role -> msg = the new user's id. */
	static Object register(Req r) {
		if (!Store.codeOk(r.p("tel"), r.p("invitation"))) return fail("验证码不正确");
		if (Store.byTel(r.p("tel")) != null) return fail("该手机号已注册");
		Store.codes.remove(r.p("tel"));
		return ok(newAccount(r.p("tel"), r.p("pwd"), "1".equals(r.p("role")) ? "1" : "0").id);
	}

	static Account newAccount(String tel, String pwd, String role) {
		Account a = new Account();
		a.id = Store.newId(); a.tel = tel; a.pwd = pwd; a.role = role; a.createtime = Store.now();
		Store.accounts.put(a.id, a);
		return a;
	}

	/** GET userid, comm. */
	static Object feedback(Req r) {
		if (r.p("comm").isEmpty()) return fail("请输入意见反馈");
		Store.Feedback f = new Store.Feedback();
		f.userid = r.p("userid"); f.comm = r.p("comm"); f.createtime = Store.now();
		Store.feedback.add(f);
		return ok("感谢您的反馈");
	}

	/** userid -> data{name, phone, email, address, sex, icon, pic1..pic4} (full URLs). */
	static Object me(Req r) {
		Account a = Store.accounts.get(r.p("userid"));
		if (a == null) return fail("用户不存在");
		return ok("", "data", o("name", a.name, "phone", a.phone.isEmpty() ? a.tel : a.phone, "email", a.email,
				"address", a.address, "sex", a.sex, "icon", r.url(a.icon), "pic1", r.url(a.pics[0]),
				"pic2", r.url(a.pics[1]), "pic3", r.url(a.pics[2]), "pic4", r.url(a.pics[3])));
	}

	/** userid, name, sex, email, address; files icon, pic1..pic4 (each optional, kept when absent). */
	static Object editme(Req r) {
		Account a = Store.accounts.get(r.p("userid"));
		if (a == null) return fail("用户不存在");
		a.name = r.p("name"); a.sex = r.p("sex"); a.email = r.p("email"); a.address = r.p("address");
		if (r.files.containsKey("icon")) a.icon = r.files.get("icon");
		for (int i = 0; i < 4; i++) if (r.files.containsKey("pic" + (i + 1))) a.pics[i] = r.files.get("pic" + (i + 1));
		return ok("保存成功");
	}

	/** type -> data[{id, name, url, pic}] (full URLs). */
	static Object dataList(Req r) {
		return ok("", "data", all(Store.seedList("apps", r.p("type").isEmpty() ? null : "type", r.p("type")),
				(JSONObject s) -> o("id", s.optString("id"), "name", s.optString("name"),
						"url", r.url(s.optString("url")), "pic", r.url(s.optString("pic")))));
	}
}
