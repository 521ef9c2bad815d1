/*
 * Backs a dialog list of fixed hobby options in which at most five rows may be checked. The
 * constructor checks each row whose name equals a token of the slash-separated previous value,
 * ignoring tokens that match no option. Each row click toggles its flag, refuses a new check once
 * five are set, and redraws the list; getData hands back the live list with those flags.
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

import java.util.ArrayList;

public class HobbiesCheckListDialogAdapter extends BaseArrayListAdapter{
	
	private static String[] items = {"抽烟","喝酒","泡妞","赌博","旅游","健身","足球","篮球","羽毛球","乒乓球","台球","高尔夫","钓鱼","游泳","瑜伽","做菜","酒吧","玩电脑","唱歌","看书","看电影","宅","逛商场","开车","吃遍大街小巷","摄影","打牌麻将","其他"};
	
	private ViewHolder holder;
	
	private ArrayList<NameValue> data = new ArrayList<NameValue>();
	
	public HobbiesCheckListDialogAdapter(Context ctx,String oldContent) {
		super(ctx,items);
		// An empty oldContent yields one empty token, which matches no item, so every row starts
		// unchecked; repeated tokens just set the same flag again.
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
		
	}

	/**
	 * Reuses the holder stored as the view's tag when present; the listener captures index, so a
	 * recycled view gets a fresh listener for its current row.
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
				}else{
					// With five rows checked, a sixth click shows the message and returns without
					// changing data or redrawing; unchecking is never blocked.
					if (getCheckedNum() >= 5) {
						Utils.showMessage("最多只能选择五个选项");
						return;
					}
					data.get(index).setCheacked(true);
				}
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

	/**
	 * Returns the adapter's own list rather than a copy, so changes made by the caller also change
	 * what the dialog shows.
	 */
	public ArrayList<NameValue> getData(){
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
