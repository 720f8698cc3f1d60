/*
 * Builds the list of installed apps on a background AppLoaderThread, which calls back into this
 * class as the loader listener. The first getApps call starts loading and registers a package
 * receiver that patches the list on install, removal, change and external-storage events. Each
 * change is posted as a Message to registered Handlers, with arg1 as an event code: 1 for load
 * start, 2 for list change, 4 for load-state change. The apps list is shared between the loader
 * thread, the receiver and callers, so every access goes through synchronized(apps). release
 * unregisters the receiver when the owner is done.
 */
package com.bratebex.applock.multiapp.data.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.bratebex.applock.multiapp.data.loader.AppLoaderThread;
import com.bratebex.applock.multiapp.data.model.AppEntry;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

/**
 * 加载应用列表的Manager，内部使用AppLoaderThread获取应用列表，通过PackageChangeReceiver接收应用安装与卸载消息
 * */
public class AppListManager implements AppLoaderThread.AppLoadListener {
    private static final String TAG = "AppListManager";

    private final Context context;
    private PackageChangeReceiver packageReceiver;
    private ArrayList<AppEntry> apps = new ArrayList<>();
    // 加载状态，1 表示尚未开始加载
    private int loadState = 1;
    /**
     * The loader thread polls this through isCancelled. It is raised by stopLoaderThread and
     * release and reset only in startLoading.
     */
    private boolean cancelled = false;
    private AppLoaderThread loaderThread = null;
    private String filterText;
    // AppListManager通过PackageChangeReceiver接收应用安装、卸载、变更及外部存储应用可用性的改变，然后通知这些listener
    ArrayList<ListenerEntry> listeners = new ArrayList<>();
    // 置顶应用列表
    private static HashSet<String> pinnedPackages = new HashSet<String>();

    static {
        // init pin packages
        pinnedPackages.add("com.tencent.mobileqq");
        pinnedPackages.add("com.tencent.mobileqqi");
        pinnedPackages.add("com.tencent.minihd.qq");
        pinnedPackages.add("com.tencent.qqlite");
        pinnedPackages.add("com.tencent.mm");
        pinnedPackages.add("com.facebook.katana");
        pinnedPackages.add("com.facebook.orca");
        pinnedPackages.add("com.facebook.lite");
        pinnedPackages.add("com.facebook.mlite");
        pinnedPackages.add("com.whatsapp");
        pinnedPackages.add("org.telegram.messenger");
        pinnedPackages.add("com.anansimobile.city_ar");
        pinnedPackages.add("com.weieyu.yalla");
        pinnedPackages.add("com.android.vending");
        pinnedPackages.add("com.enflick.android.TextNow");
        pinnedPackages.add("com.kakao.talk");
        pinnedPackages.add("com.google.android.youtube");
        pinnedPackages.add("com.viber.voip");
        pinnedPackages.add("ru.ok.android");
        pinnedPackages.add("com.bandainamcogames.dbzdokkan");
        pinnedPackages.add("com.supercell.clashofclans");
        pinnedPackages.add("jp.naver.line.android");
        pinnedPackages.add("com.instagram.android");
        pinnedPackages.add("com.zing.zalo");
        pinnedPackages.add("com.supercell.hayday");
        pinnedPackages.add("com.immomo.momo");
        pinnedPackages.add("com.sina.weibo");
    }

    public AppListManager(Context context) {
        this.context = context;
    }

    /**
     * Each listener gets its own Message, with what taken from its registration, arg1 set to
     * event, and arg2 and obj passed through. The message is handled on that Handler's thread, not
     * on the caller's.
     */
    private void notifyListeners(int event, int arg2, Object obj) {
        synchronized (listeners) {
            for (ListenerEntry le : listeners) {
                Message m = le.handler.obtainMessage(le.what,
                        event, arg2, obj);
                le.handler.sendMessage(m);
            }
        }
    }

    /**
     * The receiver is created once and kept across reloads. Any running loader is joined before
     * apps is cleared, so a previous thread cannot add entries into the new list. loadState is set
     * to 2 so that repeated getApps calls during loading don't start the load again.
     */
    private void startLoading() {
        //监听应用安装或卸载
        if (packageReceiver == null) {
            packageReceiver = new PackageChangeReceiver();
            packageReceiver.register();
        }

        stopLoaderThread();
        loadState = 2;
        apps.clear();
        cancelled = false;
        loaderThread = new AppLoaderThread(context, this);
        loaderThread.start();
    }

    /**
     * Setting cancelled before join lets the loader notice and exit. The caller blocks until it
     * does, and an interrupt while waiting is ignored.
     */
    private void stopLoaderThread() {
        if (loaderThread != null && loaderThread.isAlive()) {
            cancelled = true;
            try {
                loaderThread.join();
            } catch (InterruptedException e) {
            }

        }
        loaderThread = null;
    }

    /**
     * This only flags the loader to stop and does not wait for it, unlike cancelLoading.
     */
    public void release() {
        if (packageReceiver != null) {
            packageReceiver.unregister();
            packageReceiver = null;
        }
        cancelled = true;
    }

    /**
     * The loader reports its final state here, on its own thread. Listeners receive event 4, and
     * the thread reference is dropped so stopLoaderThread has nothing to join.
     */
    @Override
    public void onStateChanged(int state) {
        switch (state) {
            case 0:
                loadState = 4;
                break;
            case 1:
                loadState = 7;
                break;
            case 2:
                loadState = 8;
                break;
        }
        synchronized (apps) {

        }
        //通知加载状态变化
        notifyListeners(4, 0, 0);
        loaderThread = null;

    }

