/*
 * Shows a list of chat images full screen in a swipeable pager, starting at a chosen position,
 * with a "current / total" label above it. The launching Intent supplies the image strings, the
 * start index and whether the top bar is shown. `initializeData` hands these to a
 * `ChatBrowseAdapter` on the `ScrollViewPager`, and `onPageSelected` keeps the position label in
 * step as the user swipes. `initializeData` uses the views found in `initializeViews`, so it must
 * run after it.
 */
package com.welvivel.citylove.msg;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.msg.adapter.ChatBrowseAdapter;
import com.welvivel.citylove.userinfo.photos.ScrollViewPager;

import java.util.ArrayList;

public class ChatPicBrowseActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {
    
    /**
     * Intent extra keys: callers put a String ArrayList under the list key, an int index under the
     * position key and a boolean under the top-bar key.
     */
    public static final String INTENT_BROWSE_LST_KEY = "INTENT_BROWSE_LST_KEY";
    public static final String INTENT_BROWSE_POS_KEY = "INTENT_BROWSE_POS_KEY";
    public static final String INTENT_SHOW_TOP_KEY = "INTENT_SHOW_TOP_KEY";
    
    private ScrollViewPager mSvpPager;
    private TextView posBrowseTv;
    private TextView countBrowseTv;
    /**
     * Starts true, is overwritten from the Intent, and is also passed to the adapter so the pages
     * know whether the top bar is shown.
     */
    private boolean isShowTop = true;

    @Override
    protected void setContentView() {
        setContentView(R.layout.citylove_chat_pic_browse_layout);
    }

    @Override
    protected void initializeViews() {
        mSvpPager = (ScrollViewPager)findViewById(R.id.imagebrowser_svp_pager);
        mSvpPager.setOnPageChangeListener(this);
        posBrowseTv = (TextView)findViewById(R.id.posBrowseTv);
        countBrowseTv = (TextView)findViewById(R.id.countBrowseTv);
    }

    @Override
    protected void initializeData() {
        // Defaults to the first page and is not checked against the list size.
        int pos = this.getIntent().getIntExtra(INTENT_BROWSE_POS_KEY, 0);
        ArrayList<String> entities = this.getIntent().getStringArrayListExtra(INTENT_BROWSE_LST_KEY);
        
        isShowTop = this.getIntent().getBooleanExtra(INTENT_SHOW_TOP_KEY, true);
        
        if(!isShowTop){
            findViewById(R.id.topLayout).setVisibility(View.GONE);
        }
        
        if(posBrowseTv != null){
            // The label is one-based, so start index 0 shows "1".
            posBrowseTv.setText((pos + 1) + ""); 
        }
        
        // When the list extra is missing, the total label is left as laid out.
        if(entities != null && countBrowseTv != null){
            countBrowseTv.setText(entities.size() + "");
        }
        
        ChatBrowseAdapter adapter = new ChatBrowseAdapter(this, entities, isShowTop);
        mSvpPager.setAdapter(adapter);
        // Passing false jumps straight to the start page instead of animating through the pages
        // before it.
        mSvpPager.setCurrentItem(pos, false);
    }

    @Override
    public void onPageScrollStateChanged(int pos) {
        
    }

    @Override
    public void onPageScrolled(int num1, float num2, int num3) {
        
    }

    @Override
    public void onPageSelected(int pos) {
        // Same one-based label as in `initializeData`; landing on index 2 shows "3".
        posBrowseTv.setText((pos + 1) + ""); 
    }
}
