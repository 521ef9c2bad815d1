/*
 * Renders one chat-room message as styled, clickable text inside a TextView. initData stores the
 * message and the listener, then picks a builder by parser type. Each builder first assembles
 * plain text from the sender's and receiver's badge values and nicknames. It then walks that text
 * with a running offset, laying image spans over badge digits and placeholder tokens and a
 * clickable span over each nickname. The offsets only line up because the text helpers and the
 * span helpers test the same fields in the same order, so both must change together.
 */
package com.welvivel.citylove.chatroom.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talvalia.utils.EmoticonManager;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.R;
import com.welvivel.citylove.chatroom.ChatRoomManager;
import com.welvivel.citylove.chatroom.entity.ChatRoomMsgDetailEntity;
import com.welvivel.citylove.chatroom.entity.ChatRoomMsgEntity;
import com.welvivel.citylove.chatroom.listener.ChatRoomOperateListener;

/**
 * Every constructor repeats the same setup: the view is made focusable and clickable and is given
 * LinkMovementMethod, so taps on nickname spans reach MyURLSpan.onClick.
 */
public class MsgTextView extends TextView {

	/**
	 * Message being rendered. It is set by initData and read by every builder and span helper, all
	 * of which assume it is non-null.
	 */
	private ChatRoomMsgEntity msgEntity;
	/**
	 * Listener for nickname taps. MyURLSpan reads it at click time, so when it is null, taps do
	 * nothing.
	 */
	private ChatRoomOperateListener operaListener;
	private Context context;
	public MsgTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setFocusable(true);
		setClickable(true); 
		setFocusableInTouchMode(true); 
		// LinkMovementMethod routes touches on the text to ClickableSpan.onClick; without it,
		// nickname taps would not fire.
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	public MsgTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setFocusable(true);
		setClickable(true); 
		setFocusableInTouchMode(true); 
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	public MsgTextView(Context context) {
		super(context);
		this.context = context;
		setFocusable(true);
		setClickable(true); 
		setFocusableInTouchMode(true); 
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Entry point for each message: it stores the message and listener, then dispatches on parser
	 * type. Type 0 is rendered as a gift when data carries a gift name and as chat otherwise.
	 * Types 1 through 9 each map to one builder, and any other type leaves the view's current text
	 * unchanged.
	 */
	public void initData(ChatRoomMsgEntity msgEntity, ChatRoomOperateListener listener){
		this.msgEntity = msgEntity;
		operaListener = listener;
		if (msgEntity.getParserType() == 0) {
			if (msgEntity.getData().getName() != null) {
				createGiftMsg();
			}else{
				createChatMsg();
			}
		}else if (msgEntity.getParserType() == 1) {
			createGiftMsg();
		}else if (msgEntity.getParserType() == 2) {
			createEnterRoomMsg();
		}else if (msgEntity.getParserType() == 3) {
			createKickoutMsg();
		}else if (msgEntity.getParserType() == 4) {
			createKissMsg();
		}else if (msgEntity.getParserType() == 5) {
			createLashMsg();
		}else if (msgEntity.getParserType() == 9) {
			noticeMsg();
		}else if (msgEntity.getParserType() == 6) {
			createCharmMsg();
		}else if (msgEntity.getParserType() == 7) {
			createUpgradeMsg();
		}else if (msgEntity.getParserType() == 8) {
			createSendFlowerMsg();
		}
	}
	
	private void noticeMsg() {
		StringBuffer sb = new StringBuffer();
		sb.append("公告：");
		// The notice label is prefixed, and the whole string, label included, is tinted with the
		// message font color; this text has no clickable spans.
		sb.append(msgEntity.getData().getMsg());
		SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
		style.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.chat_room_msg_font_color)), 0, sb.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(style);
	}

	/**
	 * Builds 'sender 对 receiver 说:' and appends the converted message body. Example: a sender 'A'
	 * with only vip '1' and a receiver 'B' with no badges give '1 A 对 B 说:'. parserUserIcon
	 * returns 2, the start of 'A'; adding 3 for ' 对 ' and 1 for 'A' gives 6, where 'B' begins.
	 */
	private void createChatMsg(){
		if (msgEntity != null) {
			int currStart = 0;
			StringBuffer sb = new StringBuffer();
			if (msgEntity.getNickname() != null) {
				//拼接发送用户信息.
				pingSendUserEntityInfo(sb);
			}
			if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
				sb.append(" 对 ");
				//拼接接收用户信息
				pingRecvUserEntityInfo(sb);
			}
			sb.append(" 说:");
			
			SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
			//解析发送用户图标
			currStart = parserUserIcon(style, currStart);
			
				// 3 is the length of ' 对 '. The nickname length is counted only when the nickname
				// is present, matching the null check used when the text was built.
				currStart+=3+(msgEntity.getNickname() != null ? msgEntity.getNickname().length() : 0);

				if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
					//解析接收用户图标
					parserRecvUserIcon(style, currStart);
					
				}
				// The message is passed through Utils.ToDBC and written back into the entity, so
				// later reads of the entity see the converted text.
				msgEntity.getData().setMsg(Utils.ToDBC(msgEntity.getData().getMsg()));
				
				// Appending after the spans are set keeps their offsets intact, because everything
				// added lies past the prefix.
				style.append(EmoticonManager.getInstance(context).convertChatMsg(msgEntity.getData().getMsg(), true, getResources().getColor(R.color.blue), getResources().getColor(R.color.chat_room_msg_font_color)));
				setText(style);
			}
	}
	/**	
	 * 创建礼物消息.
	 */
	private void createGiftMsg(){
		int currStart = 0;
		StringBuffer sb = new StringBuffer();
		//拼接发送用户信息.
		pingSendUserEntityInfo(sb);
		if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
			sb.append(" 送 ");
			//拼接接收用户信息
			pingRecvUserEntityInfo(sb);
		}
		sb.append(" ");
		SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
		

			currStart = parserUserIcon(style, currStart);
			// 3 covers ' 送 '.
			currStart+=3+String.valueOf(msgEntity.getNickname()).length();
			if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
				parserRecvUserIcon(style, currStart);
			}

			style.append(EmoticonManager.getInstance(context).convertChatMsg("一个"+msgEntity.getData().getName(), true,
					     getResources().getColor(R.color.chat_room_name_font_color), getResources().getColor(R.color.chat_room_msg_font_color)));
			setText(style);
	}
	//创建赠送鲜花礼物消息.
	private void createSendFlowerMsg(){
		int currStart = 0;
		StringBuffer sb = new StringBuffer();
		//拼接发送用户信息.
		pingSendUserEntityInfo(sb);
		if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
			sb.append(" 送 ");
			//拼接接收用户信息
			pingRecvUserEntityInfo(sb);
		}
		sb.append(" 一朵 2130837866");
		SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());

			currStart = parserUserIcon(style, currStart);
			currStart+=3+String.valueOf(msgEntity.getNickname()).length();
			if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
				parserRecvUserIcon(style, currStart);
			}
			//加载显示送鲜花的图标
			Drawable drawable = context.getResources().getDrawable(R.drawable.chat_room_send_flower_icon);
			// ImageSpan draws with the drawable's bounds, so they are set to its intrinsic size;
			// unset bounds would draw nothing.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			// The span covers exactly the token's characters, counted back from the end of the
			// text.
			style.setSpan(new ImageSpan(drawable), sb.toString().length()-"2130837866".length(), sb.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			setText(style);
	}

	/**
	 * Announces a new wealth grade. Grade is zeroed on the entity before the sender part is built,
	 * so pingSendUserEntityInfo and parserUserIcon skip the grade badge, and it is restored
	 * afterwards. A missing, empty or zero grade only logs; a non-numeric grade makes parseInt
	 * throw NumberFormatException.
	 */
	private void createUpgradeMsg(){
		int grade = 0;
		if (msgEntity.getGrade() != null && msgEntity.getGrade().length()>0) {
			grade = Integer.parseInt(msgEntity.getGrade());
		}
		if (grade > 0) {
			msgEntity.setGrade("0");
			StringBuffer sb = new StringBuffer();
			sb.append("【快讯】恭喜 ");
			//拼接发送用户信息.
			pingSendUserEntityInfo(sb);
			sb.append("财富升至");
			if (grade > 0) {
				sb.append(" "+grade);
			}
			SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
			// 7 is the length of '【快讯】恭喜 ', where the sender's badges start.
			int currStart = 7;
			//解析用户等级图标
			currStart = parserUserIcon(style, currStart);
			
			currStart+=3+String.valueOf(msgEntity.getNickname()).length();
			// The grade is restored from the parsed int, so a grade such as '05' becomes '5' and
			// the span width below matches the appended digits.
			msgEntity.setGrade(grade+"");
			
			//加载显示财富等级图标
			Drawable drawable = context.getResources().getDrawable(Utils.getConsumeLevelResourceId(grade));
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			// Example: grade 12 appends ' 12', and the span covers the last two characters. The
			// digits become the wealth-level icon while the space before them stays.
			style.setSpan(new ImageSpan(drawable), sb.toString().length()-String.valueOf(msgEntity.getGrade()).length(), sb.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			setText(style);
			
		}else{
			Trace.d("createUpgradeMsg is error");
		}
	}
	
	/**
	 * Mirror of createUpgradeMsg for charm: charm is zeroed while the sender prefix is built so it
	 * carries no charm badge, and the final digits become the charm-level icon.
	 */
	private void createCharmMsg(){
		int charm = 0;
		if (msgEntity.getCharm() != null && msgEntity.getCharm().length()>0) {
			charm = Integer.parseInt(msgEntity.getCharm());
		}
		if (charm > 0) {
			msgEntity.setCharm("0");
			StringBuffer sb = new StringBuffer();
			sb.append("【快讯】恭喜 ");
			//拼接发送用户信息.
			pingSendUserEntityInfo(sb);
			sb.append("魅力升至");
			if (charm > 0) {
				sb.append(" "+charm);
			}
			SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
			int currStart = 7;
			currStart = parserUserIcon(style, currStart);
			
			currStart+=3+String.valueOf(msgEntity.getNickname()).length();
			// As with grade, the stored value becomes the plain int text, so its length equals the
			// digits appended above.
			msgEntity.setCharm(charm+"");
			
			//加载显示魅力等级图标
			Drawable drawable = context.getResources().getDrawable(Utils.getCharmLevelResourceId(charm));
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			style.setSpan(new ImageSpan(drawable), sb.toString().length()-String.valueOf(msgEntity.getCharm()).length(), sb.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			setText(style);
			
		}else{
			Trace.d("createCharmMsg is error");
		}
	}
	/**
	 * 创建进入房间消息
	 */
	private void createEnterRoomMsg(){
		int currStart = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("欢迎");
		if (ChatRoomManager.getInstance().getCurrRoomGid() == msgEntity.getUid()) {
			sb.append("房主");
			currStart = 4;
		}else{
			currStart = 2;
		}
		pingSendUserEntityInfo(sb);
		sb.append("进入房间");
		SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
		//解析用户图标
		currStart = parserUserIcon(style, currStart);

		if (msgEntity.getNickname() != null) {
			currStart+=3+msgEntity.getNickname().length();
		}
		// 设置文字
		setText(style);
	}
	/**
	 * 创建踢出房间消息.
	 */
	private void createKickoutMsg(){
		StringBuffer sb = new StringBuffer();
		//拼接接收用户和发送用户信息.
		if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
			pingRecvUserEntityInfo(sb);
			sb.append(" 被 ");
			pingSendUserEntityInfo(sb);
		}
		sb.append(" 踢出房间 2130838271");
		SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
		int currStart = 0;
		if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
			currStart = parserRecvUserIcon(style, currStart);
			currStart+=3+msgEntity.getData().getRecv_nickname().length();
			parserUserIcon(style, currStart);
		}
		//加载显示踢出房间的图标
		Drawable drawable = context.getResources().getDrawable(R.drawable.kickout_icon);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		style.setSpan(new ImageSpan(drawable), sb.toString().length()-"2130838271".length(), sb.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(style);
	}
	/**
	 * 创建KISS消息.
	 */
	private void createKissMsg(){
		int currStart = 0;
		StringBuffer sb = new StringBuffer();
		if (msgEntity.getNickname() != null) {
			//拼接发送用户信息.
			pingSendUserEntityInfo(sb);
		}
		if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
			sb.append(" 对 ");
			//拼接接收用户信息
			pingRecvUserEntityInfo(sb);
		}
		sb.append(" 充满爱意，献上深情一吻 2130837891");
		SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
		
		
		currStart = parserUserIcon(style, currStart);
		currStart+=3+(msgEntity.getNickname() != null ? msgEntity.getNickname().length() : 0);
		if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
			parserRecvUserIcon(style, currStart);
		}
		
		//加载显示KISS的图标
		Drawable drawable = context.getResources().getDrawable(R.drawable.chatroom_kiss_icon);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		style.setSpan(new ImageSpan(drawable), sb.toString().length()-"2130837891".length(), sb.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(style);
	}
	/**
	 * 创建LASH消息.
	 */
	private void createLashMsg(){
		int currStart = 0;
		StringBuffer sb = new StringBuffer();
		if (msgEntity.getNickname() != null) {
			//拼接发送用户信息.
			pingSendUserEntityInfo(sb);
		}
		if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
			sb.append(" 咬牙切齿的向 ");
			//拼接接收用户信息
			pingRecvUserEntityInfo(sb);
		}
		sb.append(" 的屁股抽了一鞭 2130837895");
		SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
		
		currStart = parserUserIcon(style, currStart);
		// 8 is the length of ' 咬牙切齿的向 ', the separator written between the two names, which is why
		// this step is 8 rather than 3.
		currStart+=8+(msgEntity.getNickname() != null ? msgEntity.getNickname().length() : 0);
		if (msgEntity.getData() != null && msgEntity.getData().getRecv_nickname() != null) {
			parserRecvUserIcon(style, currStart);
		}
		
		//加载显示lash的图标
		Drawable drawable = context.getResources().getDrawable(R.drawable.chatroom_lash_icon);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		style.setSpan(new ImageSpan(drawable), sb.toString().length()-"2130837895".length(), sb.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(style);
	}
	/**
	 * 拼接发送用户信息.
	 */
	private void pingSendUserEntityInfo(StringBuffer sb){
		int vip = 0;
		if (msgEntity.getVip() != null && msgEntity.getVip().length() > 0) {
			vip = Integer.parseInt(msgEntity.getVip());
		}
		
		int charm = 0;
		if (msgEntity.getCharm() != null && msgEntity.getCharm().length() > 0) {
			charm = Integer.parseInt(msgEntity.getCharm());
		}
		
		int grade = 0;
		if (msgEntity.getGrade() != null && msgEntity.getGrade().length() > 0) {
			grade = Integer.parseInt(msgEntity.getGrade());
		}
		
		if (vip > 0) {
			sb.append(msgEntity.getVip()+" ");
		}
		if (charm > 0) {
			sb.append(msgEntity.getCharm()+" ");
		}
		if (grade > 0) {
			sb.append(msgEntity.getGrade()+" ");
		}
		sb.append(msgEntity.getNickname());
	}
	/**
	 * Receiver counterpart that reads the recv_ fields of data. Values that are null, empty or the
	 * text 'null' count as zero and are left out. Data must be non-null.
	 */
	private void pingRecvUserEntityInfo(StringBuffer sb){
		ChatRoomMsgDetailEntity recvUserInfo = msgEntity.getData();
		
		int vip = 0;
		if (recvUserInfo.getRecv_vip() != null && recvUserInfo.getRecv_vip().length() > 0  && !"null".equals(recvUserInfo.getRecv_vip())) {
			vip = Integer.parseInt(recvUserInfo.getRecv_vip());
		}
		int charm = 0;
		if (recvUserInfo.getRecv_charm() != null && recvUserInfo.getRecv_charm().length() > 0 && !"null".equals(recvUserInfo.getRecv_charm())) {
			charm = Integer.parseInt(recvUserInfo.getRecv_charm());
		}
		int grade = 0;
		if (recvUserInfo.getRecv_grade() != null && recvUserInfo.getRecv_grade().length() > 0 && !"null".equals(recvUserInfo.getRecv_grade())) {
			grade = Integer.parseInt(recvUserInfo.getRecv_grade());
		}
		if (vip > 0) {
			sb.append(recvUserInfo.getRecv_vip()+" ");
		}
		if (charm > 0) {
			sb.append(recvUserInfo.getRecv_charm()+" ");
		}
		if (grade > 0) {
			sb.append(recvUserInfo.getRecv_grade()+" ");
		}
		sb.append(recvUserInfo.getRecv_nickname());
	}
	/**
	 * 解析发送消息图标.
	 */
	private int parserUserIcon(SpannableStringBuilder style, int currStart){
		Drawable drawable;
		if (msgEntity.getNickname() != null) {
			//解析用户vip图标
			int vip = 0;
			if (msgEntity.getVip() != null && msgEntity.getVip().length() > 0) {
				vip = Integer.parseInt(msgEntity.getVip());
			}
			//解析用户charm图标
			int charm = 0;
			if (msgEntity.getCharm() != null && msgEntity.getCharm().length() > 0) {
				charm = Integer.parseInt(msgEntity.getCharm());
			}

			//解析用户grade图标
			int grade = 0;
			if (msgEntity.getGrade() != null && msgEntity.getGrade().length() > 0) {
				grade = Integer.parseInt(msgEntity.getGrade());
			}
			
			if (vip > 0) {
				//加载显示vip图标
				drawable = context.getResources().getDrawable(R.drawable.vipflag);
				// Badges keep their intrinsic width but get a fixed height of 35, so badges of
				// other heights are stretched to match.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), 35);
				style.setSpan(new ImageSpan(drawable), currStart, currStart+(msgEntity.getVip().toString().length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				currStart+=1+msgEntity.getVip().toString().length();
			}
			if (charm > 0) {
				//加载显示魅力图标
				drawable = context.getResources().getDrawable(Utils.getCharmLevelResourceId(charm));
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), 35);
				style.setSpan(new ImageSpan(drawable), currStart, currStart+(msgEntity.getCharm().toString().length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				currStart+=1+msgEntity.getCharm().toString().length();
			}
			if (grade > 0) {
				//加载显示用户等级图标
				drawable = context.getResources().getDrawable(Utils.getConsumeLevelResourceId(grade));
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), 35);
				style.setSpan(new ImageSpan(drawable), currStart, currStart+(msgEntity.getGrade().toString().length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				currStart+=1+msgEntity.getGrade().toString().length();
			}
			
			//加入点击响应.
			ChatRoomMsgDetailEntity userInfo = new ChatRoomMsgDetailEntity();
			userInfo.setRecv(msgEntity.getUid());
			userInfo.setRecv_nickname(msgEntity.getNickname());
			userInfo.setRecv_vip(msgEntity.getVip());
			userInfo.setRecv_charm(msgEntity.getCharm());
			userInfo.setRecv_grade(msgEntity.getGrade());
			style.setSpan(new MyURLSpan(userInfo), currStart, currStart+msgEntity.getNickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return currStart;
	}
	
	/**
	 * Receiver counterpart of parserUserIcon, using the same recv_ filters as
	 * pingRecvUserEntityInfo. It returns the receiver nickname's start and passes the data entity
	 * itself to the click span.
	 */
	private int parserRecvUserIcon(SpannableStringBuilder style, int currStart){
		ChatRoomMsgDetailEntity recvUserInfo = msgEntity.getData();
		if (recvUserInfo.getRecv_nickname() != null) {
			//解析用户vip图标.
			int vip = 0;
			if (recvUserInfo.getRecv_vip() != null && recvUserInfo.getRecv_vip().length() > 0 && !"null".equals(recvUserInfo.getRecv_vip())) {
				vip = Integer.parseInt(recvUserInfo.getRecv_vip());
			}
			//解析用户魅力图标
			int charm = 0;
			if (recvUserInfo.getRecv_charm() != null && recvUserInfo.getRecv_charm().length() > 0 && !"null".equals(recvUserInfo.getRecv_charm())) {
				charm = Integer.parseInt(recvUserInfo.getRecv_charm());
			}
			//解析用户等级图标
			int grade = 0;
			if (recvUserInfo.getRecv_grade() != null && recvUserInfo.getRecv_grade().length() > 0 && !"null".equals(recvUserInfo.getRecv_grade())) {
				grade = Integer.parseInt(recvUserInfo.getRecv_grade());
			}
			
			Drawable drawable;
			if (vip > 0) {
				//加载显示vip图标
				drawable = context.getResources().getDrawable(R.drawable.vipflag);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), 35);
				style.setSpan(new ImageSpan(drawable), currStart, currStart+(recvUserInfo.getRecv_vip().length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				currStart+=1+recvUserInfo.getRecv_vip().length();
			}
			if (charm > 0) {
				//加载显示魅力图标
				drawable = context.getResources().getDrawable(Utils.getCharmLevelResourceId(charm));
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), 35);
				style.setSpan(new ImageSpan(drawable), currStart, currStart+(recvUserInfo.getRecv_charm().length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				currStart+=1+recvUserInfo.getRecv_charm().length();
			}
			if (grade > 0) {
				//加载显示用户等级图标
				drawable = context.getResources().getDrawable(Utils.getConsumeLevelResourceId(grade));
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), 35);
				style.setSpan(new ImageSpan(drawable), currStart, currStart+(recvUserInfo.getRecv_grade().length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				currStart+=1+recvUserInfo.getRecv_grade().length();
			}
			//加入点击响应.
			style.setSpan(new MyURLSpan(recvUserInfo), currStart, currStart+recvUserInfo.getRecv_nickname().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
		}
		return currStart;
	}
	
	/**
	 * Inner class, so when tapped it reads the outer view's context and its current listener
	 * rather than the ones present when it was created.
	 */
	public class MyURLSpan extends ClickableSpan {

	    private ChatRoomMsgDetailEntity userInfo;
		public MyURLSpan(ChatRoomMsgDetailEntity userInfo) {
			this.userInfo = userInfo;
	    }
		@Override
		public void updateDrawState(TextPaint ds) {
	        // Nicknames are drawn in the name color with no underline, replacing ClickableSpan's
	        // default link look.
	        ds.setColor(context.getResources().getColor(R.color.chat_room_name_font_color));
	        ds.setUnderlineText(false);
	    }
		@Override
		public void onClick(View widget) {
			if (operaListener != null) {
				// The second argument is always null from this call site.
				operaListener.onShowOperaUser(userInfo, null);
			}			
		}
	}
}
