/*
 * Drives a user's space screen end to end under Robolectric. Each test starts a new process with
 * its own in-process backend and creates its users through it. Most tests sign in as a visitor,
 * open another user's space from home, tap through it, and check both the views and the rows the
 * backend stores. The fields host, me, other and home are set by users, openLocked or the
 * question-setting test itself, and the helpers read them, so one of those must run before any
 * helper. Asynchronous outcomes are polled by passing Callable conditions to Steps.await.
 */
package com.welvivel.citylove.userinfo.space;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.Steps;
import com.welvivel.citylove.pull.widget.PullToRefreshGridView;
import com.welvivel.citylove.userinfo.CoupleFaceInSpaceActivity;
import com.welvivel.citylove.userinfo.MoreOperateActivity;
import com.welvivel.citylove.userinfo.ReceiverGiftActivity;
import com.welvivel.citylove.userinfo.UserSpaceActivity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogWithPicture;
import com.welvivel.citylove.view.EditTextDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user's space, opened from the square's search: photos, follow, greet, comment, report and
 * blacklist (更多), gifts and who sent them, the couple-face match, and the questions that lock a
 * space (answering them; setting them for one's own space).
 */
@RunWith(RobolectricTestRunner.class)
public class UserSpaceTest {

	/**
	 * Replaced at the start of every test by Steps.newProcess, so no backend state carries over
	 * between tests.
	 */
	private AppHost host;
	/**
	 * me is the signed-in user and other is the user whose space is opened; rowsAbout matches rows
	 * on exactly this pair.
	 */
	private Store.User me;
	private Store.User other;
	private Activity home;

	/** job: the space shows the user, the photos, and counts this visit */
	@Test
	public void aSpaceShowsTheUserAndThePhotos() throws Exception {
		// The photos go into the store before the space is opened, so the first load of the space
		// already counts both of them.
		users("space_view", "相册主人");
		photo(other);
		photo(other);
		Activity space = reopen();
		assertEquals("相册主人", ((TextView) space.findViewById(R.id.nickNameTv)).getText().toString());
		assertEquals("相册(2)", AppHost.text(space, R.id.photoTitleTv));
		assertEquals(2, ((GridView) space.findViewById(R.id.photoGrd)).getAdapter().getCount());
		// The backend is new for this test, so this visit is the only one counted.
		assertEquals("1人来访", AppHost.text(space, R.id.visitTv));
		assertEquals(View.VISIBLE, space.findViewById(R.id.userSpaceSv).getVisibility());
	}

	/** job: follow, then unfollow; a follow marks 我的关注 on the home screen as new */
	@Test
	public void followThenUnfollow() throws Exception {
		Activity space = open("space_follow", "被关注");
		Steps.tap(host, space, R.id.attentTv);
		// follows(true) holds once exactly one friends row links me to other; the button label is
		// checked only after the server has recorded the follow.
		assertTrue(Steps.await(host, follows(true)));
		assertEquals("取消关注", AppHost.text(space, R.id.attentTv));
		assertEquals("关注成功！", ShadowToast.getTextOfLatestToast());

		Steps.tap(host, space, R.id.attentTv);
		assertTrue(Steps.await(host, follows(false)));
		assertEquals("关注", AppHost.text(space, R.id.attentTv));

		// Switching home to the fifth tab shows the list where 我的关注 carries the new marker raised
		// by the follow.
		Steps.tap(host, home, R.id.maintab_layout_5);
		assertEquals(View.VISIBLE, home.findViewById(R.id.my_attention).findViewById(R.id.hasNewTv).getVisibility());
	}

	/** a refused follow (the other side blacklisted me): the server's message, nothing changes */
	@Test
	public void aRefusedFollowLeavesTheSpaceAsItWas() throws Exception {
		Activity space = open("space_refuse", "拉黑者");
		// The other user blacklists me through the backend before the tap, so the follow request
		// reaches a server that already refuses it.
		Steps.asUser(host, other, "profile/blackadd?user=" + me.uid);
		Steps.tap(host, space, R.id.attentTv);
		assertTrue(Steps.await(host, toast("对方已将你拉黑")));
		assertEquals("关注", AppHost.text(space, R.id.attentTv));
		// The condition is called directly here because the refusal toast has already arrived, and
		// no friends row may exist.
		assertFalse(follows(true).call());
	}

	/** job: a greeting is a message from me to the user */
	@Test
	public void aGreetingSendsAMessage() throws Exception {
		Activity space = open("space_greet", "打招呼");
		Steps.tap(host, space, R.id.greetTv);
		assertTrue(Steps.await(host, toast("已向TA打招呼")));
		// The greeting is the newest message in the store, so the last row of msg is the one the
		// tap produced.
		Map<String, Object> msg = last(host.backend.store.table("msg"));
		assertEquals(me.uid, ((Number) msg.get("uid")).intValue());
		assertEquals(other.uid, ((Number) msg.get("recv")).intValue());
		assertEquals("你好，很高兴认识你！", ((Map<?, ?>) msg.get("data")).get("msg"));
	}

	/** job: a comment is kept for the user; an empty one is not sent */
	@Test
	public void aCommentIsKeptAndAnEmptyOneIsNotSent() throws Exception {
		Activity space = open("space_comment", "被评");
		Steps.tap(host, space, R.id.commentTv);
		EditTextDialog dialog = (EditTextDialog) ShadowDialog.getLatestDialog();
		// Tapping confirm with an empty box must only toast and leave the dialog open, which the
		// next two assertions check.
		Steps.tap(host, dialog.findViewById(R.id.base_dialog_button1));
		assertEquals("请输入评语", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((TextView) dialog.findViewById(R.id.dialog_edittext_enter)).setText("人很真诚");
		Steps.tap(host, dialog.findViewById(R.id.base_dialog_button1));
		assertTrue(Steps.await(host, toast("评语已提交")));
		// Only rows whose uid is me and whose user is other are counted, so one row means one
		// comment was kept.
		List<Map<String, Object>> feels = rowsAbout(host.backend.store.table("feels"));
		assertEquals(1, feels.size());
		assertEquals("人很真诚", feels.get(0).get("memo"));
	}

	/** job: 更多 → 举报 with a reason */
	@Test
	public void aReportGoesWithItsReason() throws Exception {
		Activity space = open("space_report", "被举报");
		final Activity more = more(space);
		Steps.tap(host, more, R.id.reportUserBtn);
		Dialog reasons = ShadowDialog.getLatestDialog();
		// The row at index 2 is picked, and the stored report type is expected to equal that same
		// index, 2.
		Steps.item(host, (AdapterView<?>) reasons.findViewById(R.id.dialog_simplelist_list), 2); // 虚假身份
		assertTrue(Steps.await(host, finished(more)));
		assertEquals("感谢您的举报，我们尽快处理！", ShadowToast.getTextOfLatestToast());
		List<Map<String, Object>> reports = rowsAbout(host.backend.store.table("reports"));
		assertEquals(1, reports.size());
		assertEquals(2, ((Number) reports.get(0).get("type")).intValue());
	}

	/** job: 更多 → 拉入黑名单, confirmed */
	@Test
	public void aBlacklistingIsConfirmedFirst() throws Exception {
		Activity space = open("space_black", "被拉黑");
		Activity more = more(space);
		Steps.tap(host, more, R.id.blackLstBtn);
		CustomDialog confirm = (CustomDialog) ShadowDialog.getLatestDialog();
		assertEquals("你真的要拉黑TA吗？", ((TextView) confirm.findViewById(R.id.msgTv)).getText().toString());
		Steps.tap(host, confirm.findViewById(R.id.button_yes));
		assertTrue(Steps.await(host, finished(more)));
		assertEquals(1, rowsAbout(host.backend.store.table("blacklist")).size());
	}

	/** job: a gift sent from the space shows in the user's gifts; tapping it tells who sent it */
	@Test
	public void aGiftSentShowsWhoSentIt() throws Exception {
		Activity space = open("space_gift", "收礼");
		// The sender is given 20 diamonds before the gift screen opens, so the send is paid from
		// this balance.
		me.info.put("diamond", 20);
		Steps.tap(host, space, R.id.sendGiftTv);
		Activity gifts = Steps.next(host);
		Steps.item(host, (AdapterView<?>) gifts.findViewById(R.id.gift_grd), 0);
		Steps.tap(host, gifts, R.id.sendGiftBtn);
		assertTrue(Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Gift rows name the receiver under recv instead of user, so the two-argument
				// rowsAbout is used.
				return rowsAbout(host.backend.store.table("user_gifts"), "recv").size() == 1;
			}
		}));

		Steps.tap(host, space, R.id.giftLl);
		Activity received = Steps.next(host);
		assertTrue(received instanceof ReceiverGiftActivity);
		final GridView grid = ((PullToRefreshGridView) received.findViewById(R.id.gift_grd_refresh)).getRefreshableView();
		assertTrue(Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
			}
		}));
		// The first cell is built from the adapter with no view to reuse, and the tap goes to its
		// picture.
		View cell = grid.getAdapter().getView(0, null, grid);
		Steps.tap(host, cell.findViewById(R.id.gift_img));
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		View sender = pop.getContentView();
		// 送礼人 is the nickname users gives me, so the popup names me as the sender.
		assertEquals("送礼人 送的礼物", ((TextView) sender.findViewById(R.id.gift_send_name_tv)).getText().toString());
		Steps.tap(host, sender.findViewById(R.id.gift_send_layout));
		Activity senderSpace = Steps.next(host);
		// Tapping the sender opens a space whose intent carries my uid as a string under the
		// activity's user-id key.
		assertEquals(String.valueOf(me.uid), senderSpace.getIntent().getStringExtra(UserSpaceActivity.INTENT_USER_ID_KEY));
	}

	/** job: the couple-face match shows the similarity, and the result can be sent to the user */
	@Test
	public void aCoupleFaceResultIsShownAndSent() throws Exception {
		Activity space = open("space_face", "夫妻相");
		// One stored file serves both users; the other's face URL differs from mine only by a
		// query suffix.
		String face = BackendServer.fileUrl(host.backend.store.saveFile("jpg", new byte[] { 1, 2, 3 }));
		me.info.put("face", face);
		other.info.put("face", face + "?b");
		Steps.tap(host, space, R.id.coupleFaceTv);
		final Activity match = Steps.next(host);
		assertTrue(match instanceof CoupleFaceInSpaceActivity);
		Steps.tap(host, match, R.id.continute);
		assertTrue(Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return match.findViewById(R.id.result).getVisibility() == View.VISIBLE;
			}
		}));
		String similarity = AppHost.text(match, R.id.result);
		// The similarity text must parse as an integer of at least 30; a failure prints the text
		// shown.
		assertTrue(similarity, Integer.parseInt(similarity) >= 30);

		Steps.tap(host, match, R.id.again);
		// The result of this wait is not asserted; the tap below fails if the picture dialog never
		// shows.
		Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof CustomDialogWithPicture;
			}
		});
		Steps.tap(host, ShadowDialog.getLatestDialog().findViewById(R.id.button_yes));
		assertTrue(Steps.await(host, finished(match)));
		Map<String, Object> msg = last(host.backend.store.table("msg"));
		assertEquals(other.uid, ((Number) msg.get("recv")).intValue());
		// The match result reaches the other user as a message whose msg_type is 1.
		assertEquals(1, ((Number) msg.get("msg_type")).intValue());
	}

	/** job: a space locked by questions opens once all are answered right */
	@Test
	public void aLockedSpaceOpensAfterTheRightAnswers() throws Exception {
		// openLocked set right answers of index 1 and index 2 on the first two questions in the
		// bank, so both questions must be passed.
		Activity space = openLocked("space_lock", "有锁");
		assertEquals(View.VISIBLE, space.findViewById(R.id.lockSpaceLayout).getVisibility());
		assertEquals(View.GONE, space.findViewById(R.id.userSpaceSv).getVisibility());
		assertEquals("第 1/2 题", AppHost.text(space, R.id.questionPosTv));
		// Index 1 is the second option, which is right for the first question; the position label
		// then moves to the second question.
		answer(space, R.id.wendaSecondAnswerTv);
		assertEquals("第 2/2 题", AppHost.text(space, R.id.questionPosTv));
		answer(space, R.id.wendaThreeAnswerTv);
		assertEquals(View.VISIBLE, space.findViewById(R.id.userSpaceSv).getVisibility());
		assertEquals(View.GONE, space.findViewById(R.id.lockSpaceLayout).getVisibility());
		// One qa_results row from me about other with ok 1 means the server counted the pass.
		assertTrue(Steps.await(host, answered(1)));
	}

	/** a second answer tapped while the first is judged does not answer the next question */
	@Test
	public void aSecondTapWhileJudgingDoesNotSkipAQuestion() throws Exception {
		Activity space = openLocked("space_twice", "连点");
		// Both clicks happen with no settle in between, so the second one arrives while the first
		// answer is still being judged.
		space.findViewById(R.id.wendaSecondAnswerTv).performClick();
		space.findViewById(R.id.wendaThreeAnswerTv).performClick();
		// Running the pending work now lets the first answer finish; the position must then be
		// question 2 of 2, not past it.
		host.settle();
		assertEquals("第 2/2 题", AppHost.text(space, R.id.questionPosTv));
		assertEquals(View.VISIBLE, space.findViewById(R.id.lockSpaceLayout).getVisibility());
	}

	/** a wrong answer: a wait, counted by the server; the space stays locked when opened again */
	@Test
	public void aWrongAnswerKeepsTheSpaceLockedForAnHour() throws Exception {
		final Activity space = openLocked("space_wrong", "答错");
		// Index 0 is wrong for a question whose right answer is index 1.
		answer(space, R.id.wendaFirstAnswerTv);
		assertTrue(Steps.await(host, answered(0)));
		CustomDialog wait = (CustomDialog) ShadowDialog.getLatestDialog();
		assertEquals("回答错误，60分钟后才能再来回答", ((TextView) wait.findViewById(R.id.msgTv)).getText().toString());
		Steps.tap(host, wait.findViewById(R.id.button_yes));
		// Confirming the wait dialog closes the space instead of returning to the questions.
		assertTrue(space.isFinishing());

		// Same host and backend, so the wrong answer recorded by the server keeps the space
		// locked, and the wait dialog shows at once on reopening.
		Activity again = reopen();
		assertEquals(View.GONE, again.findViewById(R.id.userSpaceSv).getVisibility());
		CustomDialog stillWaiting = (CustomDialog) ShadowDialog.getLatestDialog();
		assertTrue(stillWaiting.isShowing());
		assertTrue(((TextView) stillWaiting.findViewById(R.id.msgTv)).getText().toString().startsWith("回答错误，"));
	}

	/** job: from my album to my own space, choose questions, answer them, and lock my space */
	@Test
	public void iSetTheQuestionsThatLockMySpace() throws Exception {
		// This test builds its own process because it signs in as the owner of the space; other
		// stays unset, so rowsAbout cannot be used here.
		host = Steps.newProcess();
		me = host.user("space_mine", "secret1", "设问答", 2);
		photo(me);
		home = Steps.signIn(host, "space_mine", "secret1");
		Steps.tap(host, home, R.id.maintab_layout_5);
		Steps.tap(host, home, R.id.album);
		Activity album = Steps.next(host);
		final GridView photos = (GridView) album.findViewById(R.id.photosGrid);
		Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The album grid must hold two items before the item at index 1 can be picked.
				return photos.getAdapter().getCount() == 2;
			}
		});
		Steps.item(host, photos, 1);
		Activity browser = Steps.next(host);
		Steps.tap(host, browser, R.id.top_face_image);
		final Activity mine = Steps.next(host);
		Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mine.findViewById(R.id.wendaSetTv).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("进入空间的问答：未开启", AppHost.text(mine, R.id.wendaSetTv));

		Steps.tap(host, mine, R.id.wendaSetTv);
		final Activity set = Steps.next(host);
		final AdapterView<?> bank = (AdapterView<?>) set.findViewById(R.id.chooseSpouseLst);
		assertTrue(Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return bank.getAdapter() != null && bank.getAdapter().getCount() >= 7;
			}
		}));
		// Questions 0 and 2 of the loaded bank are chosen; the wait above made sure at least seven
		// rows were present.
		Steps.item(host, bank, 0);
		Steps.item(host, bank, 2);
		Steps.tap(host, set, R.id.topRightBtn); // 确 定: answer the two chosen
		assertFalse(bank.isShown());
		assertTrue(set.findViewById(R.id.answerFirstLl).isShown());
		// The second answer of the first question is picked, which is stored as correct 1 below.
		Steps.tap(host, set.findViewById(R.id.answerFirstLl).findViewById(R.id.itemAnswerSecondLl));
		// one question still without an answer: nothing is sent
		Steps.tap(host, set, R.id.topRightBtn);
		assertEquals("请选择您要的答案", ShadowToast.getTextOfLatestToast());
		// With one question still unanswered, nothing may be saved as wenda_qa.
		assertNull(me.get("wenda_qa"));

		// The fourth answer of the second question is stored as correct 3, so correct is the
		// zero-based index of the tapped answer.
		Steps.tap(host, set.findViewById(R.id.answerSecondLl).findViewById(R.id.itemAnswerFourLl));
		Steps.tap(host, set, R.id.topRightBtn); // 完 成
		assertTrue(Steps.await(host, finished(set)));
		List<?> chosen = (List<?>) me.get("wenda_qa");
		assertEquals(2, chosen.size());
		assertEquals(1, ((Number) ((Map<?, ?>) chosen.get(0)).get("correct")).intValue());
		assertEquals(3, ((Number) ((Map<?, ?>) chosen.get(1)).get("correct")).intValue());

		Steps.tap(host, mine, R.id.wendaSetTv);
		Activity set2 = Steps.next(host);
		// The open button on the second visit switches the stored wenda_status to 1.
		Steps.tap(host, set2, R.id.openBtn);
		assertTrue(Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return me.num("wenda_status") == 1;
			}
		}));
		// Both screens are closed and the space is opened again from the photo browser, so the
		// label must come from a fresh load showing 已开启.
		set2.finish();
		host.settle();
		mine.finish();
		Steps.tap(host, browser, R.id.top_face_image);
		final Activity mineAgain = Steps.next(host);
		assertTrue(Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "进入空间的问答：已开启".equals(AppHost.text(mineAgain, R.id.wendaSetTv));
			}
		}));
	}

	/* ---------------- helpers ---------------- */

	/** a new process, me and the other user, logged in; the other user's space opened by search */
	private Activity open(String account, String nickname) throws Exception {
		// A new process and users, then the other user's space opened and loaded.
		users(account, nickname);
		return reopen();
	}

	/**
	 * me signs in with the account name and is named 送礼人, which the gift test reads back; other's
	 * account name adds _other.
	 */
	private void users(String account, String nickname) throws Exception {
		host = Steps.newProcess();
		me = host.user(account, "secret1", "送礼人", 2);
		other = host.user(account + "_other", "secret1", nickname, 1);
		home = Steps.signIn(host, account, "secret1");
	}

	private Activity reopen() {
		// The space is opened by the other user's uid as a string, and the screen must be a
		// UserSpaceActivity.
		final Activity space = Steps.openSpace(host, home, String.valueOf(other.uid));
		assertTrue(space instanceof UserSpaceActivity);
		Steps.await(host, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The space counts as loaded once its loading layout is gone; the wait's result is
				// not asserted.
				return space.findViewById(R.id.loadingLayout).getVisibility() == View.GONE;
			}
		});
		return space;
	}

	/** the other user chose two questions (right answers B and C) and locked the space with them */
	private Activity openLocked(String account, String nickname) throws Exception {
		// The locking is done before me signs in, so the first load of the space already sees the
		// lock.
		host = Steps.newProcess();
		me = host.user(account, "secret1", "访客", 2);
		other = host.user(account + "_other", "secret1", nickname, 1);
		List<Map<String, Object>> bank = host.backend.store.table("wenda");
		// idcos joins "question id|right answer index" pairs with commas; with bank ids 5 and 6
		// the string is "5|1,6|2", which Steps.enc prepares before the request is sent as the
		// other user.
		Steps.asUser(host, other, "wenda/submit?idcos="
				+ Steps.enc(bank.get(0).get("id") + "|1," + bank.get(1).get("id") + "|2"));
		// status=1 turns the lock on for the questions just submitted.
		Steps.asUser(host, other, "wenda/set?status=1");
		home = Steps.signIn(host, account, "secret1");
		return reopen();
	}

	/** taps an answer; the space judges it when the tick's animation ends */
	private void answer(Activity space, int id) {
		Steps.tap(host, space, id);
		// settle runs the pending work, so the tick animation ends and the judgement happens
		// before the caller checks.
		host.settle();
	}

	private Activity more(Activity space) {
		// The top-right button of the space opens the 更多 screen, which must be a
		// MoreOperateActivity.
		Steps.tap(host, space, R.id.topRightBtn);
		Activity more = Steps.next(host);
		assertTrue(more instanceof MoreOperateActivity);
		return more;
	}

	private void photo(Store.User u) {
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		// The row id comes from the store's id counter and is kept as a string; the url points to
		// a freshly saved one-byte file.
		p.put("id", String.valueOf(host.backend.store.nextId()));
		p.put("uid", u.uid);
		p.put("url", BackendServer.fileUrl(host.backend.store.saveFile("jpg", new byte[] { 1 })));
		// uploadTime is in whole seconds: the current time in milliseconds divided by 1000.
		p.put("uploadTime", System.currentTimeMillis() / 1000);
		p.put("add_time", "");
		p.put("address", "");
		// The row is added while holding the store's monitor, so it does not interleave with other
		// code that synchronizes on the store.
		synchronized (host.backend.store) {
			host.backend.store.table("photos").add(p);
		}
	}

	private Callable<Boolean> follows(final boolean yes) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Exactly one friends row compared with yes: follows(false) is true with zero
				// rows, and also with two or more.
				return (rowsAbout(host.backend.store.table("friends")).size() == 1) == yes;
			}
		};
	}

	private Callable<Boolean> answered(final int ok) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Map<String, Object>> rows = rowsAbout(host.backend.store.table("qa_results"));
				// Exactly one result row is required, and its ok value must match; a second judged
				// answer makes this false.
				return rows.size() == 1 && ((Number) rows.get(0).get("ok")).intValue() == ok;
			}
		};
	}

	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Exact match on the latest toast text; a later toast replaces it, so this must be
				// awaited before anything else toasts.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	private static Callable<Boolean> finished(final Activity a) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// isFinishing turns true once finish has been called, even before the activity is
				// destroyed.
				return a.isFinishing();
			}
		};
	}

	/** the records from me about the other user */
	private List<Map<String, Object>> rowsAbout(List<Map<String, Object>> table) {
		// Most tables name the other user under the key user.
		return rowsAbout(table, "user");
	}

	private List<Map<String, Object>> rowsAbout(List<Map<String, Object>> table, String otherKey) {
		List<Map<String, Object>> out = new java.util.ArrayList<Map<String, Object>>();
		synchronized (table) {
			for (Map<String, Object> r : table) {
				// Both sides are compared as strings, so a uid of 7 stored as the number 7 or the
				// text "7" matches either way.
				if (String.valueOf(me.uid).equals(String.valueOf(r.get("uid")))
						&& String.valueOf(other.uid).equals(String.valueOf(r.get(otherKey)))) {
					out.add(r);
				}
			}
		}
		return out;
	}

	private static Map<String, Object> last(List<Map<String, Object>> table) {
		synchronized (table) {
			// Reads the newest row under the list's lock; an empty table throws
			// IndexOutOfBoundsException.
			return table.get(table.size() - 1);
		}
	}
}
