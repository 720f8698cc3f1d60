/*
 * Adapts a list of AppEntry records for a list view, binding each row to the entry's trimmed
 * label, a pinned marker, a locked or unlocked state image, and an icon. setAppList supplies the
 * backing list and strips the entry whose package matches the running app's own package. getCount
 * reports zero until that list is set, while getItem, getItemId and getView index it directly.
 * Rows are recycled through a ViewHolder kept in each view's tag, and icons come from an IconCache
 * created once per adapter, with a default drawable used when the cache returns null.
 */
package com.bratebex.applock.main.ui.activity;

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

    private Context context = null;
    private IconCache iconCache = null;
    private ArrayList<AppEntry> appList = null;
    /**
     * Holds the icon of the most recently bound row; every getView call overwrites it.
     */
    private Drawable icon = null;

    public AppListAdapter(Context context) {
        this.context = context;
        iconCache = new IconCache(this.context);
    }

    /**
     * Returns null when no list is set or when pos is at or past the end, for example pos 5 with 5
     * entries; a negative pos is not checked here.
     */
    public AppEntry getAppInfo(int pos) {
        if (appList == null) return null;
        if (pos >= appList.size()) return null;
        return appList.get(pos);
    }

    /**
     * The list is kept by reference, so removing this app's own entry also changes the caller's
     * list. The loop breaks right after the removal, so only the first match is removed and
     * iteration does not continue over the changed list.
     */
    public void setAppList(ArrayList<AppEntry> appList) {
        this.appList = appList;

        // 剔除自身应用
        for (AppEntry appInfo : this.appList) {
            if (appInfo.appInfo.packageName.equals(context.getPackageName())) {
                this.appList.remove(appInfo);
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return appList != null ? appList.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return appList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return appList.get(i).id;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A null view means no recycled row is available, so a row is inflated and its child views
        // are looked up once and cached in the tag for later reuse.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_lock_app, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.app_icon);
            holder.hotView = (ImageView) view.findViewById(R.id.hot);
            holder.stateView = (ImageView) view.findViewById(R.id.state);
            holder.nameView = (TextView) view.findViewById(R.id.app_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        AppEntry app = appList.get(position);
        holder.appInfo = app;
        holder.nameView.setText(app.label.trim());
        holder.hotView.setVisibility(app.pinned ? View.VISIBLE : View.GONE);
        holder.stateView.setImageResource(
                app.enabled ? R.drawable.app_locked : R.drawable.app_unlocked
        );

        // Falls back to the bundled default icon when the cache has no icon for this entry.
        icon = iconCache.loadIcon(app);
        if (icon != null) {
            holder.iconView.setImageDrawable(icon);
        } else {
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_default));
        }
        return view;
    }

    /**
     * Cached child views of one row, together with the entry currently bound to it.
     */
    static class ViewHolder {
        AppEntry appInfo;
        ImageView iconView;
        ImageView hotView;
        ImageView stateView;
        TextView nameView;
    }
}
