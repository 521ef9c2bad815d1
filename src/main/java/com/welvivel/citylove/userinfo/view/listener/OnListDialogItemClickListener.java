/*
 * Callback interface whose single method receives the clicked item's integer position.
 */
package com.welvivel.citylove.userinfo.view.listener;

public abstract interface OnListDialogItemClickListener
{
  public abstract void onItemClicked(int position);
}
