/*
 * Stores app-usage records in one SQLite table, "UserAppPopularity", through an Android
 * SQLiteOpenHelper. The per-category counter method inserts a row the first time a category is
 * seen and then adds one to its use count on later calls. The open-time method adds a new row on
 * every call, and the close-time method stamps the newest category-100 row. Each method opens its
 * own database handle and closes it before returning. getUserAppPopularity reads every row back
 * into UserAppPopularity objects.
 */
package com.dalrotia.mp.api.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrotia.mp.api.database.data.UserAppPopularity;
import com.dalrotia.mp.api.util.MpUtil;
import com.dalrotia.mp.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 自运行数据库
 * @ClassName:DatabaseHelper
 */
public class DatabaseHelper  extends  SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME =  "MpData.db";
	
	private static final String USERAPPPOPULARITY_TABLE_NAME = "UserAppPopularity";//表名
	
	static final SimpleDateFormat dateTemp = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * getUserAppPopularity clears and refills this list and returns it, so every caller gets the
	 * same list object and sees it change on the next read.
	 */
	ArrayList<UserAppPopularity> uapList = new ArrayList<UserAppPopularity>();
	
	public DatabaseHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters, because the read code goes by index: 0 _id, 5 appUseNumber, 8
		// catagory, 9 systime.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+ USERAPPPOPULARITY_TABLE_NAME +"( _id INTEGER PRIMARY KEY," +
					"  appName TEXT," +
					"  appPackageName TEXT," +
					"  appLastOpenTime TEXT," +
					"  appLastCloseTime TEXT," +
					"  appUseNumber TEXT," +
					"  appLatitude TEXT," +
					"  appLongitude TEXT," +
					"  catagory INTEGER, systime TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and every stored record before creating it again.
		db.execSQL("DROP TABLE IF EXISTS "+ USERAPPPOPULARITY_TABLE_NAME);
		onCreate(db);
	}
	/**
	 * 清空表数据
	 */
	public void cleanTable() {
		SQLiteDatabase db = getWritableDatabase();
		String sql = "delete from "+USERAPPPOPULARITY_TABLE_NAME+";";
		
		String sql1 = "update sqlite_sequence set seq=0 where name="+ USERAPPPOPULARITY_TABLE_NAME;//清空后将_id的序列清零
		try {
			db.execSQL(sql);
			db.execSQL(sql1);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			db.close();
		}
		
	}
	
	/**
	 * 按类别记录应用使用次数
	 * @return
	 */ 
	public long insertUserAppPopularityBycatagory(Context context,int catagory){
		SQLiteDatabase db = getWritableDatabase();
		Date openAppTime = new Date();
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time.format(openAppTime);
	    int appId = -1;
	    int appNumber = 0;
	    long result = 0;
	    SQLiteDatabase dbs = getReadableDatabase();
		// Only the first row that matches is used. For example, the first call with catagory 3
		// finds no row and inserts appUseNumber 1. The next call reads 1 from column 5 and writes
		// 2.
		Cursor c = dbs.query(USERAPPPOPULARITY_TABLE_NAME, null," catagory="+catagory, null,null, null, null);
		if (c.moveToFirst()) {	
			appId = c.getInt(0);
			appNumber = c.getInt(5);
		}
		try{
		// appId keeps -1 only when the query found no row for this category.
		if(appId == -1){     
			ContentValues cv = new ContentValues();
			cv.put("appPackageName", MpUtil.getPackageName());
			cv.put("systime", time.format(openAppTime));
			cv.put("appUseNumber", 1);
			cv.put("catagory", catagory);
			// On this path result is the new row id. On the update path it is the number of rows
			// changed.
			result = db.insert(USERAPPPOPULARITY_TABLE_NAME, null, cv);
			LogUtil.d("insertUserAppPopularityBycatagory",String.valueOf(result));
			}else{ //找到就更新
				db.beginTransaction();
				String where = "_id=?";
				String[] whereValue={String.valueOf(appId)};
				ContentValues cv = new ContentValues();
				cv.put("appUseNumber", ( appNumber+ 1));
				result = db.update(USERAPPPOPULARITY_TABLE_NAME, cv, where, whereValue);
				db.setTransactionSuccessful();
				db.endTransaction();
				LogUtil.d("insertUserAppPopularityBycatagory  update",String.valueOf(result));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			db.close();
			dbs.close();
			c.close();
		}
		return result;
	}
	
	/**
	 * 记录应用打开时间
	 * @return
	 */
	public long insertUserAppPopularityByAppOpenTime(Context context,int catagory){
		SQLiteDatabase db = this.getWritableDatabase();
		Date openAppTime = new Date();
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time.format(openAppTime);
		ContentValues cv = new ContentValues();
		cv.put("appPackageName", MpUtil.getPackageName());
		cv.put("appLastOpenTime", time.format(openAppTime));
		cv.put("systime", time.format(openAppTime));
		cv.put("catagory", catagory);
		// Every call adds a new row, so opens pile up as separate records instead of updating one.
		long result = db.insert(USERAPPPOPULARITY_TABLE_NAME, null, cv);
		db.close();
		return result;
	}
	
	
	/**
	 * 记录应用关闭时间
	 * @return
	 */
	public long insertUserAppPopularityByClose(Context context,int catagory){
		// If no row matches, appId stays 0. Then the update matches nothing and 0 is returned,
		// since SQLite row ids start at 1.
		int appId = 0;
		long rowId = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteDatabase dbs = this.getReadableDatabase();
		// The descending _id order makes moveToFirst pick the newest catagory-100 row, whatever
		// catagory is passed. That row gets the close time.
		Cursor c = dbs.query(USERAPPPOPULARITY_TABLE_NAME, null," catagory=100 ", null,null, null, "_id desc");//必须是时间降序，或者按id降序
		if (c.moveToFirst()) {
			appId = c.getInt(0);
		}
		Date closeAppTime = new Date();
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		db.beginTransaction();
		try{         
				String where = "_id=?";
				String[] whereValue={String.valueOf(appId)};
				ContentValues cv = new ContentValues();
				cv.put("appLastCloseTime", time.format(closeAppTime));
				rowId = db.update(USERAPPPOPULARITY_TABLE_NAME, cv, where, whereValue);
				db.setTransactionSuccessful();
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				db.endTransaction();
				db.close();
				dbs.close();
				c.close();
			}
			return rowId;
	}
	
	
	
	/**
	 * 获取数据
	 * @param mOpenHelper
	 * @return
	 */
	public ArrayList<UserAppPopularity> getUserAppPopularity(DatabaseHelper mOpenHelper) {
		// Reads through the helper passed in, not through this instance. Columns are copied by
		// position in table-creation order.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(USERAPPPOPULARITY_TABLE_NAME, null, null, null, null,null, null);
		uapList.clear();
		if (c.moveToFirst()) {
		    do{
		    	UserAppPopularity uas = new UserAppPopularity();
		    	uas.setAppId(c.getInt(0));
		    	uas.setAppName(c.getString(1));
		    	uas.setAppPackageName(c.getString(2));
		    	uas.setAppLastOpenTime(c.getString(3));
		    	uas.setAppLastCloseTime(c.getString(4));
		    	uas.setAppUseNumber(c.getString(5));
		    	uas.setAppLatitude(c.getString(6));
		    	uas.setAppLongitude(c.getString(7));
		    	uas.setCatagory(c.getInt(8));
		    	uas.setSystime(c.getString(9));
		    	uapList.add(uas);
			}while (c.moveToNext()) ;	
		 }
		 c.close();
		 db.close();
		 return uapList;
	}

}
