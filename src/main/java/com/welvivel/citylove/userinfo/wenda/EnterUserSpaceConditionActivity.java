/*
 * Shows the user's matchmaking question-and-answer conditions, opened from the personal space, in
 * one of two modes. requestWenDa loads the questions and chooses the mode: more than five gives a
 * tickable list (CHOOSE_TYPE), and five or fewer go straight to the answer view, QAConditionView
 * (ANSWER_TYPE). In choose mode the top-right button calls changeChooseAnswer, which narrows
 * wendaEntities to the ticked rows and switches to answer mode. In answer mode the same button
 * submits the answers through requestCommitUpdate. A radio group sends the open or closed switch
 * to the server through setWendaSwitch and sets the buttons back if the server rejects it; the
 * static isOpen and isUpdate fields and AddQuestionActivity.addEntity carry state between
 * activities.
 */
package com.welvivel.citylove.userinfo.wenda;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.home.TitleNavView;
import com.welvivel.citylove.home.entity.BaseEntity;
import com.welvivel.citylove.userinfo.view.CustomDialog;
import com.welvivel.citylove.userinfo.view.CustomDialogListener;
import com.welvivel.citylove.userinfo.view.MyListView;
import com.welvivel.citylove.userinfo.wenda.adapter.WendaAdpter;
import com.welvivel.citylove.userinfo.wenda.entity.ChooseSpouseAllEntity;
import com.welvivel.citylove.userinfo.wenda.entity.ChooseSpouseEntity;
import com.welvivel.citylove.view.SegMentButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 从个人空间进来的择偶条件
 *
 */
public class EnterUserSpaceConditionActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemClickListener, TitleNavView.TitleListener, ChooseAnswerView.OperateWendaListener,
        View.OnClickListener, QAConditionView.QaOperateListener {

    /**
     * Values of currType; the mode decides which panel is visible and what the top-right button
     * does.
     */
    public static final int CHOOSE_TYPE = 0;
    public static final int ANSWER_TYPE = 1;
    
    private SegMentButton segmentedRadioGroup;
    private TitleNavView titleView;
    private RelativeLayout wendaContentRl;
    private LinearLayout chooseConfirmLl;
    private Button wendaAddBtn;

    private RadioButton closeRb;
    private RadioButton openRb;

    /**
     * Static, so it outlives this instance; it is seeded from the launching intent and then
     * flipped by the radio group and by failed switch requests.
     */
    public static boolean isOpen;
    /**
     * Swallows the first onCheckedChanged call, which comes from initializeViews restoring the
     * saved state, so opening the screen sends no switch request.
     */
    private boolean isFirstSet = true;
    /**
     * Becomes true only through onSaveUpdate; after that, both the title back button and the
     * hardware back key ask whether to save instead of closing.
     */
    private boolean isShowUpdatePrompt;
    /**
     * Allows only one switch request at a time; it stays true until a callback has reset the radio
     * buttons.
     */
    private boolean isRequest;
    
    private MyListView lv;
    private WendaAdpter mAdapter;
    private ArrayList<ChooseSpouseEntity> wendaEntities;
    /**
     * Buffer refilled by changeChooseAnswer with the ticked entries; after a switch to answer
     * mode, wendaEntities refers to this same list object.
     */
    private ArrayList<ChooseSpouseEntity> chooseSpouseEntities;
    private LinearLayout wendaAnswerLl;
    private QAConditionView qaView;
    
    private int currType = CHOOSE_TYPE;
    /**
     * Number of ticked rows in choose mode, kept in step with WendaAdpter.getIsSelected() by
     * onItemClick and held to at most 5.
     */
    private int checkNum;
    /**
     * Set to true only when the server accepts a switch change; this class never resets it.
     */
    public static boolean isUpdate;
    
    public static final String INTENT_IS_OPEN_WENDA_KEY = "INTENT_IS_OPEN_WENDA_KEY";
    
    @Override
    protected void setContentView() {
        // Read before the layout is built so initializeViews can check the matching radio button;
        // if the extra is absent the switch starts closed.
        isOpen=getIntent().getBooleanExtra(INTENT_IS_OPEN_WENDA_KEY, false);
        setContentView(R.layout.activity_wenda_list);
    }

    @Override
    protected void initializeViews() {
        titleView = new TitleNavView(findViewById(R.id.topLayout), "择偶条件", this, true, true);
        titleView.setRightBtnText("确 定");

        chooseConfirmLl = (LinearLayout) findViewById(R.id.chooseConfirmLl);

        wendaAddBtn= (Button) findViewById(R.id.wendaAddBtn);
        wendaAddBtn.setOnClickListener(this);
        
        wendaContentRl = (RelativeLayout) findViewById(R.id.wendaContentRl);
        wendaAnswerLl = (LinearLayout) findViewById(R.id.answerWendaLl);
        
        segmentedRadioGroup = (SegMentButton) findViewById(R.id.segmentRb);
        segmentedRadioGroup.setVisibility(View.VISIBLE);
        segmentedRadioGroup.setOnCheckedChangeListener(this);
        closeRb = (RadioButton) findViewById(R.id.closeBtn);
        openRb = (RadioButton) findViewById(R.id.openBtn);
        
        // The listener is already attached, so this setChecked fires onCheckedChanged once, and
        // isFirstSet absorbs that call.
        if (isOpen) {
            openRb.setChecked(true);
        } else {
            closeRb.setChecked(true);
        }

        // The adapter and the item click listener are attached later, in requestWenDa, and only
        // when the list opens in choose mode.
        lv = (MyListView) findViewById(R.id.chooseSpouseLst);
    }

    @Override
    protected void initializeData() {
        requestWenDa();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // An entity left by AddQuestionActivity is used once and then cleared, so later resumes do
        // not add it again. In answer mode it goes to the front of the shown list; in choose mode
        // changeChooseAnswer switches to answer mode with it first, even if no rows are ticked.
        if(AddQuestionActivity.addEntity!=null){
            if(currType==ANSWER_TYPE){
                wendaEntities.add(0,AddQuestionActivity.addEntity);
                AddQuestionActivity.addEntity=null;
                if(qaView!=null){
                    qaView.setSpouseEntities(wendaEntities, this);
                }
            }else{
                changeChooseAnswer(AddQuestionActivity.addEntity);
                AddQuestionActivity.addEntity=null;
            }
        }
    }

    @Override
    public void onBack() {
        if (isShowUpdatePrompt)
            showSaveUpdateDialog();
        else {
            finish();
        }
    }

    @Override
    public void onTopRightEvent() {
        // In choose mode this does nothing until a list is loaded; in answer mode it submits only
        // a non-blank answer string from qaView.
        if(currType==CHOOSE_TYPE){
            if (wendaEntities != null && wendaEntities.size() > 0) {
                if (checkNum < 0) {
                    Utils.showCenterMessage("请选择您的择偶条件");
                } else {
                    changeChooseAnswer(null);
                }
            }
        }else{
            if (qaView!=null&&qaView.commitAnswer()!=null&&qaView.commitAnswer().trim().length() > 0) {
                requestCommitUpdate(qaView.commitAnswer());
            }
        }
    }
    
    /**
     * Collects the entries whose positions are flagged true in the adapter's static selection map,
     * in the map's iteration order. With no ticked rows and no extra entity it shows a prompt and
     * stays in choose mode. Otherwise it replaces wendaEntities and switches the panels and the
     * title to answer mode. Example: positions 1 and 3 ticked and a new entity X passed in gives
     * [X, entry 1, entry 3], if the map yields 1 before 3.
     */
    private void changeChooseAnswer(ChooseSpouseEntity chooseEntity){
        HashMap<Integer, Boolean> chooseMap = WendaAdpter.getIsSelected();
        if(chooseSpouseEntities==null){
            chooseSpouseEntities=new ArrayList<ChooseSpouseEntity>();
        }
        chooseSpouseEntities.clear();
        Iterator<Integer> iter = chooseMap.keySet().iterator();
        while (iter.hasNext()) {
            Integer key = iter.next();
            if (chooseMap.get(key)) {
                // Keys are row positions written by onItemClick, so each key indexes the list the
                // rows were drawn from.
                chooseSpouseEntities.add(wendaEntities.get(key));
            }
        }
        if(chooseEntity==null&&chooseSpouseEntities.size()<=0){
            Utils.showCenterMessage("请选择您的问答");
        }else{
            wendaEntities=chooseSpouseEntities;
            if(chooseEntity!=null){
                // A newly added question is put first, ahead of the ticked ones.
                wendaEntities.add(0,chooseEntity);
            }
            currType=ANSWER_TYPE;
            wendaAnswerLl.setVisibility(View.VISIBLE);
            wendaContentRl.setVisibility(View.GONE);
            titleView.setRightBtnText("完 成");
            // The answer view is created once and reused; setSpouseEntities refreshes it with the
            // current list.
            if(qaView==null){
                qaView=new QAConditionView(findViewById(R.id.answerWendaLl), this);
            }
            qaView.setSpouseEntities(wendaEntities, this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wendaAddBtn:
                startActivity(new Intent(this,AddQuestionActivity.class));
                break;
        }
    }

    @Override
    public void addQuestion() {
        startActivity(new Intent(EnterUserSpaceConditionActivity.this,AddQuestionActivity.class));
    }

    @Override
    public void onDelCurrWenda(final ChooseSpouseEntity spouseEntity) {
        if (spouseEntity != null) 
            showPromptDialog(spouseEntity);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The first call only comes from restoring the state in initializeViews; every later call
        // sends the new status.
        if (isFirstSet) {
            isFirstSet = false;
        } else {
            if (checkedId == R.id.closeBtn) {
                isOpen = false;
            } else if (checkedId == R.id.openBtn) {
                isOpen = true;
                
                // Opening while in choose mode with nothing ticked only shows a hint; the switch
                // request is still sent.
                if(currType==CHOOSE_TYPE){
                    if(checkNum<=0){
                        Utils.showCenterMessage("请选择或添加您理想问题");
                    }
                }
            }
            
            // Does nothing if an earlier switch request has not answered yet.
            setWendaSwitch();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (wendaEntities != null && wendaEntities.size() > 0) {
            WendaAdpter.ViewHolder holder = (WendaAdpter.ViewHolder) view.getTag();
            // A sixth tick is refused when the row is unticked and five are already ticked;
            // unticking is always allowed. Example: with checkNum at 5, tapping a ticked row drops
            // it to 4 and shows the confirm area again.
            if(!holder.cb.isChecked()&&checkNum>=5){
                Utils.showMessage("最多选择5个问题");
            }else{
                holder.cb.toggle();
                // Records the state in the adapter's static map keyed by position, which
                // changeChooseAnswer reads later.
                WendaAdpter.getIsSelected().put(position, holder.cb.isChecked());
                if (holder.cb.isChecked()) {
                    checkNum++;
                } else {
                    checkNum--;
                }
                
                // The confirm area is hidden once five rows are ticked and shown below that.
                if(checkNum >= 5)
                    chooseConfirmLl.setVisibility(View.GONE);
                else
                    chooseConfirmLl.setVisibility(View.VISIBLE);
                
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The hardware back key follows the same rule as onBack: with unsaved changes it shows the
        // save prompt and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowUpdatePrompt) {
            showSaveUpdateDialog();
            ret = true;
        } else
            ret = super.onKeyDown(keyCode, event);

        return ret;
    }

    @Override
    public void onSaveUpdate() {
        // Called back by QAConditionView after an answer changes; it turns on the save prompt on
        // back.
        isShowUpdatePrompt = true;
    }

    /**
     * The question is deleted only if the dialog closes with the positive button; any other close
     * keeps it.
     */
    private void showPromptDialog(final ChooseSpouseEntity entity) {
        CustomDialog delPromptDialog = new CustomDialog(this, new CustomDialogListener() {

            @Override
            public void onDialogClosed(int closeType) {
                switch (closeType) {
                    case CustomDialogListener.BUTTON_POSITIVE: {
                        delWenda(entity);
                    }

                        break;
                }
            }
        });

        delPromptDialog.setButtonText("是", "否");
        delPromptDialog.setCustomMessage("是否删除此问题？");
        delPromptDialog.setCancelable(true);
        delPromptDialog.setType(2);
        delPromptDialog.show();
    }

    private void showSaveUpdateDialog() {
        CustomDialog updatePromptDialog = new CustomDialog(this, new CustomDialogListener() {

            @Override
            public void onDialogClosed(int closeType) {
                switch (closeType) {
                    case CustomDialogListener.BUTTON_POSITIVE: {
                        // The positive choice saves through onTopRightEvent, which in answer mode
                        // submits and closes on success; BUTTON_NEUTRAL closes without saving; any
                        // other close type leaves the screen open.
                        onTopRightEvent();
                    }

                        break;

                    case CustomDialogListener.BUTTON_NEUTRAL:

                        finish();
                        break;

                    default:
                        break;
                }
            }
        });

        updatePromptDialog.setButtonText("是", "否");
        updatePromptDialog.setCustomMessage("是否保存已修改的问题？");
        updatePromptDialog.setCancelable(true);
        updatePromptDialog.setType(2);
        updatePromptDialog.show();
    }

    private void delWenda(final ChooseSpouseEntity entity) {
        showProgressDialog("正在请求,请稍候...");
        // The entity id goes in the query string; the progress dialog shown above is dismissed in
        // both callbacks.
        RequestInformation request = new RequestInformation("http://api.app.example/wenda/del?id=" + entity.getId(), "GET");

        request.setCallback(new JsonCallback<BaseEntity>() {
            
            @Override
            public void onCallback(BaseEntity callback) {
                cancelProgressDialog();
                // On success the entity is removed from the shown list. If entries remain, the
                // answer view is refreshed; if none remain, the whole list is reloaded, and
                // requestWenDa picks the mode again.
                if (callback.getStat() == 200) {
                    if (wendaEntities != null)
                        wendaEntities.remove(entity);
                    
                    if (wendaEntities.size() > 0) {
                        if (qaView != null)
                            qaView.setSpouseEntities(wendaEntities, EnterUserSpaceConditionActivity.this);
                    } else
                        requestWenDa();
                } else {
                    Utils.showCenterMessage(callback.getMsg());
                }
            }
            
            @Override
            public void onFailure(AppException e) {
                cancelProgressDialog();
                Utils.requestErrorTips();
            }
            
        }.setReturnType(BaseEntity.class));

        request.execute();
    }

    /**
     * Runs without a progress dialog; a null list in a successful reply leaves the screen
     * unchanged.
     */
    private void requestWenDa() {
        RequestInformation request = new RequestInformation("http://api.app.example/wenda/my", "GET");

        request.setCallback(new JsonCallback<ChooseSpouseAllEntity>() {
            
            @Override
            public void onCallback(ChooseSpouseAllEntity callback) {
                if (callback.getStat() == 200) {
                    if (callback.getList() != null) {
                        wendaEntities = callback.getList();
                        
                        // The threshold matches the five-item selection cap. Example: 3 questions
                        // are answered directly and the title reads "修 改"; 8 questions open the
                        // list for picking with "确 定".
                        if(wendaEntities.size()<=5){
                            currType=ANSWER_TYPE;
                            wendaAnswerLl.setVisibility(View.VISIBLE);
                            wendaContentRl.setVisibility(View.GONE);
                            titleView.setRightBtnText("修 改");
                            if(qaView==null)
                                qaView=new QAConditionView(findViewById(R.id.answerWendaLl), EnterUserSpaceConditionActivity.this);
                            qaView.setSpouseEntities(wendaEntities, EnterUserSpaceConditionActivity.this);
                        }else{
                            currType=CHOOSE_TYPE;
                            wendaAnswerLl.setVisibility(View.GONE);
                            wendaContentRl.setVisibility(View.VISIBLE);
                            titleView.setRightBtnText("确 定");
                            // The adapter and the click listener are attached only the first time
                            // choose mode is entered; later reloads leave the existing adapter in
                            // place.
                            if(mAdapter==null){
                                mAdapter = new WendaAdpter(wendaEntities, EnterUserSpaceConditionActivity.this);
                                lv.setAdapter(mAdapter);
                                lv.setOnItemClickListener(EnterUserSpaceConditionActivity.this);
                                Trace.d("listview setadapter");
                            }
                        }
                    }
                    
                } else {
                    Utils.showMessage(callback.getMsg());
                }
            }
            
            @Override
            public void onFailure(AppException e) {                
                Utils.requestErrorTips();
            }
            
        }.setReturnType(ChooseSpouseAllEntity.class));

        request.execute();
    }

    private void setWendaSwitch() {
        if (!isRequest) {
            isRequest = true;
            // Status 1 means open and 0 means closed, taken from isOpen as it stands after the
            // tap.
            RequestInformation request = new RequestInformation("http://api.app.example/wenda/set?status=" + (isOpen ? 1 : 0), "GET");

            request.setCallback(new JsonCallback<BaseEntity>() {
                
                @Override
                public void onCallback(BaseEntity callback) {
                    if (callback.getStat() == 200)
                        isUpdate = true;
                    else {
                        // On a non-200 reply isOpen goes back to its value before the tap, and the
                        // radio buttons are set to match. The onCheckedChanged calls this causes
                        // reach setWendaSwitch while isRequest is still true, so they send
                        // nothing.
                        if (isOpen)
                            isOpen = false;
                        else
                            isOpen = true;
    
                        if (isOpen) {
                            closeRb.setChecked(false);
                            openRb.setChecked(true);
                        } else {
                            closeRb.setChecked(true);
                            openRb.setChecked(false);
                        }
                        Utils.showMessage(callback.getMsg());
                    }
                    // as in onFailure: cleared after the reset, whose change events must send nothing
                    isRequest = false;
                }
                
                @Override
                public void onFailure(AppException e) {
                    // A network failure sets the switch back in the same way as a rejected reply,
                    // but also shows the generic error tip.
                    if (isOpen)
                        isOpen = false;
                    else
                        isOpen = true;
    
                    if (isOpen) {
                        closeRb.setChecked(false);
                        openRb.setChecked(true);
                    } else {
                        closeRb.setChecked(true);
                        openRb.setChecked(false);
                    }
                    isRequest = false;
                    Utils.requestErrorTips();
                }
                
            }.setReturnType(BaseEntity.class));

            request.execute();
        }
    }
    
    /**
     * The answer string is URL-encoded as UTF-8 into the idcos query parameter. On success the
     * server message is shown and the screen closes; otherwise only the message is shown.
     */
    private void requestCommitUpdate(String answerStr){
        showProgressDialog("正在提交，请稍候...");
        
        RequestInformation request = null;
        try {
            request = new RequestInformation("http://api.app.example/wenda/submit?idcos="+ URLEncoder.encode(answerStr,"UTF-8"), "GET");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        request.setCallback(new JsonCallback<BaseEntity>() {
            
            @Override
            public void onCallback(BaseEntity callback) {
                cancelProgressDialog();
    
                if (callback.getStat() == 200){
                    Utils.showMessage(callback.getMsg());
                    finish();
                }else{
                    Utils.showMessage(callback.getMsg());
                }
            }
            
            @Override
            public void onFailure(AppException e) {
                cancelProgressDialog();
                Utils.requestErrorTips();
            }
            
        }.setReturnType(BaseEntity.class));

        request.execute();
    }
    
}
