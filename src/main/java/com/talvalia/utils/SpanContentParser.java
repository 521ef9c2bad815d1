/*
 * Turns comment text into a SpannableString for display. parse first normalizes the text with
 * Utils.ToDBC, then optionally colors @mentions and replaces bracketed face codes with emoticon
 * images of a fixed size. The nested click-span classes route a click on span text to the listener
 * given to setListener, and set the static isClickAction flag to true.
 */
package com.talvalia.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.welvivel.citylove.CityLoveApplication;
import com.welvivel.citylove.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpanContentParser {
    
    public static boolean isClickAction = false;
    private final Pattern AT_PATTERN = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
    private final Pattern URL_PATTERN = Pattern
            .compile("(http[s]{0,1}|ftp)://[a-zA-Z0-9\\.\\-]+\\.([a-zA-Z]{2,4})(:\\d+)?(/[a-zA-Z0-9\\.\\-~!@#$%^&*+?:_/=<>]*)?");
    /**
     * A face code is one or more CJK, word or hyphen characters inside square brackets, e.g.
     * "[smile]".
     */
    private final Pattern FACE_PATTERN = Pattern.compile("\\[[\\u4e00-\\u9fa5\\w\\-]+\\]");
    // 协议文的解析
    private final Pattern AGREEMENT_PATTERN = Pattern.compile("《.*?》");

    private String recId = null;
    private VideoCommentContentListener listener = null;
    /**
     * Edge length in pixels of each emoticon image, converted once per instance from 24dip.
     */
    private int bounds = Utils.dip2px(CityLoveApplication.mContext, 24.0f);
    
    public void setListener(VideoCommentContentListener listener){
        this.listener = listener;
    }

    /**
     * 为表情和@人添加不同颜色
     * 
     * @param content
     *            文本内容
     * @param isPareserAt 是否解析@
     * @param contentColor @的颜色
     * @return 处理后的文本，内容为空时返回null
     */
    public SpannableString parse(String content, boolean isPareserAt, int contentColor) {
        // Null, empty or whitespace-only content yields null rather than an empty spannable.
        if (content == null || content.trim().length() <= 0)
            return null;
        content = Utils.ToDBC(content);
        SpannableString mSpannableString = new SpannableString(content);
        // 为@添加颜色
        if (isPareserAt) {
            Matcher mAtMatcher = AT_PATTERN.matcher(content);
            while (mAtMatcher.find()) {
                String atNameMatch = mAtMatcher.group();
                // 去掉@号
                String atUserName = atNameMatch.substring(1, atNameMatch.length());
                ForegroundColorSpan fgSpan1 = new ForegroundColorSpan(contentColor);
                // The colored range includes the @ itself; EXCLUSIVE_EXCLUSIVE keeps text later
                // inserted at either edge uncolored.
                mSpannableString.setSpan(fgSpan1, mAtMatcher.start(), mAtMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // 为表情添加图片
        Matcher localMatcher = FACE_PATTERN.matcher(content);
        Resources resources = CityLoveApplication.mContext.getResources();
        
        // Matching runs on the converted string, so match offsets line up with the spannable built
        // from that same string.
        while (localMatcher.find()) {
            String faceMatch = localMatcher.group();
            try {
                // 获取括号之间的字符串
                faceMatch = faceMatch.substring(faceMatch.indexOf("[") + 1, faceMatch.lastIndexOf("]"));
                // 获取对应图片的索引值
                int index = EmoticonManager.getInstance(CityLoveApplication.mContext).getEmoticons().indexOf(faceMatch);
                // The drawable id is the list position offset from the first emoticon's id, so list
                // order decides which image is shown.
                int id = index + R.drawable.sckj_basesmiley_007;
                // 未知表情不替换
                if (index >= 0) {
                    Drawable drawable = resources.getDrawable(id);
                    // Square bounds of the computed pixel size give the image its drawn size
                    // within the line.
                    drawable.setBounds(0, 0, bounds, bounds);
                    ImageSpan imageSpan = new ImageSpan(drawable);
                    mSpannableString.setSpan(imageSpan, localMatcher.start(), localMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                // Any failure ends processing early: faces found earlier keep their images, later
                // ones stay as plain bracket text.
                return mSpannableString;
            }
        }
        return mSpannableString;
    }


    // 处理点击的超链接
    public abstract class ContentClickSpan extends ClickableSpan {

        String mContent;

        public ContentClickSpan(String content) {
            mContent = content;
        }

        /**
         * Draws the span text in the paint's link color without an underline.
         */
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }

        public void onClick(View paramView) {
            // The flag is static, so it is shared by every parser instance, and it is set before
            // the subclass handles the click.
            isClickAction = true;
            onClick(paramView, mContent);
        }

        abstract void onClick(View paramView, String url);
    }

    public class WeiboAtClickSpan extends ContentClickSpan {
        public WeiboAtClickSpan(String content) {
            super(content);
        }

        /**
         * Passes the content given at construction to the listener; the click does nothing when no
         * listener is set.
         */
        void onClick(View widget, String content) {
            if (listener != null) {
                listener.onClicAT(content);
            }
        }
    }
    
    public interface VideoCommentContentListener{
        public void onClicAT(String name);
    }

}
