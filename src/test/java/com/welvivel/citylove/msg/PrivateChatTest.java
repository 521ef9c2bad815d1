package com.welvivel.citylove.msg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.utils.FileUtil;
import com.talvalia.utils.Utils;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.msg.dbhelper.MsgDetailDBManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Private chat (msg.ChatMsgActivity and what it rests on): the other user is a plain connection to
 * the stand-in's chat socket (ChatPeer).
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

	private AppHost host;
	private ChatSteps steps;

	@Before
	public void start() throws Exception {
		host = new AppHost();
		steps = new ChatSteps(host);
	}

	/** Bob writes, Alice opens the conversation from the message tab, answers; read marks; kept after reopening */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textBothWaysKeptAfterReopening() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		Store.User bob = steps.user("Bob", 1);
		ChatPeer bobPhone = new ChatPeer(host.backend, bob);
		Activity home = steps.signIn(alice);

		bobPhone.text(alice.uid, "你好，我是Bob");
		ListView list = steps.msgTab(home);
		assertTrue(steps.waitFor(() -> ChatSteps.rowText(list, 0).contains("你好，我是Bob")));
		steps.tapRow(list, 0);
		Activity chat = host.follow();
		assertTrue(ChatSteps.screen(chat).contains("你好，我是Bob"));
		// opening it tells Bob his message was read
		assertNotNull(steps.next(bobPhone, "read"));

		AppHost.type(chat, R.id.editContent, "嗨 Bob");
		host.click(chat, R.id.send);
		JSONObject got = steps.next(bobPhone, "priv");
		assertEquals("嗨 Bob", got.getJSONObject("data").getString("msg"));
		assertEquals(alice.uid, got.getInt("uid"));
		// the server's echo marks it delivered, Bob's read mark makes it read
		assertTrue(steps.waitFor(() -> ChatSteps.screen(chat).contains("送达")));
		bobPhone.read(alice.uid);
		assertTrue(steps.waitFor(() -> ChatSteps.screen(chat).contains("已读")));
		// written while Alice has the chat open: shown at once, and read at once
		bobPhone.text(alice.uid, "我看到了");
		assertTrue(steps.waitFor(() -> ChatSteps.screen(chat).contains("我看到了")));
		assertNotNull(steps.next(bobPhone, "read"));
		host.show(chat);

		host.back(chat, home);
		assertTrue(ChatSteps.rowText(list, 0).contains("我看到了"));
		steps.tapRow(list, 0);
		Activity again = host.follow();
		String shown = ChatSteps.screen(again);
		assertTrue(shown, shown.contains("你好，我是Bob") && shown.contains("嗨 Bob") && shown.contains("我看到了"));

		// a later message Bob has not read stays delivered, however often Alice comes back to the chat
		AppHost.type(again, R.id.editContent, "还在吗");
		host.click(again, R.id.send);
		assertTrue(steps.waitFor(() -> ChatSteps.screen(again).contains("送达")));
		Activity last = again;
		for (int visit = 0; visit < 2; visit++) {
			host.back(last, home);
			steps.tapRow(list, 0);
			last = host.follow();
		}
		assertTrue(ChatSteps.screen(last).contains("送达"));
		bobPhone.close();
	}

	/** emoticon, photo (album), voice (hold to talk) out; Bob's voice message in and played */
	@Test
	public void emoticonPhotoAndVoice() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		Store.User bob = steps.user("Bob", 1);
		ChatPeer bobPhone = new ChatPeer(host.backend, bob);
		Activity home = steps.signIn(alice);

		// Bob's voice message (his phone uploaded the recording), played when Alice taps it
		String bobVoice = host.backend.store.saveFile("spx", new byte[] { 1, 2, 3, 4 });
		bobPhone.priv(alice.uid, 3, new JSONObject().put("url", BackendServer.fileUrl(bobVoice)).put("time", "3"));
		ListView list = steps.msgTab(home);
		assertTrue(steps.waitFor(() -> ChatSteps.rowText(list, 0).contains("[语音]")));
		steps.tapRow(list, 0);
		Activity chat = host.follow();
		View dot = chat.findViewById(R.id.chatAudioImg);
		assertEquals(View.VISIBLE, dot.getVisibility());
		host.click(chat, R.id.chatting_audio_layout);
		assertTrue(steps.waitFor(() -> new File(FileUtil.RECORD_PATH + bobVoice).exists()));
		assertEquals(View.GONE, dot.getVisibility());

		// an emoticon from the emoticon panel: sent as its code, shown as its picture
		host.click(chat, R.id.face_menu);
		GridView faces = (GridView) ((ViewGroup) chat.findViewById(R.id.mChatToolEmoticonView)).getChildAt(0);
		faces.performItemClick(faces.getChildAt(0), 0, 0);
		EditText input = (EditText) chat.findViewById(R.id.editContent);
		assertEquals("[微笑]", input.getText().toString());
		host.click(chat, R.id.send);
		assertEquals("[微笑]", steps.next(bobPhone, "priv").getJSONObject("data").getString("msg"));
		TextView shown = (TextView) lastRow(chat).findViewById(R.id.tv_chatcontent);
		assertEquals(1, ((Spanned) shown.getText()).getSpans(0, shown.length(), ImageSpan.class).length);

		// a photo from the album: uploaded, then sent with its address
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		host.click(chat, R.id.toolMenuBtn);
		host.click(chat, R.id.nativePicLayout);
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // the album, answered here
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		JSONObject sentPhoto = steps.next(bobPhone, "priv");
		assertEquals(1, sentPhoto.getInt("msg_type"));
		String big = sentPhoto.getJSONObject("data").getString("big");
		assertEquals(photo.length(), host.backend.store.files.get(big.substring(big.lastIndexOf('/') + 1)).length);
		// tapping it opens the photo browser on it
		lastRow(chat).findViewById(R.id.chatting_content_mask_iv).performClick();
		host.settle();
		Activity browse = host.follow();
		assertEquals(Arrays.asList(big), browse.getIntent().getStringArrayListExtra(ChatPicBrowseActivity.INTENT_BROWSE_LST_KEY));
		host.back(browse, chat);

		// a voice message: hold the button at least a second
		host.click(chat, R.id.voiceSwitchBtn);
		View talk = chat.findViewById(R.id.chatVoiceTv);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(1300);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 1300, MotionEvent.ACTION_UP, 5, 5, 0));
		JSONObject voice = steps.next(bobPhone, "priv");
		assertEquals(3, voice.getInt("msg_type"));
		assertTrue(voice.getJSONObject("data").getInt("time") >= 1);
		String url = voice.getJSONObject("data").getString("url");
		assertTrue(host.backend.store.files.get(url.substring(url.lastIndexOf('/') + 1)).length > 44);
		bobPhone.close();
	}

	/** Alice taps Bob's first voice message, then his second while the first plays: stopping the second plays nothing more */
	@Test
	public void stoppingTheVoiceTappedLastPlaysNothingMore() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		ChatPeer bobPhone = new ChatPeer(host.backend, steps.user("Bob", 1));
		Activity chat = openVoicesFromBob(alice, bobPhone, host.backend.store.saveFile("spx", new byte[40000]),
				host.backend.store.saveFile("spx", new byte[20000]));
		voiceRow(chat, 1).findViewById(R.id.chatting_audio_layout).performClick();
		host.settle(); // loaded, plays 20 s
		voiceRow(chat, 0).findViewById(R.id.chatting_audio_layout).performClick();
		host.settle(); // loaded, plays 10 s
		assertTrue(playing(chat, 0) && !playing(chat, 1));
		voiceRow(chat, 0).findViewById(R.id.chatting_audio_layout).performClick();
		assertFalse(host.settleUntil(() -> playing(chat, 0), 2000));
		bobPhone.close();
	}

	/** Alice taps Bob's first voice message and, before it is loaded, his second: only the second plays, to its end */
	@Test
	public void aVoiceLeftWhileLoadingDoesNotPlay() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		ChatPeer bobPhone = new ChatPeer(host.backend, steps.user("Bob", 1));
		Activity chat = openVoicesFromBob(alice, bobPhone, host.backend.store.saveFile("spx", new byte[8000]),
				host.backend.store.saveFile("spx", new byte[8000]));
		voiceRow(chat, 1).findViewById(R.id.chatting_audio_layout).performClick();
		voiceRow(chat, 0).findViewById(R.id.chatting_audio_layout).performClick();
		host.settle(); // both loaded
		assertFalse(playing(chat, 1));
		assertTrue(playing(chat, 0));
		assertTrue(steps.waitFor(() -> !playing(chat, 0)));
		bobPhone.close();
	}

	/** Bob's voice message whose recording the server has lost: tapped, it stops playing and his next one plays */
	@Test
	public void aVoiceThatCannotBeLoadedGoesOnToTheNext() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		ChatPeer bobPhone = new ChatPeer(host.backend, steps.user("Bob", 1));
		String lost = host.backend.store.saveFile("spx", new byte[2000]);
		host.backend.store.files.remove(lost);
		Activity chat = openVoicesFromBob(alice, bobPhone, lost, host.backend.store.saveFile("spx", new byte[2000]));
		voiceRow(chat, 1).findViewById(R.id.chatting_audio_layout).performClick();
		host.settle();
		assertFalse(playing(chat, 1));
		assertEquals(View.GONE, voiceRow(chat, 0).findViewById(R.id.chatAudioImg).getVisibility());
		assertTrue(steps.waitFor(() -> !playing(chat, 0)));
		bobPhone.close();
	}

	/** a gift from the chat's menu: paid for on the gift screen, then sent into the chat */
	@Test
	public void giftFromTheChat() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		alice.info.put("diamond", 500); // bought before
		Store.User bob = steps.user("Bob", 1);
		ChatPeer bobPhone = new ChatPeer(host.backend, bob);
		Activity chat = openChatFromBob(alice, bobPhone, "送我个礼物吧");

		host.click(chat, R.id.toolMenuBtn);
		host.click(chat, R.id.giftLayout);
		Activity gifts = host.follow();
		GridView grid = (GridView) gifts.findViewById(R.id.gift_grd);
		assertTrue(steps.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
		ChatSteps.rowText(grid, 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		host.click(gifts, R.id.sendGiftBtn);

		JSONObject gift = steps.next(bobPhone, "priv");
		assertEquals(7, gift.getInt("msg_type"));
		String name = gift.getJSONObject("data").getString("name");
		int price = gift.getJSONObject("data").getInt("diamond");
		assertEquals(500 - price, alice.num("diamond"));
		host.back(gifts, chat);
		assertTrue(ChatSteps.screen(chat), ChatSteps.screen(chat).contains(name));
		bobPhone.close();
	}

	/** nothing empty goes out: blank text cannot be sent, a voice press under a second is dropped */
	@Test
	public void blankTextAndTooShortVoiceAreNotSent() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		Store.User bob = steps.user("Bob", 1);
		ChatPeer bobPhone = new ChatPeer(host.backend, bob);
		Activity chat = openChatFromBob(alice, bobPhone, "在吗");

		AppHost.type(chat, R.id.editContent, "   ");
		assertFalse(chat.findViewById(R.id.send).isEnabled());

		host.click(chat, R.id.voiceSwitchBtn);
		View talk = chat.findViewById(R.id.chatVoiceTv);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 5, 5, 0));
		host.settle();
		assertEquals(chat.getString(R.string.social_chat_voice_short), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ListView) chat.findViewById(R.id.chatMsgLst)).getAdapter().getCount());
		host.settle();
		assertNull(bobPhone.take("priv"));
		bobPhone.close();
	}

	/** the chat's details: clearing the history empties the chat; blacklisting Bob stops his messages */
	@Test
	public void detailsClearTheHistoryAndBlacklist() throws Exception {
		Store.User alice = steps.user("Alice", 2);
		Store.User bob = steps.user("Bob", 1);
		ChatPeer bobPhone = new ChatPeer(host.backend, bob);
		Activity chat = openChatFromBob(alice, bobPhone, "今天好累");
		ListView msgs = (ListView) chat.findViewById(R.id.chatMsgLst);

		host.click(chat, R.id.topRightBtn);
		Activity details = host.follow();
		host.click(details, R.id.cleanMsgLayout);
		confirm();
		assertTrue(steps.waitFor(details::isFinishing));
		host.back(details, chat);
		assertEquals(0, msgs.getAdapter().getCount());
		String mid = Utils.getChatMid(alice.uid + "", bob.uid + "");
		assertEquals(0, MsgDetailDBManager.getInstance().getChatList(mid, 1).size());

		host.click(chat, R.id.topRightBtn);
		details = host.follow();
		host.click(details, R.id.addBlackLayout);
		confirm();
		Activity d = details;
		assertTrue(steps.waitFor(() -> ChatSteps.screen(d).contains("移出黑名单")));
		bobPhone.text(alice.uid, "为什么不理我");
		assertEquals("对方已将你拉黑，消息发送失败", steps.next(bobPhone, "error").getString("msg"));
		host.back(details, chat);
		assertEquals(0, msgs.getAdapter().getCount());
		bobPhone.close();
	}

	/** answers the dialog on screen with its confirming button */
	private void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d != null && d.isShowing());
		d.findViewById(R.id.button_yes).performClick();
		host.settle();
	}

	/** Bob writes first; Alice opens the conversation from her message tab */
	private Activity openChatFromBob(Store.User alice, ChatPeer bobPhone, String text) throws Exception {
		Activity home = steps.signIn(alice);
		bobPhone.text(alice.uid, text);
		ListView list = steps.msgTab(home);
		assertTrue(steps.waitFor(() -> ChatSteps.rowText(list, 0).contains(text)));
		steps.tapRow(list, 0);
		return host.follow();
	}

	/** Bob sends voice messages (his phone uploaded these recordings), a second apart; Alice opens the conversation from her message tab */
	private Activity openVoicesFromBob(Store.User alice, ChatPeer bobPhone, String... files) throws Exception {
		Activity home = steps.signIn(alice);
		for (String file : files) {
			Thread.sleep(1100); // the app keeps a message's time in seconds
			bobPhone.priv(alice.uid, 3, new JSONObject().put("url", BackendServer.fileUrl(file)).put("time", "3"));
		}
		String mid = Utils.getChatMid(alice.uid + "", bobPhone.user.uid + "");
		assertTrue(steps.waitFor(() -> MsgDetailDBManager.getInstance().getChatList(mid, 1).size() == files.length));
		ListView list = steps.msgTab(home);
		assertTrue(steps.waitFor(() -> ChatSteps.rowText(list, 0).contains("[语音]")));
		steps.tapRow(list, 0);
		return host.follow();
	}

	/** a row of the chat's message list, counted back from the last (0) */
	private View voiceRow(Activity chat, int back) {
		ListView msgs = (ListView) chat.findViewById(R.id.chatMsgLst);
		ChatSteps.rowText(msgs, 0);
		return msgs.getChildAt(msgs.getChildCount() - 1 - back);
	}

	/** the voice icon of that row shows the playing animation */
	private boolean playing(Activity chat, int back) {
		View icon = voiceRow(chat, back).findViewById(R.id.audioPlayImg);
		return icon.getBackground() instanceof AnimationDrawable && ((AnimationDrawable) icon.getBackground()).isRunning();
	}

	/** the last row of the chat's message list */
	private View lastRow(Activity chat) {
		ListView msgs = (ListView) chat.findViewById(R.id.chatMsgLst);
		ChatSteps.rowText(msgs, 0);
		return msgs.getChildAt(msgs.getChildCount() - 1);
	}
}
