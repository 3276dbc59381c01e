// Stand-in for the app's backend: the data (in memory) and the rules behind every page.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

final class Store {

	static final String OPEN = "待接", DOING = "执行中", CHECK = "待审", DONE = "已完成";
	static final int PAGE = 20;
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	/** Replies as the app reads them: nulls kept, characters as they are, whole numbers without ".0". */
	private static final Gson JSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final DateTimeFormatter SECOND = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static final class User {
		String id, name, password, phone, email;
		int score;
		BigDecimal balance = BigDecimal.ZERO;
	}

	record Apply(String userID, String payment) {
	}

	record Message(String senderID, String receiverID, String time, String content) {
	}

	static final class Task {
		int id;
		String publisherID, moduleID, regionID, deadline, address, content, payment, time;
		String status = OPEN, executorID, finalPayment, comment, orderName, orderPayment;
		boolean finished, rated;
		final List<Apply> applies = new ArrayList<>();
		final List<Message> messages = new ArrayList<>();

		/** 1 open (no doer), 2 assigned, 3 finished. */
		int table() {
			return finished ? 3 : executorID == null ? 1 : 2;
		}

		Apply applyOf(String userID) {
			for (Apply a : applies) {
				if (a.userID().equals(userID)) {
					return a;
				}
			}
			return null;
		}
	}

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<Integer, Task> tasks = new TreeMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<String, String> lastCodes = new HashMap<>();
	private final Set<String> paid = new HashSet<>();
	private final List<String[]> feedbacks = new ArrayList<>();
	private int nextUser = 1001, nextTask = 1;
	private String version = "1.0";
	private final String base;

	Store(String base) {
		this.base = base;
	}

	synchronized void reset() {
		users.clear();
		tasks.clear();
		codes.clear();
		lastCodes.clear();
		paid.clear();
		feedbacks.clear();
		nextUser = 1001;
		nextTask = 1;
	}

	synchronized String smsCode(String phone) {
		return lastCodes.get(phone);
	}

	synchronized void markPaid(String taskID) {
		paid.add(taskID.trim());
	}

	synchronized List<String[]> feedbacks() {
		List<String[]> copy = new ArrayList<>();
		for (String[] f : feedbacks) {
			copy.add(f.clone());
		}
		return copy;
	}

	synchronized void setVersion(String v) {
		version = v;
	}

	synchronized String checkVersion(String v) {
		return version.equals(v) ? "newest" : base + "download/thx.apk";
	}

	/** The stand-in's pay page for GET /pay?taskID=N. */
	synchronized String payPage(String taskID) {
		Task t = task(taskID);
		String order = t == null ? "没有这个订单 (no such order)"
				: "订单：" + nz(t.orderName) + "，任务 " + t.id + "，金额 " + nz(t.orderPayment) + " 元";
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>支付</title></head><body><p>"
				+ order.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</p><p>这里不能付款：这是后台的替身，没有支付服务。(Payment is not available here.)</p></body></html>";
	}

	/** The reply to a POSTed page (name without ".thx"), or null when there is no such page. */
	synchronized String handle(String page, JsonObject q) {
		return switch (page) {
			case "sendvercode" -> sendCode(q);
			case "regist" -> regist(q);
			case "login" -> login(q);
			case "resetpassword" -> resetPassword(q);
			case "getbalance" -> balance(q);
			case "getuserdetail" -> userDetail(q);
			case "addtask" -> addTask(q);
			case "qtaskbyc" -> openTasks(q);
			case "qdtaskbyc" -> assignedTasks(q);
			case "qataskbyc" -> appliedTasks(q);
			case "getroughtask" -> search(q);
			case "getalltaskbyp" -> publishedTasks(q);
			case "getalldetail" -> detail(q, false);
			case "getataskdetail" -> detail(q, true);
			case "getdtaskdetail" -> assignedDetail(q);
			case "applytask" -> apply(q);
			case "getalipayinfo" -> payInfo(q);
			case "gettaskispay" -> paid.contains(nz(str(q, "taskID")).trim()) ? "payed" : "not";
			case "dealapply" -> dealApply(q);
			case "quittask" -> quit(q);
			case "tobecheck" -> toBeChecked(q);
			case "tobargain" -> proposePrice(q);
			case "bargain" -> acceptPrice(q);
			case "admittask" -> admit(q);
			case "addcomofr" -> rate(q);
			case "sendmessage" -> sendMessage(q);
			case "qmessagebyc" -> messages(q);
			case "feedback" -> feedback(q);
			default -> null;
		};
	}

