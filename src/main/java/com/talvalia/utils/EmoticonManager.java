/*
 * Turns bracketed emoticon names such as [微笑] in text into inline image spans, using a fixed name
 * list whose index is added to the first emoticon drawable id to find each image. A lazily created
 * single instance holds the list, the context and the icon size. getEmo goes from a drawable id to
 * a bracketed name. convertMsg and convertChatMsg go the other way, scanning text with a
 * non-greedy bracket regex, and convertChatMsg also colors the whole message and any @name. Only
 * the first getInstance call builds these fields, so it needs a non-null context.
 */
package com.talvalia.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import com.welvivel.citylove.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换类
 * 
 */
public class EmoticonManager {

	private static EmoticonManager instance;
	private ArrayList<String> emoticons;
	private Context context;
	/**
	 * Reused by getEmo on every call, so each call overwrites the drawable and span left by the
	 * previous one.
	 */
	private Drawable drawable;
	private ImageSpan span;
	private int bounds;
	private final Pattern AT_PATTERN = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
	private EmoticonManager(Context context){
		if(context != null){
			this.context = context;
			// Used as both width and height of every emoticon drawable set up by this class.
			bounds = Utils.dip2px(context, 24); ;//表情默认大小
			// List order is the mapping: entry i is drawn with the drawable whose id is
			// sckj_basesmiley_007 plus i, so inserting or reordering names shifts every later
			// image; the list holds 90 names.
			emoticons  = new ArrayList<String>();
			emoticons.add("微笑");
			emoticons.add("撇嘴");
			emoticons.add("色");
			emoticons.add("发呆");//4
			emoticons.add("得意");
			emoticons.add("流泪");
			emoticons.add("害羞");
			emoticons.add("闭嘴");//8
			emoticons.add("睡");
			emoticons.add("大哭");
			emoticons.add("尴尬");
			emoticons.add("发怒");//12
			emoticons.add("调皮");
			emoticons.add("呲牙");
			emoticons.add("惊讶");
			emoticons.add("难过");//16
			emoticons.add("酷");
			emoticons.add("冷汗");
			emoticons.add("抓狂");
			emoticons.add("吐");//20
			emoticons.add("偷笑");
			emoticons.add("愉快");
			emoticons.add("白眼");
			emoticons.add("傲慢");//24
			emoticons.add("饥饿");
			emoticons.add("困");
			emoticons.add("惊恐");
			emoticons.add("流汗");//28
			emoticons.add("憨笑");
			emoticons.add("悠闲");
			emoticons.add("奋斗");
			emoticons.add("咒骂");//32
			emoticons.add("疑问");
			emoticons.add("嘘");
			emoticons.add("晕");
			emoticons.add("疯了");//36
			emoticons.add("衰");
			emoticons.add("骷髅");
			emoticons.add("敲打");
			emoticons.add("再见");//40
			emoticons.add("擦汗");
			emoticons.add("抠鼻");
			emoticons.add("鼓掌");
			emoticons.add("糗大了");//44
			emoticons.add("坏笑");
			emoticons.add("左哼哼");
			emoticons.add("右哼哼");
			emoticons.add("哈欠");//48
			emoticons.add("鄙视");
			emoticons.add("委屈");
			emoticons.add("快哭了");
			emoticons.add("阴险");//52
			emoticons.add("亲亲");
			emoticons.add("吓");
			emoticons.add("可怜");
			emoticons.add("菜刀");
			emoticons.add("西瓜");
			emoticons.add("啤酒");
			emoticons.add("篮球");
			emoticons.add("乒乓");
			emoticons.add("咖啡");
			emoticons.add("饭");
			emoticons.add("猪头");
			emoticons.add("玫瑰");
			emoticons.add("凋谢");
			emoticons.add("嘴唇");
			emoticons.add("爱心");
			emoticons.add("心碎");
			emoticons.add("蛋糕");
			emoticons.add("闪电");
			emoticons.add("炸弹");
			emoticons.add("刀");
			emoticons.add("足球");
			emoticons.add("瓢虫");
			emoticons.add("便便");
			emoticons.add("月亮");
			emoticons.add("太阳");
			emoticons.add("礼物");
			emoticons.add("拥抱");
			emoticons.add("强");
			emoticons.add("弱");
			emoticons.add("握手");
			emoticons.add("胜利");
			emoticons.add("抱拳");
			emoticons.add("勾引");
			emoticons.add("拳头");
			emoticons.add("差劲");
			emoticons.add("爱你");
			emoticons.add("NO");
			emoticons.add("OK");
		}
	}

	
	/**
	 * 实例化
	 * @param context
	 * @return
	 */
	public static EmoticonManager getInstance(Context context){
		// Only the first call's context is kept and later arguments are ignored; a null first
		// context leaves the list and the context null for good.
		if(instance == null)
			instance = new EmoticonManager(context);
		return instance;
	}

