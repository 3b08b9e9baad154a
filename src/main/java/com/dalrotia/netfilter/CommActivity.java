/*
 * Base activity that sends the user to a separate program-management app, launching its
 * StartLoadingActivity when that app is installed and otherwise starting DownApp.checkVersion with
 * this activity's handler. The handler drives a single ProgressDialog from messages that show it,
 * dismiss it or finish the activity. The dialog's button sets the static isCancelDownload flag,
 * which downApp resets to false on each call.
 */
package com.dalrotia.netfilter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Message;

import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.DownApp;

public class CommActivity extends Activity {

	/**
	 * The handler reacts to these what values; any other value only reaches the default Handler
	 * handling.
	 */
	public static final int MSG_DISMISS_PROGRESS = 2;
	public static final int CONTINUE = 264;
	public static final int MSG_SHOW_PROGRESS = 9;
	
	public static int progressCount = 0;
	/**
	 * Static, so one flag is shared by every instance and readable through the class name.
	 */
	public static boolean isCancelDownload = false;
	/**
	 * The one dialog the handler manages; null means the handler has none open.
	 */
	ProgressDialog progress;
	
	public void downApp() {
		 
		PackageManager manager = this.getPackageManager();
		isCancelDownload = false;
		try {
			// getPackageInfo throws NameNotFoundException when the package is missing, so the
			// catch branch is the usual route to the download check.
			PackageInfo info = manager.getPackageInfo("com.dalrotia.cxgl.programmanage", 0);
            if(info!=null){
            	ComponentName comp = new ComponentName("com.dalrotia.cxgl.programmanage", "com.dalrotia.cxgl.programmanage.main.StartLoadingActivity");
				Intent intent=new Intent();
				intent.setComponent(comp);
				intent.setAction("android.intent.action.VIEW");
				startActivity(intent);
            }else{
            	DownApp.checkVersion(this, handler, Constant.DOWN_APP_URL);
            }
        } catch (NameNotFoundException e) {
        	DownApp.checkVersion(this, handler, Constant.DOWN_APP_URL);
        }  
	}
	
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) { 
			
			switch (msg.what) {
			
			case MSG_DISMISS_PROGRESS:
				if (progress != null) {
					progress.dismiss();
					progress = null;
				}
				break;
				

			case CONTINUE:
				finish();
				break; 
				
			case MSG_SHOW_PROGRESS: 
				// A show request while a dialog already exists becomes a dismiss request, so two
				// show messages in a row close the dialog.
				if (progress == null) { 
					progress = new ProgressDialog(CommActivity.this);
					progress.setMessage(getResources().getText(R.string.down_waiting));
					progress.setButton(getString(R.string.nf_update_remind_6),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									isCancelDownload = true; 
									progress.dismiss();
								}
							});
					progress.setIndeterminate(true);
					// Back cannot close the dialog, so its button is the only way for the user to
					// close it.
					progress.setCancelable(false);
					progress.show();
				} else {
					handler.sendEmptyMessage(MSG_DISMISS_PROGRESS);
				}
				break; 
			}
			super.handleMessage(msg);
		}
	};

	
}
