/*
 * Tests the questions that lock a user's space. mySpace reaches the owner's own space through
 * album, photo browser and face image, so every test first seeds a photo with Steps.photo. The
 * conditions screen opened from that space offers a bank of questions, an on/off switch and a
 * screen for writing an own question, and saving puts the chosen questions in the owner's
 * "wenda_qa". A second user finds the space by ID search and answers each question. The server
 * records that attempt in the "qa_results" table, which lastResult scans.
 */
package com.welvivel.citylove.myinfo;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.welvivel.citylove.AppHost;
import com.welvivel.citylove.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The questions that lock my space: set in my space, answered by another user to open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionsTest {

	/** my own space, as the app leads there: my album, a photo, my face on it */
	static Activity mySpace(Steps s, Activity home) {
		Activity album = s.open(home, R.id.album);
		// The grid is tapped at position 1; each caller seeds exactly one photo beforehand so that
		// this tap opens the photo browser.
		s.tapItem((GridView) album.findViewById(R.id.photosGrid), 1);
		Activity browser = s.follow();
		return s.open(browser, R.id.top_face_image);
	}

	/** the last answer to the user's locked space the server got */
	static Map<String, Object> lastResult(AppHost host, Store.User owner) {
		// Returns null when no row matches; otherwise later rows overwrite earlier matches, so the
		// newest answer wins.
		Map<String, Object> last = null;
		// The table is read under the store's lock, the same lock Steps.photo takes when it adds
		// rows.
		synchronized (host.backend.store) {
			for (Map<String, Object> r : host.backend.store.table("qa_results")) {
				// The user value is compared through Number.intValue, so any numeric type stored
				// there matches the uid.
				if (((Number) r.get("user")).intValue() == owner.uid) {
					last = r;
				}
			}
		}
		return last;
	}

	@Test
	public void lockMySpaceAndAnswerToOpenIt() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User owner = host.user("qa_owner", "secret1", "Hana", 2);
		Store.User guest = host.user("qa_guest", "secret1", "Ivan", 1);
		// mySpace needs one photo in the album to reach the space.
		Steps.photo(host.backend.store, owner, 1000, "2015-03-01 10:00", "杭州");

		Activity space = mySpace(s, s.myTab("qa_owner", "secret1"));
		Activity cond = s.open(space, R.id.wendaSetTv);
		AbsListView bank = (AbsListView) cond.findViewById(R.id.chooseSpouseLst);
		// The question bank is filled by a request, so taps on it must wait until its adapter is
		// set.
		host.settleUntil(() -> bank.getAdapter() != null, 20000);
		// Switching the lock on is saved at once: wenda_status becomes 1 before anything else is
		// saved.
		s.tap(cond, R.id.openBtn);
		assertEquals(1, owner.num("wenda_status"));
		s.tapItem(bank, "你理想的约会地点是？");
		s.tap(cond, R.id.topRightBtn);
		// The first topRightBtn tap shows the answer rows, and this tap marks the fourth answer of
		// the first question as the right one.
		s.tap(cond.findViewById(R.id.answerFirstLl).findViewById(R.id.itemAnswerFourLl));

		Activity add = s.open(cond, R.id.qaAddBtn);
		AppHost.type(add, R.id.questionEt, "我最喜欢的颜色？");
		AppHost.type(add, R.id.answerChooseFirstEt, "红");
		AppHost.type(add, R.id.answerChooseSecondEt, "蓝");
		AppHost.type(add, R.id.answerChooseThreeEt, "绿");
		s.tap(add, R.id.answerThreeCb);
		s.tap(add, R.id.addQuestionBtn);
		assertTrue(add.isFinishing());
		host.back(add, cond);
		host.show(cond);
		s.tap(cond, R.id.topRightBtn);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// The second topRightBtn tap saves, and the screen closes after the server accepts.
		assertTrue(cond.isFinishing());
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> qa = (List<Map<String, Object>>) owner.get("wenda_qa");
		assertEquals(2, qa.size());
		// correct is zero-based: the own question (third answer) comes first with 2 and the bank
		// question (fourth answer) comes second with 3, the order in which the guest meets them
		// below.
		assertEquals(2, ((Number) qa.get(0).get("correct")).intValue());
		assertEquals(3, ((Number) qa.get(1).get("correct")).intValue());

		// another user opens my space: it is locked until both answers are right
		Activity locked = s.openSpace(s.home("qa_guest", "secret1"), owner);
		host.show(locked);
		assertEquals(View.VISIBLE, locked.findViewById(R.id.lockSpaceLayout).getVisibility());
		assertTrue(AppHost.texts(locked).contains("我最喜欢的颜色？"));
		s.tap(locked, R.id.wendaThreeAnswerTv);
		s.settle();
		assertTrue(AppHost.texts(locked).contains("你理想的约会地点是？"));
		s.tap(locked, R.id.wendaFourAnswerTv);
		s.settle();
		host.show(locked);
		assertEquals(View.GONE, locked.findViewById(R.id.lockSpaceLayout).getVisibility());
		assertEquals(View.VISIBLE, locked.findViewById(R.id.userSpaceSv).getVisibility());
		// The answer result reaches the server asynchronously, so the test waits up to 20 s for
		// its row.
		assertTrue(host.settleUntil(() -> lastResult(host, owner) != null, 20000));
		assertEquals(guest.uid, ((Number) lastResult(host, owner).get("uid")).intValue());
		assertEquals(1, ((Number) lastResult(host, owner).get("ok")).intValue());
	}

	@Test
	public void aQuestionNeedsItsFieldsAndTheServer() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User owner = host.user("qa_add", "secret1", "Quin", 2);
		Steps.photo(host.backend.store, owner, 1000, "2015-03-01 10:00", "杭州");
		Activity cond = s.open(mySpace(s, s.myTab("qa_add", "secret1")), R.id.wendaSetTv);
		Activity add = s.open(cond, R.id.wendaAddBtn);

		// An empty question is rejected first, before the answers are checked.
		s.tap(add, R.id.addQuestionBtn);
		assertEquals("请填写您的问题", ShadowToast.getTextOfLatestToast());
		AppHost.type(add, R.id.questionEt, "我养了什么宠物？");
		AppHost.type(add, R.id.answerChooseFirstEt, "猫");
		AppHost.type(add, R.id.answerChooseSecondEt, "狗");
		s.tap(add, R.id.addQuestionBtn);
		assertEquals("请选择您想要的答案", ShadowToast.getTextOfLatestToast());
		// the right answer is the fourth: the third and the fourth must be there
		s.tap(add, R.id.answerFourCb);
		AppHost.type(add, R.id.answerChooseFourEt, "鱼");
		s.tap(add, R.id.topRightBtn);
		// Choosing the fourth answer requires the third to be filled, and topRightBtn runs the
		// same checks as the add button.
		assertEquals("请填写选项三回答", ShadowToast.getTextOfLatestToast());
		AppHost.type(add, R.id.answerChooseThreeEt, "鸟");

		// With the sessions gone, the add request is refused and the screen stays open; restoring
		// them lets the same tap succeed.
		Map<String, Integer> sessions = Steps.expire(host.backend.store, owner);
		s.tap(add, R.id.addQuestionBtn);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(!add.isFinishing());
		host.backend.store.sessions.putAll(sessions);
		s.tap(add, R.id.addQuestionBtn);
		assertTrue(add.isFinishing());
		Map<String, Object> made = null;
		for (Map<String, Object> q : host.backend.store.table("wenda")) {
			if ("我养了什么宠物？".equals(q.get("question"))) {
				made = q;
			}
		}
		// The answers are stored in slot order, even though the third was typed last.
		assertEquals(java.util.Arrays.asList("猫", "狗", "鸟", "鱼"), made.get("answers"));
	}

	@Test
	public void aRefusedSwitchAnUnansweredQuestionAndTakingItOff() throws Exception {
		AppHost host = new AppHost();
		Steps s = new Steps(host);
		Store.User owner = host.user("qa_cond", "secret1", "Rita", 2);
		Steps.photo(host.backend.store, owner, 1000, "2015-03-01 10:00", "杭州");
		Activity cond = s.open(mySpace(s, s.myTab("qa_cond", "secret1")), R.id.wendaSetTv);
		AbsListView bank = (AbsListView) cond.findViewById(R.id.chooseSpouseLst);
		host.settleUntil(() -> bank.getAdapter() != null, 20000);

		// the server refuses to lock the space: the switch goes back to 关闭, once (a hint that
		// no question is chosen yet, then the server's message)
		Map<String, Integer> sessions = Steps.expire(host.backend.store, owner);
		// Toasts are counted from here, so exactly the hint and the server's message are counted.
		int toasts = ShadowToast.shownToastCount();
		s.tap(cond, R.id.openBtn);
		s.settle();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount() - toasts);
		assertTrue(((android.widget.RadioButton) cond.findViewById(R.id.closeBtn)).isChecked());
		// The refused switch leaves the stored status at 0.
		assertEquals(0, owner.num("wenda_status"));
		host.backend.store.sessions.putAll(sessions);

		// every chosen question needs my answer before it is saved
		s.tapItem(bank, "你最喜欢的季节是？");
		s.tapItem(bank, "你喜欢的旅行方式是？");
		s.tap(cond, R.id.topRightBtn);
		// Only the first chosen question gets an answer, so the save below is refused.
		s.tap(cond.findViewById(R.id.answerFirstLl).findViewById(R.id.itemAnswerSecondLl));
		s.tap(cond, R.id.topRightBtn);
		assertEquals("请选择您要的答案", ShadowToast.getTextOfLatestToast());
		assertTrue(!cond.isFinishing());
		assertEquals(null, owner.get("wenda_qa"));

		// the unanswered one is taken off (a long press on it), then the rest is saved
		s.pause();
		// The long press goes on the question text of the second row, the one without an answer.
		cond.findViewById(R.id.answerSecondLl).findViewById(R.id.wendaQuestionTv).performLongClick();
		s.settle();
		assertTrue(Steps.dialogTexts().contains("是否删除此问题？"));
		s.tapInDialog(R.id.button_yes);
		assertEquals(View.GONE, cond.findViewById(R.id.answerSecondLl).getVisibility());
		s.tap(cond, R.id.topRightBtn);
		assertTrue(cond.isFinishing());
		// Only the answered question is saved.
		assertEquals(1, ((List<?>) owner.get("wenda_qa")).size());
	}
}
