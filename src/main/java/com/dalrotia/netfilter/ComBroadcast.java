/*
 * Keeps the per-uid table in DataInfoSQLite in step with package installs, updates and removals. A
 * removal triggers a full DbImpl.refresh; an add or replace looks up the package's uid and inserts
 * a default row when the app holds INTERNET and has no row yet, or deletes the row when the app
 * lacks INTERNET and no other package shares its uid. Each branch opens its own DataInfoSQLite and
 * closes it before returning, and the add and replace branches run identical steps.
 */
package com.dalrotia.netfilter;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;

import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;

public class ComBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// The removed package can no longer be resolved through PackageManager, so this branch
		// refreshes the whole table rather than looking up one uid.
		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			DataInfoSQLite data = new DataInfoSQLite(context);
			DbImpl.refresh(context, data);
			data.close();
		}
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			// The intent data is a package URI such as "package:com.example.app", from which
			// getPkgName takes the part after the colon.
			String pkgName = getPkgName(intent.getDataString());
			PackageManager pkgmanager = context.getPackageManager();
			try {
				ApplicationInfo apinfo = pkgmanager.getApplicationInfo(pkgName, 0);
				DataInfoSQLite data = new DataInfoSQLite(context);
				// The cursor tells whether a row already exists for this uid; its count drives
				// both branches below.
				Cursor cs = DbImpl.findUidInfoByUid(data, apinfo.uid);
				if (pkgmanager.checkPermission(android.Manifest.permission.INTERNET, apinfo.packageName) == PackageManager.PERMISSION_GRANTED) {
					// A new row starts with G23 and WIFI false and T_SIZE 0.
					if (cs.getCount() == 0) {
						ContentValues uidCv = new ContentValues();
						uidCv.put(DataInfoSQLite.G23, false);
						uidCv.put(DataInfoSQLite.WIFI, false);
						uidCv.put(DataInfoSQLite.T_SIZE, 0);
						uidCv.put(DataInfoSQLite.UID, apinfo.uid);
						uidCv.put(DataInfoSQLite.PKG, apinfo.packageName);
						String name = pkgmanager.getApplicationLabel(apinfo).toString();
						if (name != null) {
							uidCv.put(DataInfoSQLite.NAME, name);
						} else {
							uidCv.put(DataInfoSQLite.NAME, "");
						}
						DbImpl.insertUidInfo(data, uidCv, apinfo.uid);
					}
				} else {
					String[] pkgs = pkgmanager.getPackagesForUid(apinfo.uid);
					// Apps sharing one uid share one row, so the row is kept while two or more
					// packages map to this uid, even when this one lacks INTERNET permission.
					if (null != pkgs && cs.getCount() > 0 && pkgs.length < 2) {
						DbImpl.delUidInfo(data, apinfo.uid);
					}
				}
				cs.close();
				data.close();
			} catch (NameNotFoundException e) {
			}
		}
		// Same steps as the add branch, so an update that gains or loses INTERNET permission adds
		// or removes the uid's row.
		if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			String pkgName = getPkgName(intent.getDataString());
			PackageManager pkgmanager = context.getPackageManager();
			try {
				ApplicationInfo apinfo = pkgmanager.getApplicationInfo(pkgName, 0);
				DataInfoSQLite data = new DataInfoSQLite(context);
				Cursor cs = DbImpl.findUidInfoByUid(data, apinfo.uid);
				if (pkgmanager.checkPermission(android.Manifest.permission.INTERNET, apinfo.packageName) == PackageManager.PERMISSION_GRANTED) {
					if (cs.getCount() == 0) {
						ContentValues uidCv = new ContentValues();
						uidCv.put(DataInfoSQLite.G23, false);
						uidCv.put(DataInfoSQLite.WIFI, false);
						uidCv.put(DataInfoSQLite.T_SIZE, 0);
						uidCv.put(DataInfoSQLite.UID, apinfo.uid);
						uidCv.put(DataInfoSQLite.PKG, apinfo.packageName);
						String name = pkgmanager.getApplicationLabel(apinfo).toString();
						if (name != null) {
							uidCv.put(DataInfoSQLite.NAME, name);
						} else {
							uidCv.put(DataInfoSQLite.NAME, "");
						}
						DbImpl.insertUidInfo(data, uidCv, apinfo.uid);
					}
				} else {
					String[] pkgs = pkgmanager.getPackagesForUid(apinfo.uid);
					if (null != pkgs && cs.getCount() > 0 && pkgs.length < 2) {
						DbImpl.delUidInfo(data, apinfo.uid);
					}
				}
				cs.close();
				data.close();
			} catch (NameNotFoundException e) {
			}
		}
	}

	/**
	 * Returns the second colon-separated piece: "package:com.example.app" gives "com.example.app".
	 */
	public static String getPkgName(String data) {
		return data.split("\\:")[1];
	}
}
