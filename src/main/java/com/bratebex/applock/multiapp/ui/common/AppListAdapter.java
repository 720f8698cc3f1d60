/*
 * Adapts a list of installed-app entries into ListView rows showing an icon, a trimmed label and a
 * pinned marker. setRecords takes the caller's list itself and removes this app's own package from
 * it. It does not notify, so the caller must call notifyDataSetChanged afterwards. getView reuses
 * row views through a RowHolder stored in each row's tag, and icons come from an IconCache created
 * in the constructor.
 */
package com.bratebex.applock.multiapp.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.multiapp.data.model.AppEntry;
import com.bratebex.applock.util.IconCache;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {
	private IconCache iconLoader = null;// will be initialized in constructor
	private ArrayList<AppEntry> records = null;
	private Drawable icon = null;
	private Context context;

	public AppListAdapter(Context context) {
		this.context = context;
		iconLoader = new IconCache(context);
	}

	/**
	 * Returns null when no list is set or the position is past the end, so click handlers can
	 * ignore stale positions.
	 */
	public AppEntry getRecord(int position) {
		if (records == null) {
			return null;
		}

		if (position >= records.size()) {
			return null;
		}

		return records.get(position);
	}


	static class RowHolder {
		ImageView iconView;
		TextView nameView;
		ImageView hotView;
		AppEntry entry;
	}

	/**
	 * The list is kept by reference, so removing this app here also removes it from the caller's
	 * list.
	 */
	public void setRecords(ArrayList<AppEntry> records) {
		this.records = records;

		// remove self
		for (AppEntry entry : this.records) {
			if (entry.appInfo.packageName.equals(context.getPackageName())) {
				this.records.remove(entry);
				// Stopping right after the removal means the for-each iterator never advances over
				// the changed list; only the first matching entry is removed.
				break;
			}
		}
	}

	public int getCount() {
		return records != null ? records.size() : 0;
	}

	public Object getItem(int position) {
		return records.get(position);
	}

	public long getItemId(int position) {
		return records.get(position).id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder = null;
		View row = convertView;

		// A new row is inflated only when no recycled view is given; otherwise the holder stored
		// in its tag is reused.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.list_item_multi_app, null);
			holder = new RowHolder();
			holder.iconView = (ImageView) (row.findViewById(R.id.app_icon));
			holder.hotView = (ImageView) row.findViewById(R.id.hot);
			holder.nameView = (TextView) row.findViewById(R.id.app_name);
			row.setTag(holder);

		} else {
			holder = (RowHolder) row.getTag();
		}

		AppEntry info = records.get(position);
		holder.entry = info;
		holder.nameView.setText(info.label.trim());
		holder.hotView.setVisibility(info.pinned ? View.VISIBLE : View.GONE);

		icon = iconLoader.loadIcon(info);
		// If the cache has no icon for the entry, the row falls back to a default drawable.
		if (icon != null) {
			holder.iconView.setImageDrawable(icon);
		} else {
			holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_default));
		}

		return row;
	}

}
