/*
 * Gives the tests one shared in-process BackendServer and helpers that drive it through HttpUtil
 * exactly as the app does. reset() empties it and clears the app's static session, network and
 * location state before each test. The register, login and task helpers build up users and tasks
 * step by step, failing the test on any non-success reply. waitFor and workersEnd pump the
 * Robolectric main looper so that results posted back by worker threads get applied.
 */
package com.obririo.thxieforandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import com.baidu.location.LocationClient;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyLocationListener;
import com.obririo.thxieforandroid.utils.NSService;

import org.json.JSONObject;
import org.json.JSONStringer;

import java.util.function.BooleanSupplier;

/** Shared test setup: the backend stand-in in-process, the app's statics cleared, bounded waits. */
public final class TestSupport {

	/**
	 * Created lazily and replaced by whileBackendDown; the synchronized methods guard that swap.
	 */
	private static BackendServer server;

	private TestSupport() {
	}

	/** Starts the stand-in once on a free loopback port, before HttpUtil first reads its setting. */
	public static synchronized BackendServer backend() {
		if (server == null) {
			// Port 0 lets the system pick a free port; the chosen address is then published as the
			// property HttpUtil reads.
			server = BackendServer.start(0);
			System.setProperty("thx.baseUrl", server.baseUrl());
		}
		return server;
	}

	/** Empties the stand-in and the app's process-wide state: logged out, network up, no fix. */
	public static BackendServer reset() {
		BackendServer backend = backend();
		backend.reset();
		UserCenterFragment.userId = null;
		UserCenterFragment.userNameStatic = null;
		UserCenterFragment.phoneNumber = null;
		UserCenterFragment.email = null;
		UserCenterFragment.unReadNumber = null;
		UserCenterFragment.userScore = null;
		// succConnect starts true so screens that check connectivity act as online without
		// NSService running.
		NSService.succConnect = true;
		NSService.url = null;
		NSService.isShowNoNet = false;
		NSService.isShowMyLocation = true;
		MyLocationListener.myLocation = null;
		MyLocationListener.myCity = null;
		MyLocationListener.myCityCode = null;
		MyLocationListener.myDistrict = null;
		// Clears any fix an earlier test gave LocationClient.
		LocationClient.setFix(null);
		return backend;
	}

	/** Runs the body with the stand-in stopped, then starts it again on the same port. */
	public static synchronized void whileBackendDown(Runnable body) {
		// Reading the port before stopping lets the restart reuse the address already stored in
		// thx.baseUrl, so HttpUtil needs no new setting.
		int port = backend().getPort();
		server.stop();
		try {
			body.run();
		} finally {
			// In finally so that a failing body still leaves a running backend for the tests that
			// follow.
			server = BackendServer.start(port);
		}
	}

