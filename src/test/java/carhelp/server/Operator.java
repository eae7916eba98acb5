package carhelp.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the operator's steps, which no screen of the app takes, done on the in-process
 * store of the server replacement (the tests share one Robolectric sandbox with it).
 */
public final class Operator {

	/** Grants a VIP level ("1" or "2"), as the operator does after reviewing a request. */
	public static void grantVip(String userid, String level) {
		synchronized (Store.class) {
			account(userid).level = level;
		}
	}

	/** Marks a shop as a certified manufacturer. */
	public static void certifyManufacturer(String userid) {
		synchronized (Store.class) {
			account(userid).isManufactor = "1";
		}
	}

	/** The VIP requests kept for review, each as "level/number of pictures". */
	public static List<String> vipRequests(String userid) {
		List<String> kept = new ArrayList<>();
		synchronized (Store.class) {
			for (Store.VipRequest v : Store.vipRequests)
				if (v.userid.equals(account(userid).id)) kept.add(v.level + "/" + v.pics.size());
		}
		return kept;
	}

	/** Runs the given steps while the server replacement holds back its answers, as a slow network does. */
	public static void slowNetwork(Runnable steps) {
		synchronized (Store.class) {
			steps.run();
		}
	}

	private static Store.Account account(String userid) {
		Store.Account a = Store.accounts.get(userid);
		if (a == null) throw new IllegalStateException("no account " + userid + " in the running server's store");
		return a;
	}
}