	/**
	 * 根据资源Id获取 CharSequence   类似：[微笑]
	 * @param resId
	 * @return CharSequence
	 */
	public CharSequence getEmo(int resId){
		CharSequence cs = "";
		// Accepts only ids from the first to the last emoticon drawable; resId equal to
		// sckj_basesmiley_007 gives index 0, the first name, and any other id returns the empty
		// string without a span.
		if(resId >= R.drawable.sckj_basesmiley_007 && resId <= R.drawable.sckj_basesmiley_096){
			// The bracketed name is the text under the image, the same form that convertMsg and
			// convertChatMsg turn back into images.
			cs = new SpannableStringBuilder("[" + emoticons.get(resId - R.drawable.sckj_basesmiley_007) + "]");
			
			drawable = context.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, bounds, bounds);
			span = new ImageSpan(drawable);
			((SpannableStringBuilder)cs).setSpan(span, 0, cs.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		}
		return cs;
	}
	/**
	 * 返回表情List
	 * @return ArrayList
	 */
	public ArrayList<String> getEmoticons() {
		return emoticons;
	}


	/**
	 * 发送消息页面，格式转换,使用在发送消息页面
	 * @param msg
	 * @return CharSequence
	 */
	public CharSequence convertMsg(String msg){
		// Null, empty or whitespace-only text, or a manager built with a null context, gives the
		// empty string rather than the input.
		if(null != msg && msg.trim().length() > 0 && context != null){
			CharSequence cs = msg;
			//正则表达式
			String pattern="\\[(.*?)\\]"; 
			// Compiled on each call; the lazy .*? makes "[a][b]" two matches rather than one
			// spanning both.
			Pattern p = Pattern.compile(pattern); 
			Resources res = context.getResources();
			Matcher m = p.matcher(msg);
			SpannableStringBuilder style = new SpannableStringBuilder(msg);
			
			while(m.find()){
				String str = m.group();
				try{
					// Strips the brackets from the match, leaving the name to look up.
					str = str.substring(str.indexOf("[")+1,str.lastIndexOf("]"));
					// indexOf gives -1 for an unknown name, putting id one below the first
					// drawable id so the check below skips it; [微笑] is index 0 and maps to the
					// first drawable.
					int id = this.emoticons.indexOf(str) + R.drawable.sckj_basesmiley_007;
					//不在表情列表中的[xxx]不转换
					if(id >= R.drawable.sckj_basesmiley_007){
						Drawable d = res.getDrawable(id);
						d.setBounds(0, 0, bounds, bounds);
						ImageSpan span = new ImageSpan(d);
						style.setSpan(span, m.start(), m.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}catch(Exception e){
					// Any failure ends the scan early, returning the text with the spans set so
					// far and the later brackets left as plain text.
					return style;
				}
			}
			cs = style;

			return cs;
		}else{
			return "";
		}
	}
	
	/**
	 * [emo]转为表情图片，并为@用户名着色
	 * @param msg
	 * @param isAt
	 * @param atColor
	 * @param defalutColor
	 * @return SpannableString
	 */
	public SpannableString convertChatMsg(String msg,boolean isAt,int atColor,int defalutColor){
		SpannableString sBuilder; 
		if (null != msg) {
			msg = Utils.ToDBC(msg);
			//正则表达式
			String pattern="\\[(.*?)\\]"; 
			Pattern p = Pattern.compile(pattern); 
			Resources res = context.getResources();
			Matcher m = p.matcher(msg);
			sBuilder = new SpannableString(msg);
			ForegroundColorSpan fgSpan = new ForegroundColorSpan(defalutColor);  
			// The whole message gets the default color first; @name colors and images are then
			// added over this span.
			sBuilder.setSpan(fgSpan, 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(isAt){
				// Each @name, including the @, gets its own atColor span over its exact match
				// range.
				Matcher  mAtMatcher =  AT_PATTERN.matcher(msg);
				while(mAtMatcher.find()){
					String atNameMatch = mAtMatcher.group();
					String atName = atNameMatch.substring(1,atNameMatch.length());
					ForegroundColorSpan fgAtSpan = new ForegroundColorSpan(atColor);
					sBuilder.setSpan(fgAtSpan, mAtMatcher.start(), mAtMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
				}
			}
			// Same lookup, skip rule and early return on failure as convertMsg.
			while(m.find()){
				String str = m.group();
				try{
					str = str.substring(str.indexOf("[")+1,str.lastIndexOf("]"));
					int id = this.emoticons.indexOf(str) + R.drawable.sckj_basesmiley_007;
					//不在表情列表中的[xxx]不转换
					if(id >= R.drawable.sckj_basesmiley_007){
						Drawable d = res.getDrawable(id);
						d.setBounds(0, 0, bounds, bounds);
						ImageSpan span = new ImageSpan(d);
						sBuilder.setSpan(span, m.start(), m.end(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}catch(Exception e){
					return sBuilder;
				}
			}

		}else{
			// A null message yields an empty SpannableString, never null.
			sBuilder = new SpannableString("");
		}
		return sBuilder;
	}

}
