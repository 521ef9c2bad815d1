/*
 * Presents occupation categories on one wheel and returns the chosen label. The wheel starts on
 * the entry equal to oldcontent, otherwise on 无 at index 0. Tapping a row animates the wheel to
 * it, and getProfession reads the current position through the adapter that was set on the wheel.
 */
package com.welvivel.citylove.view;

import android.content.Context;
import android.widget.EditText;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 选择职业
 */
public class PickProfessionDialog extends BaseDialog {
	private WheelView whell;
	private ArrayWheelAdapter<String> adapter;
	private EditText mEtEnter;
	/**
	 * Index 0 is 无, which is also the default; a stored value must match a label exactly, spaces
	 * included, for the wheel to restore it.
	 */
	private String itens[]  = new String[]{"无","计算机/互联网/IT/通讯/手机",
			"金融/银行/证券/投资","娱乐/艺术/表演","生产/加工/制造","医疗/护理/制药","酒店/餐饮/旅游/其他服务",
			"文体/影视/写作/媒体","建筑/房地产/装修/物管","学术/设计/创意","市场/公关",
			"交通/仓储/物流","财务/ 审计/统计","能源/矿产/地质勘察","商务/采购/贸易",
			"客服/技术支持","电子/半导体/仪器仪表","电气/能源/动力","工程/机械","保险",
			"法律/法务","教育/培训","人力资源","军人/警察","学生","公务员/事业单位","农村劳动者",
			"其他"};

	public PickProfessionDialog(Context context,String oldcontent) {
		super(context);
		setDialogContentView(R.layout.include_dialog_profession);
		mEtEnter = (EditText) findViewById(R.id.dialog_edittext_enter);
		whell = (WheelView) findViewById(R.id.height);
		adapter = new ArrayWheelAdapter<String>(context, itens);
		whell.setViewAdapter(adapter);
		int index = 0;
		// Skipping the scan on null keeps the default 无 without calling equals with null.
		if(oldcontent != null){
			for(int i=0 ;i<itens.length ;i++){
				if(itens[i].equals(oldcontent)){
					index = i;
					break;
				}
			}
		}
		whell.setCurrentItem(index);
		OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        };
		whell.addClickingListener(click);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	public void setButton(CharSequence text1,
			android.content.DialogInterface.OnClickListener listener1) {
		super.setButton1(text1, listener1);
	}

	public void setButton(CharSequence text1,
			android.content.DialogInterface.OnClickListener listener1,
			CharSequence text2,
			android.content.DialogInterface.OnClickListener listener2) {
		super.setButton1(text1, listener1);
		super.setButton2(text2, listener2);
	}
	
	/**
	 * Returns the label, not the index, so a caller that stores it can pass the same text back as
	 * oldcontent to restore the position.
	 */
	public String getProfession(){
		return adapter.getItemText(whell.getCurrentItem()).toString();
	}
}
