/*
 * Tests the three release screens, each opened with a sort title and sort ID in the intent. Tests
 * press the release button with fields missing one at a time to read each check's toast, fill the
 * date and time through the picker dialogs, and publish. They then confirm the screen moves on to
 * MyReleasedTaskActivity and that the backend's ModuleID query returns exactly the new task with
 * its content, deadline and payment. The last test drives all three screens against a reset
 * backend and a stopped one, checking both error toasts and that the background work ends.
 */
package com.obririo.thxieforandroid.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.utils.Constants;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing from the buyer, seller and welfare release screens. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseTaskTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.register("alice", "13800000001", "a@x.cn", "pw1");
		// A logged-in user is needed so each release has a publisher.
		TestSupport.loginAs("alice", "pw1");
	}

	@Test
	public void buyerChecksEachFieldThenPublishesUnderItsTile() throws Exception {
		// Finding the index by title keeps the title and the sort ID at the same position of the
		// parallel Constants arrays; a title that isn't there gives -1, and the ID lookup then
		// throws.
		int index = Arrays.asList(Constants.arrayLifeService).indexOf("代购");
		Activity release = Robolectric.buildActivity(ReleaseDetailBuyerActivity.class,
				sortIntent(ReleaseDetailBuyerActivity.class, "代购", Constants.arrayLifeServiceID[index])).setup().get();
		TextView button = release.findViewById(R.id.buyer_release);

		assertToastOnClick(button, "请选择任务日期！");
		// DatePickerDialog months start at zero, so 2030, 0, 2 is stored as the deadline
		// "2030年1月2日…".
		pickDate(release, R.id.buyer_date, 2030, 0, 2);
		assertToastOnClick(button, "请选择任务时间！");
		release.findViewById(R.id.buyer_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 14:05 appears in the deadline as "14时5分", with no padding on the minutes.
		time.updateTime(14, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertToastOnClick(button, "请填写任务地址！");
		this.<EditText>view(release, R.id.buyer_address).setText("某路1号");
		assertToastOnClick(button, "请填写任务需求！");
		this.<EditText>view(release, R.id.buyer_need).setText("帮我代购一瓶酱油");
		assertToastOnClick(button, "请填写任务价格！");
		this.<EditText>view(release, R.id.buyer_price).setText("15");

		button.performClick();
		assertLandsInMyReleased(release);
		JSONObject row = moduleTasks(Constants.arrayLifeServiceID[index]).getJSONObject(0);
		assertEquals("帮我代购一瓶酱油", row.getString("content"));
		// The deadline joins the picked date and time into one string.
		assertEquals("2030年1月2日14时5分", row.getString("deadline"));
		assertEquals("15", row.getString("payment"));
	}

	@Test
	public void sellerChecksPriceThenPublishesUnderItsTile() throws Exception {
		String sortID = Constants.arraySellerID[0];
		Activity release = Robolectric.buildActivity(ReleaseDetailSellerActivity.class,
				sortIntent(ReleaseDetailSellerActivity.class, Constants.arraySeller[0], sortID)).setup().get();
		pickDate(release, R.id.seller_date, 2030, 5, 1);
		release.findViewById(R.id.seller_time).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		this.<EditText>view(release, R.id.seller_address).setText("某路2号");
		this.<EditText>view(release, R.id.seller_need).setText("出售旧自行车");
		TextView button = release.findViewById(R.id.seller_release);
		// Every other field is filled first, so the price check is the one that fails.
		assertToastOnClick(button, "请填写任务价格！");

		this.<EditText>view(release, R.id.seller_price).setText("80");
		button.performClick();
		assertLandsInMyReleased(release);
		JSONObject row = moduleTasks(sortID).getJSONObject(0);
		assertEquals("出售旧自行车", row.getString("content"));
		assertEquals("80", row.getString("payment"));
	}

	@Test
	public void welfareTakesTheDistrictFromThePickerAndPublishes() throws Exception {
		String sortID = Constants.arrayWelfareID[1];
		Activity release = Robolectric.buildActivity(ReleaseDetailWelfareActivity.class,
				sortIntent(ReleaseDetailWelfareActivity.class, Constants.arrayWelfare[1], sortID)).setup().get();
		TextView button = release.findViewById(R.id.welfare_release);
		// Unlike the buyer screen, the welfare screen first reports the missing time.
		assertToastOnClick(button, "请选择任务时间！");

		release.findViewById(R.id.welfare_area).performClick();
		Intent pick = shadowOf(release).getNextStartedActivity();
		assertEquals(SelectDistrictActivity.class.getName(), pick.getComponent().getClassName());
		Activity districts = Robolectric.buildActivity(SelectDistrictActivity.class, pick).setup().get();
		ListView list = districts.findViewById(R.id.select_district_listview);
		// Picks the fourth district; receiveResult then passes the picker's result code and intent
		// back as an activity result.
		shadowOf(list).performItemClick(3);
		shadowOf(release).receiveResult(pick, shadowOf(districts).getResultCode(), shadowOf(districts).getResultIntent());
		assertEquals("雁塔区", this.<TextView>view(release, R.id.welfare_area).getText().toString());

		// The welfare time field uses a date picker only, so the deadline has no time part: 2030,
		// 2, 5 becomes "2030年3月5日".
		pickDate(release, R.id.welfare_time, 2030, 2, 5);
		this.<EditText>view(release, R.id.welfare_address).setText("某路3号");
		assertToastOnClick(button, "请填写任务需求！");
		this.<EditText>view(release, R.id.welfare_need).setText("寻找走失的小狗");
		button.performClick();
		assertLandsInMyReleased(release);

		JSONObject row = moduleTasks(sortID).getJSONObject(0);
		assertEquals("寻找走失的小狗", row.getString("content"));
		assertEquals("2030年3月5日", row.getString("deadline"));
		// The welfare screen has no price field and sends "0".
		assertEquals("0", row.getString("payment"));
		JSONObject detail = new JSONObject(TestSupport.post("getalldetail.thx", new JSONStringer().object()
				.key("pageIndex").value("1").key("taskID").value(row.getString("taskID")).key("status").value("")
				.endObject()));
		// The stored address is the picked district followed by the typed address.
		assertEquals("雁塔区某路3号", detail.getJSONObject("taskdata").getString("address"));
	}

	@Test
	public void refusedOrUnsentReleaseShowsItsToastAndItsWorkerEnds() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(ReleaseDetailBuyerActivity.class,
				ReleaseDetailSellerActivity.class, ReleaseDetailWelfareActivity.class)) {
			// Every screen gets the same title and sort ID, since only the error paths are
			// checked.
			Activity release = Robolectric.buildActivity(screen, sortIntent(screen, "代购", "MO000016")).setup().get();
			// Turns "ReleaseDetailBuyerActivity" into "buyer", the prefix of that screen's view
			// ids.
			String kind = screen.getSimpleName().replace("ReleaseDetail", "").replace("Activity", "").toLowerCase();
			for (String field : new String[] {"date", "time", "address", "need", "price"}) {
				// getIdentifier returns 0 for a field the screen lacks, such as a price on the
				// welfare screen, and that field is skipped.
				int id = release.getResources().getIdentifier(kind + "_" + field, "id", release.getPackageName());
				if (id != 0) {
					// "1" in every present field gets past the screen's own checks, so the click
					// reaches the backend.
					this.<TextView>view(release, id).setText("1");
				}
			}
			View button = release.findViewById(
					release.getResources().getIdentifier(kind + "_release", "id", release.getPackageName()));
			// With the backend's data reset the release is refused, and the screen reports it with
			// the server-error toast.
			TestSupport.backend().reset();
			button.performClick();
			// The toast is read only after this screen's background work has ended.
			TestSupport.workersEnd(screen);
			assertEquals("服务器异常，请稍后再试！", ShadowToast.getTextOfLatestToast());
			// With the backend unreachable the same click gives the network toast instead.
			TestSupport.whileBackendDown(() -> {
				button.performClick();
				TestSupport.workersEnd(screen);
			});
			assertEquals("当前网络不稳定，请稍后再试！", ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Names the screen by class inside the app package and adds the title and sortID extras that
	 * the screens read.
	 */
	private static Intent sortIntent(Class<?> screen, String title, String sortID) {
		return new Intent().setClassName("com.obririo.thxieforandroid", screen.getName())
				.putExtra("sendTitle", title).putExtra("sortID", sortID);
	}

	/**
	 * The cast is unchecked, so a wrong type only fails where the caller uses the view.
	 */
	@SuppressWarnings("unchecked")
	private <T> T view(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}

	private static void pickDate(Activity activity, int field, int year, int month, int day) {
		activity.findViewById(field).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clears earlier toasts so an older toast with the same text can't satisfy the check.
	 */
	private static void assertToastOnClick(TextView button, String toast) {
		ShadowToast.reset();
		button.performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static void assertLandsInMyReleased(Activity release) {
		// Publishing finishes in the background; the wait ends when the screen has started its
		// next activity.
		TestSupport.waitFor(() -> shadowOf(release).peekNextStartedActivity() != null);
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(MyReleasedTaskActivity.class.getName(),
				shadowOf(release).getNextStartedActivity().getComponent().getClassName());
	}

	private static JSONArray moduleTasks(String sortID) throws Exception {
		JSONArray list = new JSONObject(TestSupport.post("qtaskbyc.thx", new JSONStringer().object().key("pageIndex")
				.value(1).key("condition").value("ModuleID").key("id").value(sortID).endObject())).getJSONArray("taskList");
		// Exactly one row is expected, since each test publishes once into its own module.
		assertEquals(1, list.length());
		return list;
	}
}
