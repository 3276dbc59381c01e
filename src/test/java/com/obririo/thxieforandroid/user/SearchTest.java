/*
 * Tests the search screen and its result list against a backend holding two open tasks published
 * by alice. The search screen checks the input, joins its words with commas and starts the result
 * screen, passing them in the "content" extra. The result screen is built from that intent, fills
 * its list from the backend and opens a task's detail on a row tap. The last tests cover the
 * field's cap on pasted text and paging, where the list ends in a footer row and reaching it loads
 * the next page of 20.
 */
package com.obririo.thxieforandroid.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.task.TaskDetailReceiverActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** Search input checks, results, a tap to the detail, and the no-match text. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Id of the first task, expected in the detail intent after the first row is tapped.
	 */
	private String taskID;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.register("alice", "13800000001", "a@x.cn", "pw1");
		String alice = TestSupport.loginAs("alice", "pw1");
		// The backend's search returns only open tasks whose content contains any keyword, and
		// both of these are open.
		taskID = TestSupport.addTask(alice, "MO000016", "帮我代购一瓶酱油", "15");
		TestSupport.addTask(alice, "MO000016", "帮我取快递", "8");
	}

	@Test
	public void emptyInputToastsAndKeywordsFindTheTask() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText input = search.findViewById(R.id.et_search);
		// Spaces only must count as empty input and start nothing.
		input.setText("   ");
		search.findViewById(R.id.btn_serch).performClick();
		assertEquals("搜索内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(search).getNextStartedActivity());

		Intent query = searchFor(search, " 牛奶 酱油 ");
		assertEquals("牛奶,酱油", query.getStringExtra("content"));
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, query).setup().get();
		ListView rows = result.findViewById(R.id.sr_listview);
		TestSupport.waitFor(() -> rows.getAdapter().getCount() > 1);
		// Only the first task contains 酱油 and none contains 牛奶; the second counted row is the
		// footer the adapter adds after the tasks, as the last test uses.
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("帮我代购一瓶酱油", ((TextView) rows.getAdapter().getView(0, null, rows)
				.findViewById(R.id.task_need)).getText().toString());

		// Tapping a task row opens the receiver's view of the task with its id in TASKID.
		shadowOf(rows).performItemClick(0);
		Intent detail = shadowOf(result).getNextStartedActivity();
		assertEquals(TaskDetailReceiverActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(taskID, detail.getStringExtra("TASKID"));
	}

	@Test
	public void noMatchShowsTheNoMatchText() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, searchFor(search, "咖啡"))
				.setup().get();
		TextView text = result.findViewById(R.id.sr_click_tv);
		// With no match the backend replies "0", and the screen then shows the message view in
		// place of rows.
		TestSupport.waitFor(() -> text.getVisibility() == View.VISIBLE);
		assertEquals("没有与关键字匹配的内容！", text.getText().toString());
	}

	@Test
	public void pasteKeepsTheCursorAfterWhatIsKept() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText input = search.findViewById(R.id.et_search);
		// Fourteen characters, with the cursor at the end.
		input.setText("一二三四五六七八九十一二三四");
		input.setSelection(14);
		((ClipboardManager) search.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("", "酱油牛奶"));
		input.onTextContextMenuItem(android.R.id.paste);
		// Of the pasted "酱油牛奶" only 酱 is kept, so the field holds at most 15 characters: 14 + 1 =
		// 15, and the cursor sits right after the last kept character.
		assertEquals("一二三四五六七八九十一二三四酱", input.getText().toString());
		assertEquals(15, input.getSelectionStart());
	}

	@Test
	public void footerTapOpensNothingAndPagesLoadOneAtATime() throws Exception {
		// These 39 tasks plus the two from setUp, which both contain 帮我, make 41 matches: pages of
		// 20, 20 and 1.
		for (int i = 0; i < 39; i++) {
			TestSupport.addTask(UserCenterFragment.userId, "MO000016", "帮我跑腿" + i, "5");
		}
		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class,
				new Intent().putExtra("content", "帮我")).setup().get();
		ListView rows = result.findViewById(R.id.sr_listview);
		ListAdapter adapter = rows.getAdapter();
		// The first page is 20 tasks plus the footer, so a count of 21 shows it arrived.
		TestSupport.waitFor(() -> adapter.getCount() > 20);
		// A tap reaches the item listener only on an enabled row, as in AbsListView.
		int footer = adapter.getCount() - 1;
		if (adapter.isEnabled(footer)) {
			rows.performItemClick(adapter.getView(footer, null, rows), footer, footer);
		}
		// The footer row must open no task detail.
		assertNull(shadowOf(result).getNextStartedActivity());

		// Reaching the footer twice while page 2 loads, then once more for page 3.
		scrollToFooter(result, rows, footer);
		// If this second reach asked for page 2 again, its rows would repeat, and the check for 41
		// distinct texts below would fail.
		scrollToFooter(result, rows, footer);
		TestSupport.waitFor(() -> adapter.getCount() > 40);
		// After page 2 the footer has moved to index 40.
		scrollToFooter(result, rows, adapter.getCount() - 1);
		TestSupport.waitFor(() -> adapter.getCount() > 41);
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < 41; i++) {
			shown.add(((TextView) adapter.getView(i, null, rows).findViewById(R.id.task_need)).getText().toString());
		}
		// 41 distinct texts means every task is shown once, with none repeated and none missed.
		assertEquals(41, shown.size());
		// Index 41 is the footer once all 41 tasks are in.
		assertFalse(adapter.isEnabled(41));
	}

	/**
	 * Feeds the activity's scroll listener as if the footer were the last visible row: first 1
	 * plus a visible count of footer equals a total of footer + 1. The idle state then follows, as
	 * at the end of a real scroll.
	 */
	private static void scrollToFooter(SearchResultActivity result, ListView rows, int footer) {
		result.onScroll(rows, 1, footer, footer + 1);
		result.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Types the words, presses search with the input focused, asserts that the result screen was
	 * started and returns its intent.
	 */
	private static Intent searchFor(SearchActivity search, String words) {
		EditText input = search.findViewById(R.id.et_search);
		input.setText(words);
		shadowOf(search).setCurrentFocus(input);
		search.findViewById(R.id.btn_serch).performClick();
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}
}