	/** Runs the main looper until the condition holds (worker threads post back through it). */
	public static void waitFor(BooleanSupplier condition) {
		// Fifteen-second ceiling; each round idles the looper first, so anything worker threads
		// posted is applied before the condition is tested, then sleeps 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Sends one request to the stand-in as the app does. */
	public static String post(String page, JSONStringer body) {
		try {
			// Checked exceptions become AssertionError so lambdas and helpers can call this
			// without throws clauses.
			return HttpUtil.postRequest(page, body);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Registers a user through the stand-in with the SMS code it sent. */
	public static void register(String name, String phone, String email, String password) throws Exception {
		// The code has to be sent first, because smsCode reads back the one the backend issued for
		// this phone.
		post("sendvercode.thx", new JSONStringer().object().key("phoneNumber").value(phone)
				.key("type").value("0").endObject());
		String reply = post("regist.thx", new JSONStringer().object().key("userName").value(name)
				.key("password").value(password).key("phoneNumber").value(phone)
				.key("code").value(backend().smsCode(phone)).key("email").value(email)
				.key("nickName").value("").key("realName").value("").key("sex").value("")
				.key("IDNumber").value("").endObject());
		if (!"success".equals(reply)) {
			throw new AssertionError(reply);
		}
	}

	/** Logs a registered user in and fills the session statics as LoginActivity does; returns the userID. */
	public static String loginAs(String name, String password) throws Exception {
		// The reply's registInfo object plus its dealingCount and highest fields fill the same
		// statics the login screen fills, so screens see a logged-in user.
		JSONObject reply = new JSONObject(post("login.thx", new JSONStringer().object().key("userName")
				.value(name).key("password").value(password).key("type").value("name").endObject()));
		JSONObject info = reply.getJSONObject("registInfo");
		UserCenterFragment.userNameStatic = info.getString("userName");
		UserCenterFragment.userId = info.getString("userID");
		UserCenterFragment.phoneNumber = info.getString("phoneNumber");
		UserCenterFragment.email = info.getString("email");
		UserCenterFragment.unReadNumber = reply.getString("dealingCount");
		UserCenterFragment.userScore = reply.getString("highest");
		return UserCenterFragment.userId;
	}

	/** A task of the publisher done by the doer at the payment and confirmed, so the doer is paid; returns its taskID. */
	public static String finishedTask(String publisherId, String doerId, String payment) throws Exception {
		// Publish, take an offer at the payment and assign it, then confirm the result with
		// admittask.thx.
		String taskID = addTask(publisherId, "1", "代取快递", payment);
		assign(taskID, doerId, payment);
		String reply = post("admittask.thx", new JSONStringer().object().key("result").value("成功")
				.key("taskID").value(taskID).endObject());
		if (!"success".equals(reply)) {
			throw new AssertionError(reply);
		}
		return taskID;
	}

	/** Publishes an open task through the stand-in; returns its taskID. */
	public static String addTask(String userId, String moduleId, String content, String payment) throws Exception {
		String reply = post("addtask.thx", new JSONStringer().object().key("userID").value(userId)
				.key("moduleID").value(moduleId).key("regionID").value("000")
				.key("deadline").value("2030年1月1日12时0分").key("address").value("某路1号")
				.key("content").value(content).key("payment").value(payment).endObject());
		if (!"success".equals(reply)) {
			throw new AssertionError(reply);
		}
		// The add reply carries no id, so the new taskID is read as row 0 of page 1 of the
		// publisher's list, which is the new task when the publisher has only that one.
		JSONObject list = new JSONObject(post("qtaskbyc.thx", new JSONStringer().object().key("pageIndex")
				.value(1).key("condition").value("PublisherID").key("id").value(userId).endObject()));
		return list.getJSONArray("taskList").getJSONObject(0).getString("taskID");
	}

	/** Records an offer on the task through the stand-in, as TaskDetailReceiverActivity sends it. */
	public static void apply(String taskId, String publisherId, String applicantId, String price) throws Exception {
		String reply = post("applytask.thx", new JSONStringer().object().key("taskID").value(taskId)
				.key("applicantID").value(applicantId).key("payment").value(price).key("publisherID")
				.value(publisherId).key("message").value("").endObject());
		if (!"success".equals(reply)) {
			throw new AssertionError(reply);
		}
	}

	/** Makes the applicant the task's doer at his offer: paid mark at the billing stand-in, then dealapply. */
	public static void assign(String taskId, String doerId, String price) throws Exception {
		// Order matters: the offer must exist and the task be marked paid before dealapply.thx is
		// sent.
		apply(taskId, "", doerId, price);
		backend().markPaid(taskId);
		String reply = post("dealapply.thx", new JSONStringer().object().key("taskID").value(taskId)
				.key("applicantID").value(doerId).endObject());
		if (!"success".equals(reply)) {
			throw new AssertionError(reply);
		}
	}

	/** A user's first assigned task row at the stand-in (condition "PublisherID" or "ExecutorID"), or null. */
	public static JSONObject assignedTask(String condition, String userId) throws Exception {
		String reply = post("qdtaskbyc.thx", new JSONStringer().object().key("pageIndex").value(1)
				.key("condition").value(condition).key("id").value(userId).endObject());
		// The backend answers the plain string 0 when the user has no such task; otherwise row 0
		// of taskList is returned.
		return "0".equals(reply) ? null : new JSONObject(reply).getJSONArray("taskList").getJSONObject(0);
	}

	/** The screen's worker threads (its inner Thread classes) still running. */
	public static long workers(Class<?> screen) {
		// Threads are matched by class name, so only inner or anonymous Thread subclasses of the
		// screen, named like Screen$1, count; a plain Thread running an inner Runnable is not
		// counted.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getName().startsWith(screen.getName() + "$")).count();
	}

	/** Waits until the screen's workers have ended, then runs what they posted. */
	public static void workersEnd(Class<?> screen) {
		waitFor(() -> workers(screen) == 0);
		// A final idle runs anything posted between the last check and the threads' exit.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
