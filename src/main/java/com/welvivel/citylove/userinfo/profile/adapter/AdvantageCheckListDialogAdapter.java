/*
 * Backs a dialog list of fixed advantage options in which at most three rows may be checked. The
 * constructor checks rows named in a slash-separated previous value. If that value's last token
 * matches no option, the constructor treats it as free text for the last row and asks the dialog
 * to show its input. Each row click toggles its flag and enforces the cap, and for the last row it
 * also shows or hides the dialog's text input; getData then swaps that row's name for the dialog's
 * current text.
 */
package com.welvivel.citylove.userinfo.profile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseArrayListAdapter;
import com.welvivel.citylove.R;
import com.welvivel.citylove.view.HandyTextView;
import com.welvivel.citylove.view.PickAdvantageListDialog;

import java.util.ArrayList;

public class AdvantageCheckListDialogAdapter extends BaseArrayListAdapter{
	
	/**
	 * The last entry is the write-in option; getView and getData find it by comparing row names
	 * against that same literal.
	 */
	private static String[] items = {"不抽烟", "不喝酒", "爱情专一", "帅", "漂亮", "温柔", "才华横溢", "有房", "有车", "潜力股", "富二代", "土豪", "自己填写"};
	
	private ViewHolder holder;
	
	private ArrayList<NameValue> data = new ArrayList<NameValue>();
	
	/**
	 * Free text kept between toggles of the write-in row, so hiding and then reshowing the input
	 * can restore what was typed.
	 */
	private String oldWriteByMyself = "";
	
	private PickAdvantageListDialog pickAdvantageListDialog;
	
	public AdvantageCheckListDialogAdapter(Context ctx,String oldContent, PickAdvantageListDialog pickAdvantageListDialog) {
		super(ctx, items);
		this.pickAdvantageListDialog = pickAdvantageListDialog;
		String[] selecteds = oldContent.split("/");
		for (int i = 0; i < items.length; i++) {
			data.add(new NameValue(items[i], false));
		}
		for (int i = 0; i < selecteds.length; i++) {
			for (int j = 0; j < items.length; j++) {
				if (selecteds[i].equals(data.get(j).getName())) {
					data.get(j).setCheacked(true);
				}
			}
		}
		// Example: "帅/有车/abc" splits into three tokens; the first two check their rows, and "abc"
		// matches no item, so it becomes the saved text and the last row is checked. An empty
		// oldContent splits into one empty token, and the length test keeps this false.
		boolean hasWriteMyself = oldContent.length() > 0;
		for (int i = 0; i < items.length; i++) {
			if (selecteds[selecteds.length - 1].equals(items[i])) {
				hasWriteMyself = false;
			}
		}
		if (hasWriteMyself) {
			oldWriteByMyself = selecteds[selecteds.length - 1];
			data.get(items.length - 1).setCheacked(true);
			pickAdvantageListDialog.showWriteByMyself(true, oldWriteByMyself);
		}
		
	}

	/**
	 * Reuses the holder stored as the row view's tag when present; the click listener captures
	 * index, so a recycled view is given a fresh listener on every call.
	 */
	public View getView(final int index, View convertView, ViewGroup arg2) {
		if (convertView!=null && convertView.getTag()!=null) {
			holder=(ViewHolder) convertView.getTag();
		}else{
			holder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.listitem_dialog, null);
			holder.textView=(HandyTextView) convertView.findViewById(R.id.listitem_dialog_text);
			holder.imageView=(ImageView) convertView.findViewById(R.id.listitem_dialog_icon);
			convertView.setTag(holder);
		}
		holder.textView.setText(data.get(index).getName());
		if (data.get(index).isCheacked()) {
			holder.imageView.setVisibility(View.VISIBLE);
		}else{
			holder.imageView.setVisibility(View.GONE);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (data.get(index).isCheacked()) {
					data.get(index).setCheacked(false);
					if (data.get(index).getName().equals("自己填写")) {
						// Saves what the dialog currently holds before the input is hidden, so
						// checking the row again passes it back.
						oldWriteByMyself = pickAdvantageListDialog.getWriteByMyself();
						pickAdvantageListDialog.showWriteByMyself(data.get(index).isCheacked(), oldWriteByMyself);
					}
				}else{
					// The count is taken before setting the flag, so with three rows already
					// checked a fourth click only shows the message and returns without a redraw.
					if (getCheckedNum() >= 3) {
						Utils.showMessage("最多只能选择三个选项");
						return;
					}
					data.get(index).setCheacked(true);
					if (data.get(index).getName().equals("自己填写")) {
						pickAdvantageListDialog.showWriteByMyself(data.get(index).isCheacked(), oldWriteByMyself);
					}
				}
				// Redraws the list so each row's check icon matches its changed flag.
				notifyDataSetChanged();
				
			}
		});
		return convertView;
	}
	
	private int getCheckedNum() {
		int num = 0;
		for (NameValue nameValue : data) {
			if (nameValue.isCheacked()) {
				num++;
			}
		}
		return num;
	}

	public ArrayList<NameValue> getData(){
		// Replaces the write-in row's name with the dialog's text, so the returned list carries
		// the typed text in place of the option label while the row keeps its checked flag.
		for (int i = 0; i < items.length; i++) {
			if (data.get(i).getName().equals("自己填写")) {
				oldWriteByMyself = pickAdvantageListDialog.getWriteByMyself();
				data.get(i).setName(oldWriteByMyself);
			}
		}
		return data;
	}
	
	public class ViewHolder{
		public HandyTextView textView = null;
		public ImageView imageView = null;
	}
	
	public class NameValue{
		public String name = "";
		public boolean cheacked = false;
		public NameValue(String name, boolean cheack) {
			this.name = name;
			this.cheacked = cheack;
		}
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		public boolean isCheacked() {
			return cheacked;
		}
		public void setCheacked(boolean cheacked) {
			this.cheacked = cheacked;
		}
		
	}
}
