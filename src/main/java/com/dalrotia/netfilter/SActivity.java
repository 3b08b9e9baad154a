/*
 * Settings screen where each row edits one value in the Constant.SETTING_SP preferences, and one
 * shared editor commits every change. The main switch is the only one that works off the main
 * thread. It builds two uid lists from a database cursor and passes them to
 * FwApi.applyIptablesRules on a worker thread. Only on success does it store the new state and
 * start MainService, and a Handler then reports the result in a dialog and resyncs the switch. The
 * second switch notifies MainService directly, and the number and choice dialogs only write
 * preferences, with the limit also written to the database.
 */
package com.dalrotia.netfilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalrotia.firewall.sdk.FwApi;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;
import com.dalrotia.netfilter.util.Verification;

import java.util.ArrayList;
import java.util.List;

public class SActivity extends Activity {
	

	/**
	 * Used as the action on every Intent this screen sends to MainService.
	 */
	public static final String ACTION = "com.dalrotia.netfilter.SActivity";
	
	public static final String IDSTRING = "3";
	
	/**
	 * Extra key on the MainService intent; it carries the state of whichever switch was just
	 * changed.
	 */
	public static final String ISREFRESH = "isRefresh";
	
	private LayoutInflater inflater;
	
    private SharedPreferences shared;
    
    /**
     * Opened in onCreate and closed in onDestroy; the worker thread of the main switch also
     * queries it.
     */
    private DataInfoSQLite db;
    
