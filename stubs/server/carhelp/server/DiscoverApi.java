// Part of the replacement for the app's backend (which cannot be had): its Discover side: banners, posts, products, shop pages, comments, favourites.
package carhelp.server;

import static carhelp.server.Server.all;
import static carhelp.server.Server.fail;
import static carhelp.server.Server.o;
import static carhelp.server.Server.ok;
import static carhelp.server.Server.page;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import carhelp.server.Server.Req;
import carhelp.server.Store.Account;
import carhelp.server.Store.Comment;
import carhelp.server.Store.Favourite;
import carhelp.server.Store.Post;
import carhelp.server.Store.Product;

/** Discover: banners, posts, products, shop page, comments, favourites (discover-shops.md). */
final class DiscoverApi {

	/** userid, role -> imglist[{id, image (full URL), url}]. */
	static Object found(Req r) {
		return ok("", "imglist", HomeApi.banners(r, "found"));
	}

	/** supply/listed/recruitment/activity.do (post type "0".."3"): pageIndex -> supply[{id, MerchantID, title, createtime, name, pic, userId}]. */
	static Object posts(Req r, String type) {
		List<Post> list = Store.newest(Store.posts.values(), p -> p.type.equals(type));
		return ok("", "supply", page(r, list, p -> {
			Account shop = Store.accounts.get(p.shopId);
			return o("id", p.id, "MerchantID", shop.id, "userId", shop.id, "title", p.title, "createtime", p.createtime,
					"name", shop.name, "pic", r.url(p.pics.isEmpty() ? shop.logo : p.pics.get(0)));
		}));
	}

	/** uerid (the reader, as the screen spells it), id (post) -> data{title, details, address, createtime, name, imgList (full URLs)}. */
	static Object details(Req r) {
		Post p = Store.posts.get(r.p("id"));
		if (Store.accounts.get(r.p("uerid")) == null) return fail("用户不存在");
		if (p == null) return fail("信息不存在");
		return ok("", "data", o("title", p.title, "details", p.details, "address", p.address, "createtime", p.createtime,
				"name", Store.accounts.get(p.shopId).name, "imgList", new JSONArray(r.urls(p.pics))));
	}

	/** userid, type ("0".."3"), title, details, address; files pic1..picN. */
	static Object addinfo(Req r) {
		Account shop = Store.accounts.get(r.p("userid"));
		if (shop == null) return fail("用户不存在");
		Post p = new Post();
		p.id = Store.newId(); p.shopId = shop.id; p.type = r.p("type"); p.title = r.p("title"); p.details = r.p("details");
		p.address = r.p("address"); p.pics = r.pics(); p.createtime = Store.now();
		Store.posts.put(p.id, p);
		return ok("发布成功");
	}

	/** -> typelist[{id, iname}]: product categories. */
	static Object preferentialist(Req r) {
		return ok("", "typelist", all(Store.seedList("categories", null, null), (JSONObject s) -> o("id", s.optString("id"), "iname", s.optString("iname"))));
	}

	/** id (category), type (car type), pageIndex -> preflist[{id, MerchantID, com, model, price, dis_price, url (full URL)}]. */
	static Object prelist(Req r) {
		List<Product> list = Store.newest(Store.products.values(), p -> (r.p("id").isEmpty() || p.typeid.equals(r.p("id")))
				&& (r.p("type").isEmpty() || p.cartype.equals(r.p("type"))));
		return ok("", "preflist", page(r, list, p -> o("id", p.id, "MerchantID", p.shopId, "title", p.title, "com", p.com,
				"model", p.model, "price", p.price, "dis_price", p.disPrice, "url", r.url(p.pics.isEmpty() ? "" : p.pics.get(0)))));
	}

	/** id (product) -> flat {title, model, dis_price, price, com, userId, imgList (full URLs)}. */
	static Object productdeta(Req r) {
		Product p = Store.products.get(r.p("id"));
		if (p == null) return fail("产品不存在");
		return ok("", "title", p.title, "model", p.model, "dis_price", p.disPrice, "price", p.price, "com", p.com,
				"userId", p.shopId, "imgList", new JSONArray(r.urls(p.pics)));
	}

