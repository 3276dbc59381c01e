/*
 * Exercises ChatActivity against the shared backend. A message sent by one side shows at once as
 * an outgoing row, is stored on the backend, and appears as an incoming row when the other side
 * opens the same task's chat, all in sending order. The second test feeds album and camera results
 * into onActivityResult and checks that pictures are added as rows whose bitmaps stay usable,
 * while a cancelled photo adds nothing. open() builds a screen for a sender and receiver pair on
 * the current task, and send() types, clicks and waits until the backend holds the expected count.
 */
package com.obririo.thxieforandroid.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.TestSupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONStringer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Publisher and doer chat about a task; each sees the other's messages, in order. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * Set by each test before open() is called, since open reads task.
	 */
	private String alice, bob, task;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@Test
	public void bothSidesSeeTheMessagesInOrder() throws Exception {
		TestSupport.register("alice", "13800000001", "alice@example.com", "pw1");
		TestSupport.register("bob", "13800000002", "bob@example.com", "pw2");
		bob = TestSupport.loginAs("bob", "pw2");
		alice = TestSupport.loginAs("alice", "pw1");
		task = TestSupport.addTask(alice, "MO000000", "取快递", "30");
		TestSupport.assign(task, bob, "25");

		ChatActivity aliceChat = open(alice, bob);
		// Waiting for the latest dialog to close lets the screen's initial load finish before
		// anything is sent.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		aliceChat.findViewById(R.id.chat_send).performClick();
		// An empty message is refused with a toast and not stored, so the count awaited by the
		// next send is 1.
		assertEquals("发送内容不能为空！", ShadowToast.getTextOfLatestToast());
		send(aliceChat, "几点到？", 1);

		ChatActivity bobChat = open(bob, alice);
		ListView bobList = bobChat.findViewById(R.id.listview);
		TestSupport.waitFor(() -> bobList.getAdapter() != null);
		// The receiver's screen shows the first message as an incoming row.
		assertRow(bobList.getAdapter(), 0, "几点到？", ChatMsgAdapter.IMsgViewType.IMVT_COM_MSG);
		send(bobChat, "十分钟", 2);

		// A fresh screen for the first sender reloads the history: two rows, its own message
		// outgoing first and the reply incoming second.
		ListView aliceList = open(alice, bob).findViewById(R.id.listview);
		TestSupport.waitFor(() -> aliceList.getAdapter() != null);
		assertEquals(2, aliceList.getAdapter().getCount());
		assertRow(aliceList.getAdapter(), 0, "几点到？", ChatMsgAdapter.IMsgViewType.IMVT_TO_MSG);
		assertRow(aliceList.getAdapter(), 1, "十分钟", ChatMsgAdapter.IMsgViewType.IMVT_COM_MSG);
	}

	@Test
	public void picturesStayShownAndACancelledPhotoAddsNone() throws Exception {
		TestSupport.register("alice", "13800000001", "alice@example.com", "pw1");
		alice = TestSupport.loginAs("alice", "pw1");
		task = TestSupport.addTask(alice, "MO000000", "取快递", "30");
		// No second user is registered here; this test only checks rows added on this screen.
		ChatActivity chat = open(alice, "1002");
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		ListView list = chat.findViewById(R.id.listview);
		pickPicture(chat, picture("a.png"));
		pickPicture(chat, picture("b.png"));
		// After a second picture the first row's bitmap must not be recycled, so earlier rows can
		// still draw.
		assertFalse(((BitmapDrawable) ((ChatMsgEntity) list.getAdapter().getItem(0)).getBmp()).getBitmap().isRecycled());

		// outputFileUri is private, so reflection points it at a prepared file before the camera
		// result is replayed.
		java.lang.reflect.Field photo = ChatActivity.class.getDeclaredField("outputFileUri");
		photo.setAccessible(true);
		photo.set(chat, Uri.fromFile(new File(picture("c.png"))));
		chat.onActivityResult(ChatActivity.CONSULT_DOC_CAMERA, Activity.RESULT_OK, null);
		chat.onActivityResult(ChatActivity.CONSULT_DOC_CAMERA, Activity.RESULT_CANCELED, null);
		// Two album pictures plus one accepted camera photo make three rows; the cancelled result
		// adds none.
		assertEquals(3, list.getAdapter().getCount());
	}

	private String picture(String name) throws Exception {
		File file = folder.newFile(name);
		// A 40 by 30 RGB image is enough for the screen to decode a real bitmap.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getPath();
	}

	/** The album hands back an image whose data column holds its path. */
	private static void pickPicture(ChatActivity chat, String path) {
		// Robolectric's content resolver returns this cursor for the URI, so the screen's lookup
		// of the DATA column yields the file path.
		Uri uri = Uri.parse("content://album.test/" + path);
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] {{path}});
		shadowOf(chat.getContentResolver()).setCursor(uri, cursor);
		chat.onActivityResult(ChatActivity.CONSULT_DOC_PICTURE, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private ChatActivity open(String me, String other) {
		return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("TASKID", task)
				.putExtra("chat_title", "chat").putExtra("sendID", me).putExtra("receiveID", other)).setup().get();
	}

	/**
	 * storedAfter is the total the backend must hold for this task once the send completes; the
	 * new outgoing row is checked before waiting.
	 */
	private void send(ChatActivity chat, String text, int storedAfter) {
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.chat_send).performClick();
		ListView list = chat.findViewById(R.id.listview);
		assertRow(list.getAdapter(), list.getAdapter().getCount() - 1, text, ChatMsgAdapter.IMsgViewType.IMVT_TO_MSG);
		TestSupport.waitFor(() -> storedMessages() == storedAfter);
	}

	private int storedMessages() {
		try {
			// qmessagebyc.thx returns a JSON array of the task's messages, so its length is the
			// stored count.
			return new JSONArray(TestSupport.post("qmessagebyc.thx",
					new JSONStringer().object().key("taskID").value(task).endObject())).length();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static void assertRow(ListAdapter adapter, int position, String content, int type) {
		assertEquals(content, ((ChatMsgEntity) adapter.getItem(position)).getContent());
		// The view type is what tells incoming rows from outgoing ones.
		assertEquals(type, adapter.getItemViewType(position));
	}
}
