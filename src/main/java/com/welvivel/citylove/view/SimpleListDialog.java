package com.welvivel.citylove.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvivel.citylove.BaseDialog;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.activity.adapter.SimpleListDialogAdapter;

/**
 * 简单列表弹出框
 * Shows the adapter's items; a tap on a row hands its position to the listener and closes the
 * dialog.
 */
public class SimpleListDialog extends BaseDialog implements AdapterView.OnItemClickListener {
	private ListView mLvDisplay;
	private View mTitleLine;
	private SimpleListDialogAdapter mAdapter;
	private onSimpleListItemClickListener mOnSimpleListItemClickListener;

	/**
	 * Receives the position of the clicked row, which is the index in the adapter's array.
	 */
	public interface onSimpleListItemClickListener {
		void onItemClick(int position);
	}

	public SimpleListDialog(Context context) {
		super(context);
		setDialogContentView(R.layout.include_dialog_simplelist);
		mTitleLine = findViewById(R.id.dialog_simplelist_line);
		mLvDisplay = (ListView) findViewById(R.id.dialog_simplelist_list);
		mLvDisplay.setOnItemClickListener(this);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	/**
	 * @param visibility View.VISIBLE / View.GONE 标题下的分割线
	 */
	public void setTitleLineVisibility(int visibility) {
		mTitleLine.setVisibility(visibility);
	}

	public void setAdapter(SimpleListDialogAdapter adapter) {
		mAdapter = adapter;
		if (mAdapter != null) {
			mLvDisplay.setAdapter(mAdapter);
		}
	}

	public void setOnSimpleListItemClickListener(onSimpleListItemClickListener listener) {
		mOnSimpleListItemClickListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mOnSimpleListItemClickListener != null) {
			mOnSimpleListItemClickListener.onItemClick(position);
		}
		dismiss();
	}
}