	// ---- accounts

	private String sendCode(JsonObject q) {
		String phone = str(q, "phoneNumber"), type = str(q, "type");
		if (empty(phone) || !("0".equals(type) || "1".equals(type)) || "1".equals(type) && userBy("tel", phone) == null) {
			return "error";
		}
		String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000));
		codes.put(phone + "#" + type, code);
		lastCodes.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		return "success";
	}

	private String regist(JsonObject q) {
		String name = str(q, "userName"), password = str(q, "password"), phone = str(q, "phoneNumber"), email = str(q, "email");
		if (empty(name) || empty(password) || empty(phone)) {
			return "fail";
		}
		if (userBy("name", name) != null) {
			return "username occupied";
		}
		if (userBy("tel", phone) != null) {
			return "phonenumber occupied";
		}
		if (!empty(email) && userBy("email", email) != null) {
			return "email occupied";
		}
		String code = codes.get(phone + "#0");
		if (code == null || !code.equals(str(q, "code"))) {
			return "wrong code";
		}
		codes.remove(phone + "#0");
		User u = new User();
		u.id = String.valueOf(nextUser++);
		u.name = name;
		u.password = password;
		u.phone = phone;
		u.email = nz(email);
		users.put(u.id, u);
		return "success";
	}

	private String login(JsonObject q) {
		User u = userBy(nz(str(q, "type")), str(q, "userName"));
		if (u == null || !u.password.equals(str(q, "password"))) {
			return "fail";
		}
		int dealing = 0;
		for (Task t : tasks.values()) {
			if (t.table() == 2 && (u.id.equals(t.publisherID) || u.id.equals(t.executorID))) {
				dealing++;
			}
		}
		return JSON.toJson(map("registInfo", map("userName", u.name, "phoneNumber", u.phone, "userID", u.id, "email", u.email),
				"dealingCount", String.valueOf(dealing), "highest", String.valueOf(u.score)));
	}

	private String resetPassword(JsonObject q) {
		String phone = str(q, "phoneNumber"), code = codes.get(phone + "#1"), password = str(q, "password");
		User u = userBy("tel", phone);
		if (u == null || code == null || !code.equals(str(q, "code")) || empty(password)) {
			return "fail";
		}
		codes.remove(phone + "#1");
		u.password = password;
		return "success";
	}

	private String balance(JsonObject q) {
		String id = str(q, "userID");
		if (id == null) {
			return "fail";
		}
		User u = users.get(id);
		return u == null ? "0" : plain(u.balance);
	}

	private String userDetail(JsonObject q) {
		User u = users.get(nz(str(q, "userID")));
		return u == null ? "fail" : JSON.toJson(map("userName", u.name, "phoneNumber", u.phone));
	}

	// ---- task lists

	private String addTask(JsonObject q) {
		String userID = str(q, "userID");
		if (userID == null || !users.containsKey(userID)) {
			return "fail";
		}
		Task t = new Task();
		t.id = nextTask++;
		t.publisherID = userID;
		t.moduleID = nz(str(q, "moduleID"));
		t.regionID = nz(str(q, "regionID"));
		t.deadline = nz(str(q, "deadline"));
		t.address = nz(str(q, "address"));
		t.content = nz(str(q, "content"));
		t.payment = nz(str(q, "payment"));
		t.time = LocalDateTime.now().format(MINUTE);
		tasks.put(t.id, t);
		return "success";
	}

	private String openTasks(JsonObject q) {
		int page = page(q);
		String cond = str(q, "condition"), id = str(q, "id"), order = str(q, "ordercd");
		Comparator<Task> newest = Comparator.comparingInt((Task t) -> t.id).reversed();
		Comparator<Task> sort;
		if (order == null || order.equals("TaskID")) {
			sort = newest;
		} else if (order.equals("Payment")) {
			sort = Comparator.comparing((Task t) -> num(t.payment), Comparator.nullsFirst(Comparator.<BigDecimal>naturalOrder()))
					.reversed().thenComparing(newest);
		} else if (order.equals("credit")) {
			sort = Comparator.comparingInt((Task t) -> users.get(t.publisherID).score).reversed().thenComparing(newest);
		} else {
			return "error";
		}
		Predicate<Task> which = by(cond, id);
		if (page < 1 || which == null || cond.equals("ExecutorID")) {
			return "error";
		}
		List<Task> found = select(t -> t.table() == 1 && which.test(t));
		found.sort(sort);
		return pageReply(found, page);
	}

	private String assignedTasks(JsonObject q) {
		int page = page(q);
		String cond = str(q, "condition");
		Predicate<Task> which = by(cond, str(q, "id"));
		if (page < 1 || which == null || !(cond.equals("ExecutorID") || cond.equals("PublisherID"))) {
			return "error";
		}
		List<Task> found = select(t -> t.table() == 2 && which.test(t));
		return found.isEmpty() ? "0" : pageReply(found, page);
	}

	private String appliedTasks(JsonObject q) {
		int page = page(q);
		String id = str(q, "applicantID");
		if (page < 1 || id == null) {
			return "error";
		}
		List<Task> found = select(t -> t.table() == 1 && t.applyOf(id) != null);
		return found.isEmpty() ? "0" : pageReply(found, page);
	}

	private String search(JsonObject q) {
		int page = page(q);
		String keywords = str(q, "keywords");
		if (page < 1 || keywords == null) {
			return "error";
		}
		List<String> words = new ArrayList<>();
		for (String w : keywords.split(",")) {
			if (!w.trim().isEmpty()) {
				words.add(w.trim());
			}
		}
		List<Task> found = select(t -> t.table() == 1 && words.stream().anyMatch(t.content::contains));
		return found.isEmpty() ? "0" : pageReply(found, page);
	}

	/**
	 * A publisher's tasks over table 1 open, 2 assigned, 3 finished, newest first in each. The request
	 * names the page of a table to send (20 rows a page); when that page ends its table, the following
	 * non-empty tables go on from their first page in the same reply until it holds 20 rows or more, so a
	 * short list comes in one reply. The reply's tbl and pageIndex are the last page sent (pageIndex 0: the
	 * next table, none of it sent yet), or tbl 4 once nothing is left.
	 */
	private String publishedTasks(JsonObject q) {
		int page = page(q);
		String id = str(q, "id");
		BigDecimal tbl = num(str(q, "tbl"));
		if (page < 1 || id == null || !"PublisherID".equals(str(q, "condition")) || tbl == null
				|| !(tbl.compareTo(BigDecimal.ONE) >= 0 && tbl.compareTo(BigDecimal.valueOf(3)) <= 0 && isWhole(tbl))) {
			return "error";
		}
		List<List<Task>> tables = new ArrayList<>();
		for (int k = 1; k <= 3; k++) {
			int table = k;
			tables.add(select(t -> t.table() == table && id.equals(t.publisherID)));
		}
		if (tables.stream().allMatch(List::isEmpty)) {
			return "0";
		}
		List<Map<String, Object>> rows = new ArrayList<>();
		int t = tbl.intValue(), p = page;
		while (true) {
			List<Task> tab = tables.get(t - 1);
			int from = Math.min((p - 1) * PAGE, tab.size()), to = Math.min(from + PAGE, tab.size());
			for (Task k : tab.subList(from, to)) {
				rows.add(row(k));
			}
			if (to < tab.size()) {
				break;
			}
			boolean more = false;
			for (int k = t; k < 3; k++) {
				more |= !tables.get(k).isEmpty();
			}
			if (!more) {
				t = 4;
				break;
			}
			do {
				t++;
			} while (tables.get(t - 1).isEmpty());
			p = rows.size() >= PAGE ? 0 : 1;
			if (p == 0) {
				break;
			}
		}
		return JSON.toJson(map("taskList", rows, "tbl", t, "pageIndex", p));
	}

	// ---- details

	private String detail(JsonObject q, boolean applicants) {
		Task t = task(str(q, "taskID"));
		if (t == null) {
			return "error";
		}
		List<Map<String, Object>> apps = new ArrayList<>();
		for (Apply a : t.applies) {
			apps.add(map("userName", users.get(a.userID()).name, "userID", a.userID(), "applyPayment", a.payment()));
		}
		Map<String, Object> data = map("publisherID", t.publisherID, "time", t.time, "payment", t.payment,
				"deadline", t.deadline, "content", t.content, "address", t.address);
		String count = String.valueOf(apps.size());
		if (applicants) {
			return JSON.toJson(map("total", count, "taskdata", data, "appRegistInfo", apps));
		}
		return JSON.toJson(map("appCount", count, "taskdata", data, "publisher", map("userName", users.get(t.publisherID).name),
				"appList", apps));
	}

	private String assignedDetail(JsonObject q) {
		Task t = task(str(q, "taskID"));
		String cond = str(q, "condition");
		if (t == null || t.executorID == null || !("ExecutorID".equals(cond) || "PublisherID".equals(cond))) {
			return "error";
		}
		User who = users.get(cond.equals("ExecutorID") ? t.executorID : t.publisherID);
		return JSON.toJson(map("registInfo", map("phoneNumber", who.phone, "userName", who.name),
				"taskData", map("publisherID", t.publisherID, "executorID", t.executorID, "time", t.time, "payment", t.payment,
						"deadline", t.deadline, "content", t.content, "address", t.address, "status", t.status),
				"publisherName", users.get(t.publisherID).name, "finalPayment", t.finalPayment));
	}

	// ---- offer, pay and assign

	private String apply(JsonObject q) {
		Task t = task(str(q, "taskID"));
		String who = str(q, "applicantID"), payment = str(q, "payment");
		if (t != null && who != null && t.applyOf(who) != null) {
			return "error";
		}
		BigDecimal price = num(payment);
		if (t == null || t.table() != 1 || who == null || !users.containsKey(who) || who.equals(t.publisherID)
				|| price == null || price.signum() < 0) {
			return "fail";
		}
		t.applies.add(new Apply(who, payment.trim()));
		return "success";
	}

	private String payInfo(JsonObject q) {
		Task t = task(str(q, "taskID"));
		if (t == null || t.table() != 1) {
			return "fail";
		}
		t.orderName = nz(str(q, "orderName"));
		t.orderPayment = nz(str(q, "payment"));
		return base + "pay?taskID=" + t.id;
	}

	private String dealApply(JsonObject q) {
		Task t = task(str(q, "taskID"));
		Apply a = t == null ? null : t.applyOf(nz(str(q, "applicantID")));
		if (a == null || t.table() != 1 || !paid.contains(String.valueOf(t.id))) {
			return "fail";
		}
		t.executorID = a.userID();
		t.finalPayment = a.payment();
		t.status = DOING;
		return "success";
	}

	// ---- doing the task

	private String quit(JsonObject q) {
		Task t = assigned(q);
		if (t == null) {
			return "fail";
		}
		t.applies.remove(t.applyOf(t.executorID));
		t.executorID = null;
		t.finalPayment = null;
		t.status = OPEN;
		return "success";
	}

	private String toBeChecked(JsonObject q) {
		Task t = assigned(q);
		if (t == null) {
			return "fail";
		}
		t.status = CHECK;
		return "success";
	}

	private String proposePrice(JsonObject q) {
		Task t = assigned(q);
		BigDecimal price = num(str(q, "newpayment"));
		if (t == null || price == null || price.signum() < 0 || !isWhole(price)) {
			return "fail";
		}
		t.status = plain(price);
		return "success";
	}

	private String acceptPrice(JsonObject q) {
		Task t = assigned(q);
		BigDecimal price = num(str(q, "newpayment"));
		if (t == null || price == null || !t.status.matches("[0-9]+") || price.compareTo(new BigDecimal(t.status)) != 0) {
			return "fail";
		}
		t.finalPayment = plain(price);
		t.status = DOING;
		return "success";
	}

	private String admit(JsonObject q) {
		Task t = assigned(q);
		if (t == null || !"成功".equals(str(q, "result"))) {
			return "fail";
		}
		User doer = users.get(t.executorID);
		BigDecimal pay = num(t.finalPayment);
		doer.balance = doer.balance.add(pay == null ? BigDecimal.ZERO : pay);
		t.finished = true;
		t.status = DONE;
		return "success";
	}

	private String rate(JsonObject q) {
		Task t = task(str(q, "taskID"));
		BigDecimal score = num(str(q, "score"));
		if (t == null || !t.finished || t.rated || score == null
				|| !(score.compareTo(BigDecimal.ONE) == 0 || score.signum() == 0 || score.compareTo(BigDecimal.ONE.negate()) == 0)) {
			return "fail";
		}
		users.get(t.executorID).score += score.intValue();
		t.comment = nz(str(q, "content"));
		t.rated = true;
		return "success";
	}

	// ---- chat and feedback

	private String sendMessage(JsonObject q) {
		Task t = task(str(q, "taskID"));
		String from = str(q, "senderID"), to = str(q, "receiverID"), content = str(q, "content");
		if (t == null || from == null || to == null || empty(content)) {
			return "fail";
		}
		t.messages.add(new Message(from, to, LocalDateTime.now().format(SECOND), content));
		return "success";
	}

	private String messages(JsonObject q) {
		Task t = task(str(q, "taskID"));
		if (t == null) {
			return "error";
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (Message m : t.messages) {
			list.add(map("receiverID", m.receiverID(), "senderID", m.senderID(), "time", m.time(), "content", m.content()));
		}
		return JSON.toJson(list);
	}

	private String feedback(JsonObject q) {
		String content = str(q, "content");
		if (empty(content)) {
			return "fail";
		}
		feedbacks.add(new String[] { content, nz(str(q, "phone")) });
		return "success";
	}

	// ---- helpers

	private User userBy(String type, String key) {
		if (key == null) {
			return null;
		}
		for (User u : users.values()) {
			if (type.equals("tel") ? key.equals(u.phone) : type.equals("email") ? key.equalsIgnoreCase(u.email)
					: type.equals("name") && key.equals(u.name)) {
				return u;
			}
		}
		return null;
	}

	private Task task(String id) {
		BigDecimal n = num(id);
		return n == null || !isWhole(n) || n.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 ? null : tasks.get(n.intValue());
	}

	/** The task named in the request when it is assigned and not finished, else null. */
	private Task assigned(JsonObject q) {
		Task t = task(str(q, "taskID"));
		return t != null && t.table() == 2 ? t : null;
	}

	/** Tasks matching a condition, newest first. */
	private List<Task> select(Predicate<Task> p) {
		List<Task> l = new ArrayList<>();
		for (Task t : tasks.values()) {
			if (p.test(t)) {
				l.add(0, t);
			}
		}
		return l;
	}

	/** The filter for a whitelisted condition column, or null for anything else. */
	private static Predicate<Task> by(String cond, String id) {
		if ("all".equals(cond)) {
			return t -> true;
		}
		if (id == null || cond == null) {
			return null;
		}
		return switch (cond) {
			case "ModuleID" -> t -> id.equals(t.moduleID);
			case "PublisherID" -> t -> id.equals(t.publisherID);
			case "ExecutorID" -> t -> id.equals(t.executorID);
			default -> null;
		};
	}

	private static String pageReply(List<Task> found, int page) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Task t : found.subList(Math.min((page - 1) * PAGE, found.size()), Math.min(page * PAGE, found.size()))) {
			rows.add(row(t));
		}
		return JSON.toJson(map("totalpages", (found.size() + PAGE - 1) / PAGE, "taskList", rows));
	}

	private static Map<String, Object> row(Task t) {
		return map("taskID", String.valueOf(t.id), "payment", t.payment, "content", t.content, "deadline", t.deadline,
				"status", t.status);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) {
			m.put((String) kv[k], kv[k + 1]);
		}
		return m;
	}

	/** A request value as text: strings as sent, numbers without a needless ".0"; null when absent or JSON null. */
	private static String str(JsonObject q, String key) {
		JsonElement v = q.get(key);
		if (v == null || !v.isJsonPrimitive()) {
			return null;
		}
		JsonPrimitive p = v.getAsJsonPrimitive();
		return p.isNumber() ? plain(p.getAsBigDecimal()) : p.getAsString();
	}

	/** The page number asked for, or -1 when it is not a whole number from 1 on. */
	private static int page(JsonObject q) {
		BigDecimal n = num(str(q, "pageIndex"));
		return n == null || !isWhole(n) || n.signum() < 1 || n.compareTo(BigDecimal.valueOf(1_000_000)) > 0 ? -1 : n.intValue();
	}

	private static BigDecimal num(String s) {
		try {
			return s == null ? null : new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isWhole(BigDecimal n) {
		return n.signum() == 0 || n.stripTrailingZeros().scale() <= 0;
	}

	private static String plain(BigDecimal n) {
		return n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