    /**
     * Only the first entry with this Handler is removed. The break is required, because continuing
     * the for-each after remove would throw ConcurrentModificationException.
     */
    public void removeListener(Handler h) {
        synchronized (listeners) {
            for (ListenerEntry le : listeners) {
                if (le.handler == h) {
                    listeners.remove(le);
                    break;
                }
            }
        }
    }

    /**
     * Duplicates are not checked, so adding the same Handler twice makes it receive every event
     * twice.
     */
    public void addListener(Handler h, int what) {
        ListenerEntry le = new ListenerEntry();
        le.handler = h;
        le.what = what;
        synchronized (listeners) {
            listeners.add(le);
        }
    }

    /**
     * Pinned apps are inserted at index 0 as they arrive, so they end up in reverse load order.
     * For example, if pinned A loads and then pinned B, the list is B, A, followed by the rest.
     * Every loaded entry triggers event 2.
     */
    @Override
    public void onAppLoaded(AppEntry entry) {
        synchronized (apps) {
            //添加置顶应用
            if (pinnedPackages.contains(entry.appInfo.packageName)) {
                entry.pinned = true;
                apps.add(0, entry);
            } else {
                apps.add(entry);
            }
        }
        notifyListeners(2, 0, 0);
    }

    /**
     * The app is added only if the loader accepts it and the entry loads successfully. Any
     * exception, such as a package that has already gone, is swallowed and nothing is added. The
     * method does not remove duplicates, so callers remove the package first.
     */
    void loadPackage(String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            if (AppLoaderThread.isSupported(appInfo)) {
                AppEntry entry = new AppEntry(appInfo);
                if (entry.load(context)) {
                    synchronized (apps) {
                        apps.add(entry);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 用于外部获取列表项的访问入口，如果处于初始化状态则开始加载列表并返回空列表，否则返回按过滤文本筛选后的列表
     */
    public ArrayList<AppEntry> getApps() {
        // In the initial state this starts loading and returns an empty list, so callers must wait
        // for events 2 or 4 and call again. Otherwise it returns a new list holding the matching
        // entries, which callers can iterate without taking the lock.
        ArrayList<AppEntry> result = new ArrayList<>();
        if (1 == loadState) {
            startLoading();
        } else {
            synchronized (apps) {
                for (int i = 0; i < apps.size(); i++) {
                    // A null or empty filterText keeps every entry. Otherwise the lowercased label
                    // must contain filterText as it stands, so an upper-case filter never matches.
                    if (TextUtils.isEmpty(filterText)
                            || apps.get(i).label.toLowerCase().contains(
                            filterText)) {
                        result.add(apps.get(i));
                    }
                }
            }
        }
        return result;
    }

    void removePackage(String packageName) {
        synchronized (apps) {
            // Only the first entry with this package name is removed, and the break avoids a
            // ConcurrentModificationException from the iterator.
            for (AppEntry e : apps) {
                if (e.appInfo.packageName.equals(packageName)) {
                    apps.remove(e);
                    break;
                }
            }
        }
    }

    /**
     * Blocks the caller until the running loader thread has finished.
     */
    public void cancelLoading() {
        stopLoaderThread();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void onLoadStarted() {
        notifyListeners(1, 0, 0);
    }

    @Override
    protected void finalize() throws Throwable {
        if (packageReceiver != null) {
            packageReceiver.unregister();
        }
        super.finalize();
    }

    /**
     * 和Handler关联的监听器对象
     */
    public class ListenerEntry {
        Handler handler;
        int what;
    }

    /**
     * 接收应用安装、卸载与变更的消息
     */
    private class PackageChangeReceiver extends BroadcastReceiver {

        /**
         * Package actions carry a "package:" data URI, so their filter needs that scheme. The
         * external-storage broadcasts carry no data, so they need a second filter without a
         * scheme. The same receiver is registered for both, and one unregisterReceiver call
         * removes both registrations.
         */
        void register() {
            // 监听包安装删除消息
            IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            packageFilter.addDataScheme("package");
            context.registerReceiver(this, packageFilter);
            IntentFilter sdFilter = new IntentFilter();
            sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            context.registerReceiver(this, sdFilter);
        }

        void unregister() {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                String packageName = intent.getData()
                        .getEncodedSchemeSpecificPart(); //获取安装的apk包的包名
                loadPackage(packageName);
                notifyListeners(2, 0, 0);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                String packageName = intent.getData()
                        .getEncodedSchemeSpecificPart();//获得卸载apk的包名
                removePackage(packageName);
                notifyListeners(2, 0, 0);
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                String packageName = intent.getData().getEncodedSchemeSpecificPart();
                // Removing first keeps the freshly loaded entry, as for external apps below.
                removePackage(packageName);
                loadPackage(packageName);
                notifyListeners(2, 0, 0);
            } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)
                    || Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
                String[] packageNames = intent
                        .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                // A broadcast without a package list is ignored, and no listener is notified.
                if (packageNames == null || packageNames.length == 0) {
                    return;
                }
                // When apps become available they are reloaded, removing each one first so it is
                // not listed twice. For the unavailable action, entries are left in place and only
                // listeners are told.
                if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
                    for (String packageName : packageNames) {
                        removePackage(packageName);
                        loadPackage(packageName);
                    }
                }
                notifyListeners(2, 0, 0);
            }
        }
    }


    private final Comparator<AppEntry> labelComparator = new Comparator<AppEntry>() {
        private final Collator collator = Collator.getInstance();

        public int compare(AppEntry object1, AppEntry object2) {
            return compareLabels(object1, object2);
        }

        public int compareLabels(AppEntry object1, AppEntry object2) {
            if (object1.label != null
                    && object2.label != null) {
                return collator.compare(object1.label, object2.label);
            } else if (object1.label != null) {
                return -1;
            }
            return 1;
        }
    };
}