	/** userid, cartype, typeid, title, model, price, dis_price, com; files pic1..picN. */
	static Object addproduct(Req r) {
		Account shop = Store.accounts.get(r.p("userid"));
		if (shop == null) return fail("用户不存在");
		Product p = new Product();
		p.id = Store.newId(); p.shopId = shop.id; p.cartype = r.p("cartype"); p.typeid = r.p("typeid"); p.title = r.p("title");
		p.model = r.p("model"); p.price = r.p("price"); p.disPrice = r.p("dis_price"); p.com = r.p("com");
		p.pics = r.pics(); p.createtime = Store.now();
		Store.products.put(p.id, p);
		return ok("发布成功");
	}

	/**
	 * shopid, userId, currNo -> data{name, vip, phone, address, descript, latitude, longitude, isCollection, logo (path),
	 * imgList (certification pictures, full URLs)}, comment[{id, content, createtime, icon (full URL), grade, statu}] (page currNo),
	 * service[{id, name}].
	 */
	static Object shopUserInfo(Req r) {
		Account s = Store.accounts.get(r.p("shopid"));
		if (s == null || !"1".equals(s.role)) return fail("商家不存在");
		long fav = Store.favourites.values().stream().filter(f -> f.shopId.equals(s.id) && f.userId.equals(r.p("userId"))).count();
		JSONObject data = o("id", s.id, "name", s.name, "vip", s.vip(), "phone", s.phone.isEmpty() ? s.tel : s.phone,
				"address", s.address, "descript", s.descript, "isCollection", String.valueOf(fav), "logo", s.logo,
				"imgList", new JSONArray(r.urls(s.certPics)));
		if (!Double.isNaN(s.lat + s.lon)) Server.put(data, "latitude", s.lat, "longitude", s.lon);
		List<Comment> comments = Store.newest(Store.comments, c -> c.shopId.equals(s.id));
		return ok("", "data", data, "comment", page(r, comments, c -> {
			Account u = Store.accounts.get(c.userId);
			return o("id", c.id, "content", c.content, "createtime", c.createtime, "icon", r.url(u == null ? "" : u.icon),
					"grade", c.grade, "statu", c.grade);
		}), "service", all(s.services, id -> o("id", id, "name", Store.seedItem("options", id).optString("name"))));
	}

	/** userid, id (shop). */
	static Object addcollection(Req r) {
		if (Store.accounts.get(r.p("userid")) == null || Store.accounts.get(r.p("id")) == null) return fail("收藏失败");
		for (Favourite f : Store.favourites.values())
			if (f.userId.equals(r.p("userid")) && f.shopId.equals(r.p("id"))) return fail("您已收藏过该商家");
		Favourite f = new Favourite();
		f.id = Store.newId(); f.userId = r.p("userid"); f.shopId = r.p("id");
		Store.favourites.put(f.id, f);
		return ok("收藏成功");
	}

	/** userid, currNo, latitude, longitude -> data[{id (favourite), name, distans, pic (path), shopid}]. */
	static Object mycollect(Req r) {
		List<Favourite> list = Store.newest(Store.favourites.values(), f -> f.userId.equals(r.p("userid")));
		return ok("", "data", page(r, list, f -> {
			Account s = Store.accounts.get(f.shopId);
			return o("id", f.id, "name", s.name, "distans", HomeApi.dist(r, s.lat, s.lon), "pic", s.logo, "shopid", s.id);
		}));
	}

	/** id (favourite). */
	static Object decollection(Req r) {
		return Store.favourites.remove(r.p("id")) == null ? fail("取消收藏失败") : ok("已取消收藏");
	}

	/** userid, shopid, level (1..3), com. */
	static Object addcomment(Req r) {
		if (Store.accounts.get(r.p("userid")) == null || Store.accounts.get(r.p("shopid")) == null) return fail("评论失败");
		if (r.p("com").trim().isEmpty()) return fail("请输入评论内容");
		Comment c = new Comment();
		c.id = Store.newId(); c.userId = r.p("userid"); c.shopId = r.p("shopid"); c.grade = r.p("level"); c.content = r.p("com");
		c.createtime = Store.now();
		Store.comments.add(c);
		return ok("评论成功");
	}
}
