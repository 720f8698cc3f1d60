/*
 * Shows app items in a three-column colored grid, where each tile gets a tint from a repeating
 * pattern, the app icon and name, and a progress ring that animates while the item is loading.
 * Callers supply the list with setItems, and must do so before addItem, setItemAt, removeItem or
 * refreshItem, all of which dereference the list. Those methods change the shared list and then
 * notify the RecyclerView, which rebinds through bindHolder. Tile clicks and long clicks go to
 * optional listener interfaces that can be set at any time, because the list is checked only when
 * the tap happens.
 */
package com.bratebex.applock.multiapp.ui.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.multiapp.data.model.AppItem;
import com.bratebex.applock.virtualapp.widgets.LauncherIconView;

import java.util.List;

import org.jdeferred.DoneCallback;

public class AppGridAdapter extends RecyclerView.Adapter {
	private ClickListener clickListener;
	private LongClickListener longClickListener;
	private List<AppItem> items;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Caches the resolved tint per adapter position, so resources are looked up once per position.
	 */
	private SparseIntArray colorCache = new SparseIntArray();

	public AppGridAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Picks one of three colors so that each row of three is shifted by one from the row above (A
	 * B C / B C A / C A B), repeating every nine positions; for example position 4 gives row 1,
	 * column 1, which is color C. A cached value of 0 counts as missing, because SparseIntArray
	 * returns 0 for absent keys.
	 */
	private int resolveColor(int position) {
		int tint = colorCache.get(position);
		if (tint == 0) {
			int modLine = position / 3;
			int modCol = position % 3;
			// Wraps the row index so the pattern repeats every three rows; position 10 gives row
			// 3, which becomes 0, and with column 1 that is color B.
			modLine %= 3;
			if (modLine == 0) {
				if (modCol == 0) {
					tint = inflater.getContext().getResources().getColor(R.color.desktopColorA);
				} else if (modCol == 1) {
					tint = inflater.getContext().getResources().getColor(R.color.desktopColorB);
				} else {
					tint = inflater.getContext().getResources().getColor(R.color.desktopColorC);
				}
			} else if (modLine == 1) {
				if (modCol == 0) {
					tint = inflater.getContext().getResources().getColor(R.color.desktopColorB);
				} else if (modCol == 1) {
					tint = inflater.getContext().getResources().getColor(R.color.desktopColorC);
				} else {
					tint = inflater.getContext().getResources().getColor(R.color.desktopColorA);
				}
			} else {
				if (modCol == 0) {
					tint = inflater.getContext().getResources().getColor(R.color.desktopColorC);
				} else if (modCol == 1) {
					tint = inflater.getContext().getResources().getColor(R.color.desktopColorA);
				} else {
					tint = inflater.getContext().getResources().getColor(R.color.desktopColorB);
				}
			}
			colorCache.put(position, tint);
		}
		return tint;
	}

	private void animateIcon(LauncherIconView iconView) {
		// Loading items show 40 right away. They move to 80 only after the 900 ms sleep below
		// completes, unless the view was rebound meanwhile to an item that shows more.
		iconView.setProgress(40, true);
		// The sleep runs as background work through the shared deferred manager, so the UI thread
		// is not blocked.
		AsyncTasks.getTaskRunner().when(() -> {
			try {
				Thread.sleep(900L);
			} catch (InterruptedException e) {
				// An interrupt only cuts the wait short; the task still completes normally, so the
				// done callback runs anyway.
				e.printStackTrace();
			}
		}).done((DoneCallback<Void>) (v) -> {
			if (iconView.getProgress() < 80) {
				iconView.setProgress(80, true);
			}
		});
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
		bindHolder((AppViewHolder) h, pos);
	}

	public AppViewHolder createHolder(ViewGroup group, int itemViewType) {
		// With a null parent, layout_ attributes on the layout's root are not applied against the
		// RecyclerView.
		View view = inflater.inflate(R.layout.item_launcher_app, null);
		return new AppViewHolder(view);
	}

	public List<AppItem> getItems() {
		return items;
	}

	public void setItemAt(int index, AppItem item) {
		items.set(index, item);
		notifyItemChanged(index);
	}

	public void addItem(AppItem item) {
		items.add(item);
		// The new item is always appended, so its position is the last index.
		notifyItemInserted(items.size() - 1);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	/**
	 * Each listener captures the position and item as they were at bind time; after a list change,
	 * any position whose rows are not rebound keeps reporting its old values.
	 */
	public void bindHolder(AppViewHolder holder, final int position) {
		final AppItem item = items.get(position);

		int tint = resolveColor(position);
		holder.tint = tint;
		holder.iconView.setImageDrawable(item.getIcon());
		holder.nameView.setText(item.getName());
		holder.itemView.setBackgroundColor(tint);
		holder.itemView.setOnClickListener((v) -> {
			if (clickListener != null) {
				clickListener.onClick(position, item);
			}
		});
		holder.itemView.setOnLongClickListener((v) -> {
			if (longClickListener != null) {
				longClickListener.onLongClick(v, position, item);
			}
			// Returning true consumes the long press even when no listener is set, so no plain
			// click follows it.
			return true;
		});
		if (item.isLoading()) {
			animateIcon(holder.iconView);
		} else {
			holder.iconView.setProgress(100, false);
		}

	}

	public void setItems(List<AppItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void removeItem(AppItem item) {
		if (items.remove(item)) {
			// Notifies the whole data set instead of one removal, so every visible tile is rebound
			// and its captured position and tint are refreshed.
			notifyDataSetChanged();
		}
	}

	public void refreshItem(AppItem item) {
		// indexOf matches with equals and finds only the first occurrence; nothing happens for an
		// item that is not in the list.
		int position = items.indexOf(item);
		if (position >= 0) {
			notifyItemChanged(position);
		}
	}

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setLongClickListener(LongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the grid can be attached before setItems is called.
		return items == null ? 0 : items.size();
	}

	public class AppViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Holds the background color last bound to this tile.
		 */
		public int tint;
		LauncherIconView iconView;
		TextView nameView;

		AppViewHolder(View itemView) {
			super(itemView);
			iconView = (LauncherIconView) itemView.findViewById(R.id.item_app_icon);
			nameView = (TextView) itemView.findViewById(R.id.item_app_name);
		}

	}

	public interface ClickListener {
		void onClick(int position, AppItem item);
	}

	public interface LongClickListener {
		void onLongClick(View view, int position, AppItem item);
	}
}
