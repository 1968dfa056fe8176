/*
 * Supplies a list view with Pics, giving each inflated row one ItemViewHolder kept in the row's
 * tag and rebinding it on every getView. Page 0 replaces the held list, and later pages are
 * appended to it. Deleting either drops a Pic or marks it deleted.
 */
package com.telroria.app;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telroria.app.datastructure.Pic;
import com.pive.app.R;

import java.util.ArrayList;
import java.util.List;

public final class ListItemAdapter extends BaseAdapter {
	private final FragmentManager mFragmentManager;
	private List<Pic> mPicList;
	private LayoutInflater mInflater;
	private final boolean mResponseEnabled;

	/**
	 * A null list becomes an empty one, so getCount works before the first page. A given list is
	 * held by reference.
	 */
	public ListItemAdapter(Context context, FragmentManager fragmentManager, List<Pic> picList, boolean responseEnabled) {
		if (picList == null) {
			mPicList = new ArrayList<Pic>();
		} else {
			mPicList = picList;
		}
		mFragmentManager = fragmentManager;
		mResponseEnabled = responseEnabled;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the list now held so the caller can keep the same reference. For example, page 0
	 * with 20 Pics makes that result the list, and page 1 with 20 more grows the same list to 40.
	 */
	public List<Pic> setPicList(List<Pic> resultPicList, int pageNumber) {
		if (pageNumber == 0) {
			mPicList = resultPicList;
		} else {
			mPicList.addAll(resultPicList);
		}
		notifyDataSetChanged();
		return mPicList;
	}

	@Override
	public int getCount() {
		return mPicList.size();
	}

	@Override
	public Pic getItem(int position) {
		return mPicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes when Pics before it are removed.
		return position;
	}

	@Override
	public View getView(int index, View cachedView, ViewGroup parent) {
		ItemViewHolder holder;
		// A row is inflated and given a holder only when no recycled view is passed; the holder
		// then lives in the view's tag.
		if (cachedView == null) {
			cachedView = mInflater.inflate(R.layout.item_layout, parent, false);
			holder = new ItemViewHolder(mFragmentManager, cachedView, mResponseEnabled);
			cachedView.setTag(holder);
		}
		holder = (ItemViewHolder) cachedView.getTag();
		holder.init(mPicList.get(index));
		return cachedView;
	}

	/**
	 * Acts on the first Pic with the slug only. Removing drops the row, while marking keeps it,
	 * and init then shows the deleted placeholder for it. When no Pic matches, nothing is
	 * notified.
	 */
	public void delete(String slug, boolean actuallyDelete) {
		for (int i = 0; i < mPicList.size(); i++) {
			Pic pic = mPicList.get(i);
			if (pic.getSlug().equals(slug)) {
				if (actuallyDelete) {
					mPicList.remove(i);
				} else {
					mPicList.get(i).delete();
				}
				notifyDataSetChanged();
				break;
			}
		}
	}
}
