/*
 * Shows a server-fed, paged list of face entries in a gallery and opens a CoupleFaceDialog for the
 * entry the user taps. faceData requests page currPage and merges the results into mapUserEntities
 * by uid. showUserData then rebuilds detailEntities from that map and hands it to the adapter.
 * isLoadData blocks a second request while one is in flight. Selecting one of the last two items,
 * or the top-right action, advances the page. A failed later page rolls currPage back.
 */
package com.welvivel.citylove.find.face.galleryhead;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvalia.lib.AppException;
import com.talvalia.lib.net.RequestInformation;
import com.talvalia.lib.net.callback.JsonCallback;
import com.talvalia.utils.Trace;
import com.talvalia.utils.Utils;
import com.welvivel.citylove.BaseFragmentActivity;
import com.welvivel.citylove.R;
import com.welvivel.citylove.find.face.entity.FindFaceDetailEntity;
import com.welvivel.citylove.find.face.entity.FindFaceListEntity;
import com.welvivel.citylove.home.TitleNavView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Gallery3DActivity extends BaseFragmentActivity implements TitleNavView.TitleListener {
	private ImageAdapter adapter;
	/**
	 * One-based page number: it is incremented before a request and decremented again when a page
	 * after the first fails.
	 */
	private int currPage = 1;
	/**
	 * Set by an item click and cleared when the dialog is cancelled; while non-null, onResume
	 * reopens the dialog for it.
	 */
	private FindFaceDetailEntity selectFindEntity = null;
	private CoupleFaceDialog coupleFaceDialog;
	private TextView msgInfoTv;
	/**
	 * Flat copy of the map's values in map order, rebuilt on every showUserData; gallery positions
	 * index into this list.
	 */
	private ArrayList<FindFaceDetailEntity> detailEntities = new ArrayList<FindFaceDetailEntity>();
	/**
	 * Keyed by uid so a user returned again on a later page replaces its value but keeps its first
	 * position, e.g. page 1 A,B then page 2 B,C gives A,B,C.
	 */
	private Map<String, FindFaceDetailEntity> mapUserEntities = new LinkedHashMap<String, FindFaceDetailEntity>();
	private TextView userNameTv;
	/**
	 * True from the moment a next page is requested until either callback runs.
	 */
	private boolean isLoadData = false;
	private GalleryFlow galleryFlow;
	private LinearLayout loadingLayout;

	@Override
	protected void setContentView() {
		setContentView(R.layout.grallery_layout);
		new TitleNavView(findViewById(R.id.topLayout), "夫妻相", this, true, false);
	}

	@Override
	protected void initializeViews() {
		msgInfoTv = (TextView) findViewById(R.id.msgInfoTv);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		// Stays visible until the first response arrives.
		loadingLayout.setVisibility(View.VISIBLE);
		userNameTv = (TextView) findViewById(R.id.userNameTv);

		adapter = new ImageAdapter(this);

		galleryFlow = (GalleryFlow) findViewById(R.id.Gallery01);
		galleryFlow.setFadingEdgeLength(0);
		galleryFlow.setSpacing(-100);
		galleryFlow.setCallbackDuringFling(false);
		galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				userNameTv.setText(detailEntities.get(position).getNickname());
				// Load the next page when one of the last two items is selected
				if (position == (detailEntities.size() - 2) || position == (detailEntities.size() - 1)) {
					// With 10 items, selecting position 8 or 9 requests the next page, and the
					// flag stops the second of those selections from sending a duplicate request.
					if (!isLoadData) {
						isLoadData = true;
						currPage++;
						faceData();
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// The adapter starts empty; rows arrive through showUserData.
		galleryFlow.setAdapter(adapter);
	}

	@Override
	protected void initializeData() {
		// Loads page 1.
		faceData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the dialog for a selection that was never cancelled, unless a dialog is already
		// showing.
		if (selectFindEntity != null && (coupleFaceDialog == null || !coupleFaceDialog.isShowing())) {
			coupleFaceDialog = new CoupleFaceDialog(Gallery3DActivity.this);
			coupleFaceDialog.setSelectedPhoto(selectFindEntity);
			coupleFaceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Clearing the selection stops onResume from showing the dialog again.
					selectFindEntity = null;
				}
			});
			coupleFaceDialog.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onTopRightEvent() {
		if (!isLoadData) {
			isLoadData = true;
			currPage++;
			faceData();
		}
	}

	private void faceData() {
		String faceDataUrl = "http://api.service.example/find/wifeface?page=" + currPage;
		RequestInformation request = new RequestInformation(faceDataUrl, "GET");
		request.setCallback(new JsonCallback<FindFaceListEntity>() {
			@Override
			public void onCallback(FindFaceListEntity callback) {
				// Cleared first so every branch below allows the next load.
				isLoadData = false;
				if (callback != null && callback.getList() != null) {
					if (callback.getStat() == 200 && callback.getList() != null) {
						msgInfoTv.setVisibility(View.GONE);
						for (FindFaceDetailEntity entity : callback.getList()) {
							// Entries are keyed by uid, so a repeated uid overwrites the earlier
							// entry rather than adding a row.
							mapUserEntities.put(entity.getUid(), entity);
						}
						showUserData();

					} else {
						loadingLayout.setVisibility(View.GONE);
						// On page 1 nothing is on screen, so the failure shows inline; on later
						// pages the page is rolled back so the next attempt asks for the same page
						// again.
						if (currPage == 1) {
							msgInfoTv.setVisibility(View.VISIBLE);
							msgInfoTv.setText(Utils.trans(R.string.get_info_fail));
						} else {
							currPage--;
							Utils.showMessage(callback.getMsg());
						}
					}
				} else {
					loadingLayout.setVisibility(View.GONE);
					if (currPage == 1) {
						msgInfoTv.setVisibility(View.VISIBLE);
						msgInfoTv.setText(Utils.trans(R.string.get_info_fail));
					} else {
						currPage--;
						// callback may be null in this branch, so a generic text is used instead.
						Utils.showMessage(callback != null ? callback.getMsg() : Utils.trans(R.string.get_info_fail));
					}
				}
			}

			@Override
			public void onFailure(AppException error) {
				// Network failure follows the same page-1 versus later-page handling.
				loadingLayout.setVisibility(View.GONE);
				isLoadData = false;
				if (currPage == 1) {
					msgInfoTv.setVisibility(View.VISIBLE);
					msgInfoTv.setText(Utils.trans(R.string.get_info_fail));
				} else {
					currPage--;
					Utils.showMessage(Utils.trans(R.string.get_info_fail));
				}
			}
		}.setReturnType(FindFaceListEntity.class));
		request.execute();
	}

	private void showUserData() {
		loadingLayout.setVisibility(View.GONE);
		// The whole accumulated set is re-listed each time, not just the new page.
		detailEntities.clear();
		for (Map.Entry<String, FindFaceDetailEntity> entry : mapUserEntities.entrySet()) {
			Trace.d("uid:" + entry.getKey() + " name:" + entry.getValue().getNickname());
			detailEntities.add(entry.getValue());
		}

		adapter.setFaceList(detailEntities);
		adapter.notifyDataSetChanged();
		galleryFlow.setVisibility(View.VISIBLE);
		// Re-registered on every refresh, replacing the previous listener.
		galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectFindEntity = detailEntities.get(position);
				Trace.d("entity nickname:" + selectFindEntity.getNickname() + " face:" + selectFindEntity.getFace());
				if (selectFindEntity != null
						&& (coupleFaceDialog == null || !coupleFaceDialog.isShowing())) {
					coupleFaceDialog = new CoupleFaceDialog(Gallery3DActivity.this);
					coupleFaceDialog.setSelectedPhoto(selectFindEntity);
					coupleFaceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							selectFindEntity = null;
						}
					});
					coupleFaceDialog.show();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismisses a showing dialog and unregisters the receiver the dialog exposes before the
		// activity is torn down.
		if (coupleFaceDialog != null) {
			if (coupleFaceDialog.isShowing()) {
				coupleFaceDialog.dismiss();
			}
			if (coupleFaceDialog.getShareReciver() != null) {
				unregisterReceiver(coupleFaceDialog.getShareReciver());
			}
		}
		super.onDestroy();
	}
}
