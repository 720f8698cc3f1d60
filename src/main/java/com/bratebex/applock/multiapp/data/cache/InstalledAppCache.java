/*
 * Process-wide cache that maps a package name to an AppModel built from VirtualCore's
 * installed-app record. It loads lazily on the first getApp for each package. Packages that
 * VirtualCore doesn't know return null and are not cached, so later calls query again.
 */
package com.bratebex.applock.multiapp.data.cache;

import com.lody.virtual.client.core.VirtualCore;
import com.lody.virtual.remote.InstalledAppInfo;
import com.bratebex.applock.InitApp;
import com.bratebex.applock.multiapp.data.model.AppModel;

import java.util.HashMap;
import java.util.Map;

public class InstalledAppCache {

	private static final InstalledAppCache instance = new InstalledAppCache();
	private final Map<String, AppModel> apps = new HashMap<String, AppModel>();
	
	public static InstalledAppCache getInstance(){
		return instance;
	}
	
	private AppModel loadApp(String packageName){
		InstalledAppInfo info = VirtualCore.get().getInstalledAppInfo(packageName, 0);
		if(info != null){
			AppModel app = new AppModel(InitApp.getContext(), info);
			synchronized(apps){
				apps.put(packageName, app);
			}
			return app;
		}
		return null;
	}
	
	public AppModel getApp(String packageName){
		// The whole lookup-and-load runs under the map lock, so concurrent callers for the same
		// package build only one AppModel. The nested lock in loadApp is re-entered by the same
		// thread.
		synchronized(apps){
			AppModel app =  apps.get(packageName);
			if(app == null){
				app = loadApp(packageName);
			}
			return app;
		}
	}
	
}
