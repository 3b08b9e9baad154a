/*
 * Shows a list of apps where each uid has two checkboxes, one for mobile data (G23) and one for
 * Wi-Fi, and applies the checked uids as firewall rules. onCreate starts a worker thread that, on
 * first run, clears and refills the uid table, then queries it into cs and the disableUids map; a
 * UI-thread Handler then builds the cursor adapter. Checkbox taps only change disableUids. Tapping
 * the confirm layout passes the checked uids to FwApi.applyIptablesRules on another worker, saves
 * them on success and reloads. onResume posts a delayed refresh that isSetting holds off while
 * rules are being applied.
 */
package com.dalrotia.netfilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dalrotia.firewall.sdk.FwApi;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.config.StateMoblieWifi;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;
import com.dalrotia.netfilter.util.Verification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FcActivity extends Activity {
	private ProgressDialog progress;
	private Map<Integer, StateMoblieWifi>  disableUids;
	private ListView list;
	private DataInfoSQLite db;
	private Cursor cs;
	private SimpleCursorAdapter sAdapter;
	public static final String IDSTRING = "2";
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private boolean isSetting = false;
	private Handler refStateHandler;
	private Runnable refStateRunnable;
	
	/**
	 * A first, non-repeated back press returns false without reaching super.onKeyDown, so the
	 * Activity's own back handling there is skipped; other keys and repeats go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	
		// 返回键
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nf_fc_main);
		
		progress = new ProgressDialog(this);
		shared =  this.getSharedPreferences(Constant.SETTING_SP, MODE_PRIVATE);
		editor = shared.edit();
		// A false flag means the worker below will rebuild the table first, so the longer loading
		// message is shown.
		final boolean hasUpdate = shared.getBoolean(Constant.DATA_IS_UPDATE, false);
		if(hasUpdate){
			progress.setMessage(this.getString(R.string.nf_fc_loading));
		}else{
			progress.setMessage(this.getString(R.string.nf_fc_loading_long));
		}
		progress.show();
		disableUids = new HashMap<Integer, StateMoblieWifi>();
		list = (ListView) findViewById(R.id.list);
		list.setDivider(null);
		list.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		LayoutInflater inflater = LayoutInflater.from(FcActivity.this);
		View listHeader = inflater.inflate(R.layout.nf_fc_list_header, null);
		View listFooter = inflater.inflate(R.layout.nf_fc_list_footer, null);
		listHeader.setOnClickListener(null);
		listFooter.setOnClickListener(null);
		list.addHeaderView(listHeader);
		list.addFooterView(listFooter);
		
		db = new DataInfoSQLite(this);
		
		DatabaseHelper dh = new DatabaseHelper(this);
		dh.insertUserAppPopularityBycatagory(this, 333);
		dh.close();
		
		// Created on the main thread in onCreate, so handleMessage runs there, where the adapter
		// and ListView may be touched; the worker threads only send it an empty message.
		final Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				
				sAdapter = new SimpleCursorAdapter(
						FcActivity.this, R.layout.nf_fc_list_item, 
						cs, 
						new String[] {DataInfoSQLite.NAME}, 
						new int[] {R.id.text}){
					PackageManager pm = getPackageManager();
					@Override
					public void bindView(View view, Context context,
							Cursor cursor) {
						super.bindView(view, context, cursor);
						
						ImageView img = (ImageView) view.findViewById(R.id.img);
						// Any failure to resolve the package's icon clears the image, so a
						// recycled row never keeps the previous app's icon.
						try {
							Drawable icon = pm.getApplicationIcon(cursor.getString(cursor.getColumnIndex(DataInfoSQLite.PKG)));
							if (icon != null) {
								img.setImageDrawable(icon);
							}else{
								img.setImageDrawable(null);
							}
						} catch (Exception e) {
							img.setImageDrawable(null);
						}
						
						// Column 1 is read as the uid and used as the key into disableUids, the
						// map getUidsState returned for this same cursor.
						final int uid = cursor.getInt(1);
						
						CheckBox g23_cb= (CheckBox) view.findViewById(R.id.g23);
						g23_cb.setChecked(disableUids.get(uid).isG23());
						// Rows are recycled, so each bind replaces the listener with one that
						// captures this row's uid; a tap changes only the in-memory map, and the
						// database is written only after a successful apply.
						g23_cb.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								disableUids.get(uid).setG23(g23_cb.isChecked());
							}
						});
						CheckBox wifi_cb= (CheckBox) view.findViewById(R.id.wifi);
						wifi_cb.setChecked(disableUids.get(uid).isWifi());
						wifi_cb.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
								disableUids.get(uid).setWifi(wifi_cb.isChecked());
							}
						});
					}
				};
				
				list.setAdapter(sAdapter);
				
				progress.dismiss();
				super.handleMessage(msg);
			}
			
		};
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// On first run, the table is emptied and refilled before querying; the flag is
				// committed only after DbImpl.refresh returns, so later starts skip the rebuild.
				if(!hasUpdate){
					//清空数据库
					db.delete(DataInfoSQLite.UID_INFO_TABLE, null, null);
					//提取程序信息
					DbImpl.refresh(getApplicationContext(), db);
					editor.putBoolean(Constant.DATA_IS_UPDATE, true);
					editor.commit();
				}
				
				cs = DbImpl.findUidsInfoFc(db);
				disableUids = DbImpl.getUidsState(disableUids, cs);
				handler.sendEmptyMessage(0);
				
			}
			
		});
		
		t.start();
		
		LinearLayout setLL = (LinearLayout) findViewById(R.id.sure);
		setLL.setOnClickListener(new View.OnClickListener() {
			// Outcome of the last apply: 0 for success, 1 for failure or exception. It is set on
			// the worker thread and read by the result handler.
			int oper_state = 0;
			@Override
			public void onClick(View v) {
				// While true, the delayed refresh from onResume leaves the cursor and map alone,
				// so it cannot swap them mid-apply.
				isSetting = true;
				
				// S_OC defaults to true. When it is false, no rules are applied: there is no apply
				// thread, so isSetting is cleared, and confirming the dialog reloads the stored states.
				boolean nfOc = shared.getBoolean(Constant.S_OC, true);
				if(!nfOc){
					isSetting = false;
					AlertDialog.Builder dialog = new AlertDialog.Builder(FcActivity.this);
					dialog.setTitle(R.string.nf_s_set_dialog_title);
					dialog.setMessage(R.string.nf_fm_remind_1);
					dialog.setPositiveButton(R.string.nf_btn_sure, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cs = DbImpl.findUidsInfoFc(db);
							disableUids = DbImpl.getUidsState(disableUids, cs);
							sAdapter.changeCursor(cs);
						}
					});
					dialog.show();
				}else{
					
					// The dialog is not cancelable, so it stays up until the handler dismisses it
					// after the apply thread finishes.
					final ProgressDialog dialog = new ProgressDialog(FcActivity.this);
					dialog.setCancelable(false);
					dialog.setMessage(getString(R.string.nf_fc_apply_remind));
					dialog.show();
					DatabaseHelper dh = new DatabaseHelper(FcActivity.this);
					dh.insertUserAppPopularityBycatagory(FcActivity.this, 3331);
					dh.close();
					
					final Handler handler = new Handler(){

						@Override
						public void handleMessage(Message msg) {
							// changeCursor closes the adapter's previous cursor and rebinds the
							// rows to the freshly queried states.
							sAdapter.changeCursor(cs);
							isSetting = false;
							dialog.dismiss();
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(FcActivity.this);
							alertDialog.setTitle(R.string.nf_fc_oper_title);
							if(oper_state == 0){
								alertDialog.setMessage(R.string.nf_fc_oper_info);
							}else{
								alertDialog.setMessage(R.string.nf_fc_failue_remind_1);
								// On failure a cancel button is added that only closes the dialog.
								alertDialog.setNegativeButton(R.string.nf_btn_cul, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								});
							}
							
							
							alertDialog.setPositiveButton(R.string.nf_btn_sure, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									// Only after a failed apply does confirming clear
									// IS_WALL_INSMOD and call Verification.wallInsmod.
									if(oper_state != 0){
										editor.putBoolean(Constant.IS_WALL_INSMOD, false);
										editor.commit();
										
										Handler handler = new Handler();
										Verification.wallInsmod(FcActivity.this, handler, false);
									}
									
								}
							});
							alertDialog.show();
							super.handleMessage(msg);
						}
						
					};
					
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							FwApi api = FwApi.getAPI();
							api.initPath();

							// Each uid goes into g23_list if its mobile box is checked and into
							// wifi_list if its Wi-Fi box is checked, so it can be in both or
							// neither. For example, {10050: G23 only, 10060: both} gives g23_list
							// [10050, 10060] and wifi_list [10060], in HashMap iteration order.
							List<Integer> wifi_list = new ArrayList<Integer>();
							List<Integer> g23_list = new ArrayList<Integer>();
							for(Map.Entry<Integer, StateMoblieWifi> item :disableUids.entrySet()){
								if(item.getValue().isG23()){
									g23_list.add(item.getKey());
								}
								if(item.getValue().isWifi()){
									wifi_list.add(item.getKey());
								}
							}
							
							// An exception from applyIptablesRules counts the same as a false
							// result.
							try {
								boolean oper = api.applyIptablesRules(FcActivity.this, wifi_list, g23_list);
								if(oper){
									oper_state = 0;
									
									// Only a successful apply writes each uid's two flags back to
									// its row; on failure the table is left as it was.
									ContentValues cv = new ContentValues();
									for(Map.Entry<Integer, StateMoblieWifi> item :disableUids.entrySet()){
										cv.clear();
										cv.put(DataInfoSQLite.G23, item.getValue().isG23());
										cv.put(DataInfoSQLite.WIFI, item.getValue().isWifi());
										db.update(DataInfoSQLite.UID_INFO_TABLE, cv, DataInfoSQLite.UID+"="+item.getKey(), null);
									}
									
								}else{
									oper_state = 1;
								}
							} catch (Exception e) {
								oper_state = 1;
							}
							
							// Runs after either outcome, so the list is requeried from the table
							// before the handler shows the result.
							cs = DbImpl.findUidsInfoFc(db);
							disableUids = DbImpl.getUidsState(disableUids, cs);
							handler.sendEmptyMessage(0);
						}
					});
					t.start();
				}
				
			}
		});
		
		refStateHandler = new Handler();
		refStateRunnable = new Runnable() {
			
			@Override
			public void run() {
				
				// sAdapter stays null until the first load's handler has run, so a resume before
				// then only dismisses the progress dialog.
				if(!isSetting && sAdapter!=null){
					cs = DbImpl.findUidsInfoFc(db);
					disableUids = DbImpl.getUidsState(disableUids, cs);
					sAdapter.changeCursor(cs);
				}
				// This dismisses the progress dialog that onResume showed.
				try{
				progress.dismiss();
				}catch(Exception e){
					
				}
			
			}
		};
    }
	@Override
	protected void onDestroy() {

		// Closes the database opened in onCreate, which the worker threads and the refresh
		// runnable also use, after the pending refresh is dropped and the list's cursor closed.
		refStateHandler.removeCallbacks(refStateRunnable);
		if (cs != null) {
			cs.close();
		}
		db.close();
		
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		// Each resume cancels any pending refresh, shows the progress dialog again and posts one
		// refresh 1000 ms later, which requeries and dismisses the dialog.
		try{
			refStateHandler.removeCallbacks(refStateRunnable);
		}catch(Exception e){
			
		}
		
		try{
			progress.show();
		}catch(Exception e){
			
		}
		
		try{
			refStateHandler.postDelayed(refStateRunnable,1000);
		}catch(Exception e){
			
		}
		
		super.onResume();
	}
	
}
