/*
 * Lists the cached video drafts kept by PublishVideoManager and lets the user play, publish or
 * delete each one. Every onResume reloads the list from the manager into the entities field, which
 * the adapter, the long-press dialog and the row button handlers all read and edit. Each row shows
 * a thumbnail and a formatted time, and its play and publish buttons open another activity only
 * when the video file still exists; otherwise the draft is removed from the manager and the list
 * and the rows are refreshed. A long press opens a two-item menu whose first item deletes that
 * draft.
 */
package com.welvivel.citylove.video;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvalia.utils.FileUtil;
import com.talvalia.utils.ImageUtil;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.camera.ui.record.PublishVideoActivity;
import com.welvivel.citylove.camera.ui.record.entity.VideoPublishCacheEntity;
import com.welvivel.citylove.camera.ui.record.helper.PublishVideoManager;
import com.welvivel.citylove.commonadapter.BaseAdapterHelper;
import com.welvivel.citylove.commonadapter.EnhancedQuickAdapter;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.userinfo.view.ListDialog;
import com.welvivel.citylove.userinfo.view.listener.OnListDialogItemClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CacheVideoActivity extends BaseFragmentActivity implements
        TitleNavView.TitleListener, AdapterView.OnItemLongClickListener
{

    private ListView mCacheVideoLst;

    private EnhancedQuickAdapter<VideoPublishCacheEntity> mAdapter;

    private ListDialog listDialog;

    private TextView msgInfoTv;

    /**
     * Shared list of drafts; every deletion removes an entry both here and in PublishVideoManager,
     * and setViewData shows whatever this list holds.
     */
    private ArrayList<VideoPublishCacheEntity> entities = null;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.video_cache_layout);
    }

    @Override
    protected void initializeViews()
    {
        new TitleNavView(findViewById(R.id.topLayout), "草稿箱", this, true, false);
        mCacheVideoLst = (ListView) findViewById(R.id.mCacheVideoLst);
        msgInfoTv = (TextView) findViewById(R.id.msgInfoTv);
    }

    @Override
    protected void initializeData()
    {
    }

    /**
     * Reloads on every resume, so drafts changed on other screens show up on return; with no
     * drafts both the message text and the list are hidden.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        entities = PublishVideoManager.getInstance().getPublishEntityLst();
        if (entities != null && entities.size() > 0)
        {
            setViewData();
        }
        else
        {
            msgInfoTv.setVisibility(View.GONE);
            mCacheVideoLst.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBack()
    {
        finish();
    }

    @Override
    public void onTopRightEvent()
    {
    }

    /**
     * Labels for the long-press menu; only index 0 is acted on, and choosing any other index does
     * nothing here.
     */
    private static final String[] cache_video_menu = { "删除", "取消" };

    /**
     * position indexes entities directly, which relies on the adapter rows being in the same order
     * as this list. Returning false reports the long click as not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id)
    {

        setRequetDialog(entities.get(position));

        return false;
    }

    /**
     * Does nothing while the dialog is already showing, so a second long press cannot change the
     * target draft under an open menu. The dialog is built once and reused, and each call binds it
     * to the draft that was pressed.
     */
    private void setRequetDialog(final VideoPublishCacheEntity entity)
    {
        if (listDialog == null || !listDialog.isShowing())
        {
            OnListDialogItemClickListener listener = null;
            if (listDialog == null)
            {
                listDialog = new ListDialog(this, listener);
                listDialog.setIsItemHorizontalCentre(true);
            }
            menuListener(listener, listDialog, entity);
        }
    }

    /**
     * Builds a new item listener that captures this entity, so choice 0 deletes the draft that was
     * long-pressed, then sets the menu items and shows the dialog.
     */
    private void menuListener(OnListDialogItemClickListener listener,
            final ListDialog listDialog, final VideoPublishCacheEntity entity)
    {
        listener = new OnListDialogItemClickListener() {

            @Override
            public void onItemClicked(int position)
            {
                switch (position)
                {
                case 0:
                    PublishVideoManager.getInstance().delPublishEntity(entity);
                    entities.remove(entity);
                    CacheVideoActivity.this.setViewData();
                    break;
                }
            }
        };
        listDialog.setItems(cache_video_menu);
        listDialog.setOnListDialogItemClickListener(listener);
        listDialog.show();
    }

    /**
     * The first call creates the adapter over entities and attaches the long-press listener; later
     * calls pass the current entities to replaceAll instead of building a new adapter.
     */
    private void setViewData()
    {
        if (mAdapter == null)
        {
            mAdapter = new EnhancedQuickAdapter<VideoPublishCacheEntity>(this,
                    R.layout.video_cache_item, entities) {
                @Override
                protected void convert(final BaseAdapterHelper helper,
                        final VideoPublishCacheEntity item, boolean itemChanged)
                {
                    helper.setImageDrawable(
                            R.id.thumb_img,
                            ImageUtil.createDrawable(item.getCacheThumbPath()));
                    // getVideoTime must hold decimal milliseconds since the epoch, because
                    // Long.parseLong throws NumberFormatException on anything else, null included.
                    // The time is shown in the device's default time zone as year-month-day
                    // hour:minute.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(Long.parseLong(item.getVideoTime()));
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm");
                    helper.setText(R.id.time_tv, sdf.format(calendar.getTime()));
                    Trace.d("time:" + item.getVideoTime());
                    helper.setOnClickListener(R.id.playRecrodBtn,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v)
                                {
                                    // A missing file means the draft cannot be played, so the
                                    // draft is deleted from the manager and the list and the rows
                                    // are refreshed instead of opening the player.
                                    if (FileUtil.isFileExist(item
                                            .getCacheVideoPath()))
                                    {
                                        Intent intent = new Intent(
                                                CacheVideoActivity.this,
                                                VideoPlayerBrowserActivity.class);
                                        intent.putExtra("path",
                                                item.getCacheVideoPath());
                                        startActivity(intent);
                                    }
                                    else
                                    {
                                        PublishVideoManager.getInstance()
                                                .delPublishEntity(item);
                                        entities.remove(item);
                                        CacheVideoActivity.this.setViewData();
                                    }
                                }
                            });
                    helper.setOnClickListener(R.id.publish_video_btn,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v)
                                {
                                    // When the file exists, the path, the draft's cache position
                                    // and the entity itself go to PublishVideoActivity under fixed
                                    // string keys; a missing file is handled the same way as on
                                    // the play button.
                                    if (FileUtil.isFileExist(item
                                            .getCacheVideoPath()))
                                    {
                                        Intent intent = new Intent(
                                                CacheVideoActivity.this,
                                                PublishVideoActivity.class);
                                        intent.putExtra(
                                                "INTENT_VIDEO_PATH_KEY",
                                                item.getCacheVideoPath());
                                        intent.putExtra(
                                                "INTENT_POS_KEY",
                                                item.getVideoCachePos());
                                        intent.putExtra(
                                                "INTENT_CACHE_ENTITY_KEY",
                                                item);
                                        startActivity(intent);
                                    }
                                    else
                                    {
                                        PublishVideoManager.getInstance()
                                                .delPublishEntity(item);
                                        entities.remove(item);
                                        CacheVideoActivity.this.setViewData();
                                    }
                                }
                            });
                }
            };
            mCacheVideoLst.setAdapter(mAdapter);

            mCacheVideoLst.setOnItemLongClickListener(this);
        }
        else
        {
            mAdapter.replaceAll(entities);
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Utils.unbindLayout(findViewById(R.id.rootLayout));
    }
}