    /**
     * One editor is shared by all listeners, and each change is committed right after it is put.
     */
    private SharedPreferences.Editor editor;
    
    
	/** Called when the activity is first created. */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.nf_s_main);
        shared = getSharedPreferences(Constant.SETTING_SP, MODE_PRIVATE);
        editor = shared.edit();
        inflater = LayoutInflater.from(this);
        db = new DataInfoSQLite(this);
        // Passes a fixed code to a short-lived DatabaseHelper that is closed at once; the two
        // notifying switch listeners do the same with their own codes.
        DatabaseHelper dh = new DatabaseHelper(this);
        dh.insertUserAppPopularityBycatagory(this, 444);
        dh.close();
        
        LinearLayout sNfOcLL = (LinearLayout)findViewById(R.id.s_nf_oc_ll);
        final CheckBox sNfOc = (CheckBox)findViewById(R.id.s_nf_oc);
        // An unset preference counts as on.
        boolean nfOc = shared.getBoolean(Constant.S_OC, true);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not trigger an apply.
        sNfOc.setChecked(nfOc);
        sNfOc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) {
				DatabaseHelper dh = new DatabaseHelper(SActivity.this);
				dh.insertUserAppPopularityBycatagory(SActivity.this, 4441);
				dh.close();
				
				// The listener acts only when the new state differs from the stored one. This
				// guard is also what makes the resync in the handler harmless.
				if(isChecked!=shared.getBoolean(Constant.S_OC, true)) {
					final ProgressDialog progress = new ProgressDialog(SActivity.this);
					progress.setMessage(getString(R.string.nf_s_set_now_remind));
					// Not cancelable, so the dialog stays up until the handler dismisses it when
					// the worker reports back.
					progress.setCancelable(false);
					progress.show();
					
					// Created on the main thread inside the listener, so handleMessage runs there.
					// what 1 means the rules were applied and what 2 means they failed.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							
							final int resCode = msg.what;
		            		AlertDialog.Builder dialog = new AlertDialog.Builder(SActivity.this);
		            		dialog.setTitle(R.string.nf_s_set_dialog_title);
		            		switch(resCode) {
		            		case 1:
		            			dialog.setMessage(R.string.nf_s_succes_remind);
		            			break;
		            		case 2:
		            			// 当模块load失败时，修改标志位为false
		            			editor.putBoolean(Constant.IS_WALL_INSMOD, false);
								editor.commit();
								dialog.setMessage(R.string.nf_fc_failue_remind_1);
								dialog.setNegativeButton(R.string.nf_btn_cul, new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										
										
									}
								});
								break;
		            		}
		            			// Both outcomes get this button, but only on failure (code 2) does
		            			// it call Verification.wallInsmod with false.
		            			dialog.setPositiveButton(R.string.nf_btn_sure, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								if(resCode == 2) {
									Handler handler = new Handler();
									Verification.wallInsmod(SActivity.this, handler, false);
								}
								
								
							}
						});
		            		dialog.show();
		            		// After success the stored value already equals the checkbox, so
		            		// nothing changes. After failure the checkbox reverts to the stored
		            		// value, and the check above sees no difference, so no second apply
		            		// starts.
		            		sNfOc.setChecked(shared.getBoolean(Constant.S_OC, true));
		            		progress.dismiss();
		            		super.handleMessage(msg);
						}
					};
					
					// Runs the cursor query and applyIptablesRules off the main thread; the result
					// comes back only through the handler.
					Thread t = new Thread(new Runnable() {
						public void run() {
							
							FwApi api = FwApi.getAPI();
		    				api.initPath();//初始化路径
		    				boolean operState = false;
		    				List<Integer> g23List = new ArrayList<Integer>();
		    				List<Integer> wifiList = new ArrayList<Integer>();
		    				boolean g23Oc = shared.getBoolean(Constant.G23_OC, true);
		    				boolean wifiOc = shared.getBoolean(Constant.WIFI_OC, true);
		    				// When the switch is turned off, both lists stay empty and are applied
		    				// as they are.
		    				if(isChecked) {
		    					Cursor cs = DbImpl.findUidsInfo(db);
		    					
		    					// Column 1 gives the uid, and columns 4 and 5 are per-app flags.
		    					// For example, with G23_OC false every uid joins g23List whatever
		    					// column 4 holds. With it true, a row whose column 4 is 0 is left
		    					// out.
		    					for(int i=0; i<cs.getCount(); i++) {
		    						cs.moveToPosition(i);
		    						int uid = cs.getInt(1);
		    						if(!g23Oc) {
		    							g23List.add(uid);
		    						}else {
		    							if(cs.getInt(4) == 1) {
		    								g23List.add(uid);
		    							}
		    						}
		    						if(!wifiOc) {
		    							wifiList.add(uid);
		    						}else {
		    							if(cs.getInt(5) == 1) {
		    								wifiList.add(uid);
		    							}
		    						}
		    					}
		    					cs.close();	    							    			
		    					operState = api.applyIptablesRules(SActivity.this, wifiList, g23List);
		    					
		    				}else {
		    					operState = api.applyIptablesRules(SActivity.this, wifiList, g23List);
		    				}
		    				
		    				// S_OC is written only on success, so after a failure it keeps its old
		    				// value.
		    				if (operState) {
		    					editor.putBoolean(Constant.S_OC, isChecked);
								editor.commit();
								
								Intent iService = new Intent(SActivity.this, MainService.class);
								iService.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				            	iService.setAction(ACTION);
				            	iService.putExtra(ISREFRESH, isChecked);
				            	// Both flags are read back after the commit, so the intent carries
				            	// the state just saved.
				            	iService.putExtra(Constant.S_OC, shared.getBoolean(Constant.S_OC, true));
				            	iService.putExtra(Constant.S_FLC, shared.getBoolean(Constant.S_FLC, true));
				            	startService(iService);
								
								handler.sendEmptyMessage(1);
								
							} else {
								handler.sendEmptyMessage(2);
							}
						}
					});
					
					t.start();
		            
				}
			}
		});
        sNfOcLL.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Tapping the row toggles the checkbox, which fires the listener above just as a
				// direct tap would.
				sNfOc.setChecked(!sNfOc.isChecked());
			}
		});
        
       
        
        
        LinearLayout sMlLL = (LinearLayout)findViewById(R.id.s_ml_ll);
        sMlLL.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
		    	AlertDialog.Builder dialog = new AlertDialog.Builder(SActivity.this);
		    	dialog.setTitle(R.string.nf_s_limit);
		    	View view = inflater.inflate(R.layout.nf_s_ml_dialog, null);
		    	final EditText editText = (EditText)view.findViewById(R.id.ml);
		    	// The limit defaults to 30 when unset, and the dialog shows the stored value.
		    	final int mlLength = shared.getInt(Constant.S_ML, 30);
		    	editText.setText(Integer.toString(mlLength));
		    	dialog.setView(view);
		    	dialog.setPositiveButton(R.string.nf_btn_sure, new DialogInterface.OnClickListener() {
		    	
		    	public void onClick(DialogInterface dialog, int which) {
		    		String lengthString = editText.getText().toString();
					// Empty input shows an error toast, and nothing is saved.
					if (lengthString == null || lengthString.equals("")||lengthString.length()<=0) {
						Toast.makeText(SActivity.this, R.string.nf_err_input, 3000).show();
					} else {
						// Compares text, not numbers. With 30 stored, "30" is skipped, while "045"
						// differs, parses to 45 and is saved.
						if(!lengthString.equals(Integer.toString(mlLength))) {
							// The limit is kept in two places, the database and preferences, and
							// both are written together. It defaults to 30 when unset.
							// A number too large for an int is rejected before either is written.
							int length;
							try {
								length = Integer.parseInt(lengthString);
							} catch (NumberFormatException e) {
								Toast.makeText(SActivity.this, R.string.nf_err_input, 3000).show();
								return;
							}
							DbImpl.updateRealTime(db, length, DataInfoSQLite.TYPE_S_ML);
							
							editor.putInt(Constant.S_ML, length);
							editor.commit();
							Toast.makeText(SActivity.this, R.string.nf_suc_input, 3000).show();
						}
				
			    }
		    	   }
		    	});
		    	dialog.show();
			}
		});
        

        
        LinearLayout sCdLL = (LinearLayout)findViewById(R.id.s_cd_ll);
        sCdLL.setOnClickListener(new View.OnClickListener() {
			// The anonymous listener keeps this field across dialogs, but each open resets it from
			// preferences.
			int setday;
			public void onClick(View v) {
				
		    	AlertDialog.Builder dialog = new AlertDialog.Builder(SActivity.this);
		    	dialog.setTitle(R.string.nf_s_sdate);
		    	// Builds 28 labels, from "1" plus the unit text up to "28" plus the unit text. The
		    	// stored value is the zero-based index, so choosing the label "3" stores 2, and
		    	// the default 0 selects the first label.
		    	String[] cdDayArray = new String[28];
		    	for(int i=0; i<cdDayArray.length; i++) {
		    		String s = String.valueOf(i+1);
		    		cdDayArray[i] = new StringBuilder(s).append(getString(R.string.nf_s_cd_day_units)).toString();
		    	}
		    	
		    	setday = shared.getInt(Constant.S_CD, 0);
		    	dialog.setSingleChoiceItems(cdDayArray, setday, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// A selection is only held here; closing the dialog without the positive
						// button saves nothing.
						setday = which;
					}
				});
		    	

		    	dialog.setPositiveButton(R.string.nf_btn_sure, new DialogInterface.OnClickListener() {
		    	
		    	public void onClick(DialogInterface dialog, int which) {
		    		

					// Writes and toasts only when the chosen index differs from the stored one.
					if(setday!=shared.getInt(Constant.S_CD, 0)) {
						
						editor.putInt(Constant.S_CD,setday);
						editor.commit();
						Toast.makeText(SActivity.this, R.string.nf_suc_input, 3000).show();
					}
				
			    }
		    	   });
		    	dialog.show();
			}
		});
        
        

        
        LinearLayout sFlcLL = (LinearLayout)findViewById(R.id.s_flc_ll);
        final CheckBox sFlcOc = (CheckBox)findViewById(R.id.s_flc);
        boolean nflc = shared.getBoolean(Constant.S_FLC, true);
        sFlcOc.setChecked(nflc);
        sFlcOc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) {
				DatabaseHelper dh = new DatabaseHelper(SActivity.this);
				dh.insertUserAppPopularityBycatagory(SActivity.this, 4442);
				dh.close();
				
				// Same guard as the main switch, but this one applies no rules and starts no
				// thread.
				if (isChecked != shared.getBoolean(Constant.S_FLC, true)) {
					// The value is committed before the intent is built, so the extras read back
					// the new state.
					editor.putBoolean(Constant.S_FLC, isChecked);
					editor.commit();
					
					Intent iService = new Intent(SActivity.this, MainService.class);
					iService.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                	iService.setAction(ACTION);
                	iService.putExtra(ISREFRESH, isChecked);
	            	iService.putExtra(Constant.S_OC, shared.getBoolean(Constant.S_OC, true));
	            	iService.putExtra(Constant.S_FLC, shared.getBoolean(Constant.S_FLC, true));
	            	startService(iService);
				}
			}
		});
        sFlcLL.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				sFlcOc.setChecked(!sFlcOc.isChecked());
			}
		});
        
        
        LinearLayout sFrocLL = (LinearLayout)findViewById(R.id.s_froc_ll);
        final CheckBox sFrocOc = (CheckBox)findViewById(R.id.s_froc);
        boolean nfroc = shared.getBoolean(Constant.S_FROC, true);
        sFrocOc.setChecked(nfroc);
        sFrocOc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				// This switch only stores its value; it notifies no service.
				if (isChecked != shared.getBoolean(Constant.S_FROC, true)) {
					editor.putBoolean(Constant.S_FROC, isChecked);
					editor.commit();
				}
			}
		});
        sFrocLL.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				sFrocOc.setChecked(!sFrocOc.isChecked());
			}
		});
        


        LinearLayout sRooperLL = (LinearLayout)findViewById(R.id.s_rooper_ll);
        sRooperLL.setOnClickListener(new View.OnClickListener() {
			// Works like the day chooser: the value is a zero-based index into the item array,
			// defaults to 2 and is reset from preferences on each open.
			int rooper;
			public void onClick(View v) {
		    	AlertDialog.Builder dialog = new AlertDialog.Builder(SActivity.this);
		    	dialog.setTitle(R.string.nf_s_rooper);
		    	rooper = shared.getInt(Constant.S_ROOPER, 2);
		    	dialog.setSingleChoiceItems(R.array.nf_s_rooper_item, rooper, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						rooper = which;
					}
				});
		    	dialog.setPositiveButton(R.string.nf_btn_sure, new DialogInterface.OnClickListener() {
		    	
		    	public void onClick(DialogInterface dialog, int which) {
		    		

					if(rooper!=shared.getInt(Constant.S_ROOPER, 2)) {
						
						editor.putInt(Constant.S_ROOPER,rooper);
						editor.commit();
						Toast.makeText(SActivity.this, R.string.nf_suc_input, 3000).show();
					}
				
			    }
		    	   });
		    	dialog.show();
			}
		});
        
        

    }
    
    
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate.
		db.close();
		super.onDestroy();
	}

}
