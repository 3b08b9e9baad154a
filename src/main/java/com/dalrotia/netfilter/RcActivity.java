/*
 * Shows each app recorded in the uid database as a list row with its icon, name, used traffic and
 * a checkbox, and applies the checkbox choices as per-uid mobile and Wi-Fi network rules through
 * FwApi. onCreate fills or reuses UID_INFO_TABLE on a worker thread, loads a cursor and the
 * uid-to-state map disableUids, then messages the main-thread handler, which builds the adapter.
 * After that, refMainSize reloads both every 10 seconds unless isSetting is set. A checkbox tap
 * updates disableUids and calls setAppNetConnect, which applies the rules off the main thread,
 * stores them on success and reloads from the database either way. Tapping a row opens viewCurve,
 * a dialog whose two runnables on refUidHandler poll that uid's totals and per-second traffic
 * until OK is pressed.
 */
package com.dalrotia.netfilter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.firewall.sdk.FwApi;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.config.StateMoblieWifi;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;
import com.dalrotia.netfilter.util.Verification;
import com.dalrotia.widget.CurveView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * 联网管理
 */
public class RcActivity extends CommActivity {

        /**
         * Class name used as the intent action when onResume and onPause notify MainService.
         */
        public static final String ACTION = RcActivity.class.getName();

        /**
         * Extra key for the boolean sent to MainService: true from onResume, false from onPause.
         */
        public final static String ISREFRESH = "isRefresh"; 

        public final static String IDSTRING = "1";
        

        // 数据库中UID信息的列表
        private Cursor cs;

        // 自定义适配器
        private SimpleCursorAdapter sAdapter;

        // 数据库
        private DataInfoSQLite db;

        // 应用程序列表
        private ListView list;
        // 标志:正在设置应用程序网络
        private boolean isSetting = false;

        // 联网管理配置文件
        private SharedPreferences shared;

        // 联网管理配置文件编辑接口
        private SharedPreferences.Editor editor;

        // 填充
        private LayoutInflater inflater;

        // 设置操作标志
        private int oper_state = 0;

        // 禁用的 uids
        private Map<Integer, StateMoblieWifi> disableUids;
        
        //设置刷新
        private Runnable refMainSize;
        
        //刷新size
        private Runnable refUidSize;
        //刷新
        private Runnable refUidCurve;
        
        /**
         * Created with the activity on the main thread, so the runnables viewCurve posts to it
         * (refUidSize every 10 s, refUidCurve every second) run on the main thread and may touch
         * the dialog's views. Only the dialog's OK button removes them.
         */
        private Handler refUidHandler = new Handler();
        /** Builds the list and runs its 10 s refresh, refMainSize, which onDestroy removes. */
        private Handler handler;
        
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                // A first Back press (repeat count 0) returns false without calling super, so the
                // base class's onKeyDown handling of Back is skipped. Other keys and repeated
                // presses go to super.
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                                && event.getRepeatCount() == 0) {
                        return false;
                }
                return super.onKeyDown(keyCode, event);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.nf_rc_main);
            
                // Passes 222 to DatabaseHelper.insertUserAppPopularityBycatagory and closes the
                // helper at once. The button, the checkbox and the curve dialog repeat this
                // pattern with 2223, 2224 and 2221.
                DatabaseHelper dh = new DatabaseHelper(this);
                dh.insertUserAppPopularityBycatagory(this, 222);
                dh.close();

                // Declared final so the handler below can dismiss it once the list adapter is set.
                final ProgressDialog progress = new ProgressDialog(this);


                shared = getSharedPreferences(Constant.SETTING_SP,
                                Context.MODE_PRIVATE);
                // One editor is kept for the activity. The first-run worker thread and the failure
                // dialog in setAppNetConnect both write through it and commit.
                editor = shared.edit();

                
                // Starts empty. DbImpl.getUidsState receives it and returns the map that replaces
                // it, once per cursor load.
                disableUids = new HashMap<Integer, StateMoblieWifi>();
                

                LinearLayout fmMainCxglLinearLayout = (LinearLayout)findViewById(R.id.FmMainCxglLinearLayout);
                fmMainCxglLinearLayout.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v){
                                // A network state of 0 only shows a toast. Any other value runs
                                // downApp and then records code 2223.
                                if( Verification.getNetworkState(RcActivity.this) == 0 )
                                {
                                        Toast.makeText(RcActivity.this, R.string.remind_no_network, 3000).show();
                                }else
                                {                                       
                                        downApp();
                                        DatabaseHelper dh = new DatabaseHelper(RcActivity.this);
                                        dh.insertUserAppPopularityBycatagory(RcActivity.this, 2223);
                                        dh.close();
                                }
                        }
                });
                
                // The worker thread below sets this to true after the first full rebuild, so later
                // launches skip the rebuild and show the shorter loading text.
                final boolean hasUpdate = shared.getBoolean(
                                Constant.DATA_IS_UPDATE, false);
                
                if( hasUpdate )
                {
                        progress.setMessage(getString(R.string.nf_rc_loading));
                }else
                {
                        progress.setMessage(getString(R.string.nf_rc_loading_long));
                }
                
                // The dialog stays up until the handler's first message has built the adapter.
                progress.show();

                list = (ListView) findViewById(R.id.list);
                list.setDivider(null);


                inflater = LayoutInflater.from(this);

                View listHeader = inflater.inflate(R.layout.nf_rc_list_header,
                                null);
                View listFooter = inflater.inflate(R.layout.nf_rc_list_footer,
                                null);
                // setOnClickListener marks a view clickable even when given null, so taps on the
                // header and footer are absorbed by them and do nothing.
                listHeader.setOnClickListener(null);
                listFooter.setOnClickListener(null);
                list.addHeaderView(listHeader);
                list.addFooterView(listFooter);
                db = new DataInfoSQLite(this);

                // Created on the main thread, so the worker's message is handled there. Each
                // message builds a new adapter over the cs that was loaded just before the message
                // was sent.
                handler = new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                                // SimpleCursorAdapter itself binds only the NAME column, into
                                // R.id.text. The icon, checkbox, traffic text and row click are
                                // handled in bindView below.
                                sAdapter = new SimpleCursorAdapter(
                                                RcActivity.this, R.layout.nf_rc_list_item,
                                                cs, new String[] { DataInfoSQLite.NAME },
                                                new int[] { R.id.text }) {
                                        PackageManager pm = getPackageManager();

                                        @Override
                                        public void bindView(View view, Context context,
                                                        Cursor cursor) {
                                                // List rows are recycled, so every view state set
                                                // below is assigned again on each bind rather than
                                                // kept from the previous row. This covers the
                                                // cleared icon on failure and both click listeners.
                                                super.bindView(view, context, cursor);
                                                // 显示应用程序的图标
                                                final ImageView img = (ImageView) view
                                                                .findViewById(R.id.img);
                                             
                                                final CheckBox remCheck = (CheckBox) view
                                                                .findViewById(R.id.rem_check);             
                                                
                                                
                                                // Column 2 holds the package name and column 1 the
                                                // uid. If the package is gone, getApplicationIcon
                                                // throws, and the row still binds with no icon.
                                                String pckName;
                                                try {
                                                        pckName = cursor.getString(2);
                                                        Drawable icon = pm
                                                                        .getApplicationIcon(pckName);
                                                        if (icon != null) {
                                                                img.setImageDrawable(icon);
                                                        } else {
                                                                img.setImageDrawable(null);
                                                        }
                                                } catch (Exception e) {
                                                        img.setImageDrawable(null);
                                                }
                                                final int uid=cursor.getInt(1);
                                               
                                                // bindView expects an entry in disableUids for every
                                                // uid in the cursor. The map is filled by
                                                // getUidsState from the same cursor each time cs is
                                                // reloaded.
                                                remCheck.setChecked(disableUids.get(uid).isStat());
                                                // A checked box means stat is true and both G23 and
                                                // WIFI are false, so that uid goes into neither list
                                                // given to applyIptablesRules. For example, ticking
                                                // uid 10050 stores stat true, g23 false and wifi
                                                // false.
                                                remCheck
                                                                .setOnClickListener(new View.OnClickListener() {
                                                                        
                                                                        public void onClick(View v) {
                                                                                // Set before the state changes so that refMainSize
                                                                                // leaves the cursor and disableUids alone until
                                                                                // setAppNetConnect clears it. Otherwise a 10 s
                                                                                // reload could rebuild disableUids from the database
                                                                                // before the toggled entry is applied.
                                                                                isSetting = true;
                                                                                
                                                                                disableUids.get(uid).setStat(remCheck
                                                                                      .isChecked());
                                                                                
                                                                                //取反
                                                                                disableUids.get(uid).setG23(!remCheck
                                                                                        .isChecked());
                                                                                disableUids.get(uid).setWifi(!remCheck
                                                                                        .isChecked());
                                                                                        
                                                                                DatabaseHelper dh = new DatabaseHelper(RcActivity.this);
                                                                                dh.insertUserAppPopularityBycatagory(RcActivity.this, 2224);
                                                                                dh.close();
                                                                                
                                                                                // Applies the whole map, not only this uid.
                                                                                setAppNetConnect();
                                                                        }
                                                                });

                                                //显示已用流量
                                                long size[] = DbImpl.queryUidDR(db, uid);
                                                TextView info = (TextView) view
                                                                .findViewById(R.id.info);
                                                // size[1] picks the label. A value of 0 or less
                                                // shows 0K, and 1 to 1023 shows 1K so that a small
                                                // nonzero amount is not shown as zero. Values of
                                                // 1024 or more go through Verification.formatSize.
                                                // For example, 500 gives 1K.
                                                if( size[1] <= 0 )
                                                {                                             
                                                        info.setText(String.format(
                                                                        getString(R.string.nf_rc_has_usered),"0K"));
                                                }else if( size[1] < 1024 )
                                                {
                                                        info.setText(String.format(
                                                                        getString(R.string.nf_rc_has_usered),"1K"));
                                                }else
                                                {
                                                        info.setText(String.format(
                                                                        getString(R.string.nf_rc_has_usered),Verification.formatSize(size[1])));
                                                }

                                                //显示投影曲线
                                                final TextView name = (TextView) view
                                                                .findViewById(R.id.text);
                                                // Captured per bind so the row's click opens the
                                                // curve for this row's package and uid, using the
                                                // icon and name already shown in the row.
                                                final String pName=cursor.getString(2);
                                                view.setOnClickListener(new View.OnClickListener() {
                                                        
                                                        public void onClick(View v) {
                                                                viewCurve(img.getDrawable(),name.getText().toString(),pName,uid);
                                                        }
                                                        
                                                });
                                        }
                                };
                                // Set each time a message arrives. Later reloads go through
                                // changeCursor on this adapter instead.
                                list.setAdapter(sAdapter);
                                progress.dismiss();
                                super.handleMessage(msg);
                        }
                };
                
                // Reloads cs and disableUids every 10 s on the main thread and passes the new
                // cursor to changeCursor, which closes the old one. It skips the reload while
                // sAdapter is null or isSetting is true, but it always reposts itself until
                // onDestroy removes it.
                refMainSize = new Runnable() {
                        
                        public void run() {
                                if( sAdapter != null && !isSetting ){
                                        cs = DbImpl.findUidsInfo(db);
                                        disableUids = DbImpl.getUidsState(disableUids, cs);
                                        sAdapter.changeCursor(cs);
                                }
                                handler.postDelayed(refMainSize, 10000);
                        }
                };
                // The database work runs off the main thread. cs and disableUids are assigned
                // before the message is sent, so the handler builds the adapter over the loaded
                // data.
                Thread t = new Thread(new Runnable() {

                        public void run() {
                                // When DATA_IS_UPDATE is false, the table is emptied and
                                // DbImpl.refresh fills it again, after which the flag is committed
                                // as true.
                                if (!hasUpdate) {
                                        db.delete(DataInfoSQLite.UID_INFO_TABLE,
                                                        null, null);
                                        DbImpl.refresh(getApplicationContext(),
                                                        db);
                                        editor.putBoolean(
                                                        Constant.DATA_IS_UPDATE,
                                                        true);
                                        editor.commit();
                                }
                                cs = DbImpl.findUidsInfo(db);
                                disableUids = DbImpl.getUidsState(disableUids, cs);
                                handler.sendEmptyMessage(0);
                                // Queued after the message, so the message that sets sAdapter is
                                // handled before the first periodic reload.
                                handler.postDelayed(refMainSize, 10000);

                        }
                });
                t.start();
        }

        /**
         * 设置应用程序网络权限
         */
        private void setAppNetConnect() {
                
                // S_OC defaults to true. When it is false, nothing is applied: there is no apply
                // thread, so isSetting is cleared here, and OK reloads the stored states.
                final boolean nfOc = shared.getBoolean(Constant.S_OC, true);
                
                if( !nfOc )
                {
                        isSetting = false;
                        AlertDialog.Builder dialog = new AlertDialog.Builder(RcActivity.this);
                       
                        dialog.setTitle(R.string.nf_s_set_dialog_title);
                        dialog.setMessage(R.string.nf_fm_remind_1);
                        dialog.setPositiveButton(R.string.nf_btn_sure,new DialogInterface.OnClickListener(){

                                public void onClick(DialogInterface dialog, int which) {
                                      // Replaces the toggled in-memory state with the stored one
                                      // and rebinds, so the tapped box returns to its stored
                                      // value. Because isSetting is already false, a refMainSize
                                      // run before OK is pressed does the same.
                                      cs = DbImpl.findUidsInfo(db);
                                      disableUids = DbImpl.getUidsState(disableUids, cs);
                                      sAdapter.changeCursor(cs);
                                }
                                
                        });
                        dialog.show();
                        
                }else
                {
                        // Not cancelable, so the user cannot leave the wait while the rules are
                        // applied. The handler below dismisses it.
                        final ProgressDialog dialog = new ProgressDialog(RcActivity.this);
                        dialog.setCancelable(false);
                        dialog.setMessage(getString(R.string.nf_fc_apply_remind));
                        dialog.show();
                        // This local handler hides the field of the same name. It is created on
                        // the main thread, so the apply thread's message runs the result UI there.
                        final Handler handler = new Handler() {

                                public void handleMessage(Message msg) {
                                        // The apply thread reloaded cs just before sending the
                                        // message, so the rows show the stored states: the new
                                        // ones after success and the previous ones after failure.
                                        sAdapter.changeCursor(cs);

                                        dialog.dismiss();
                                        // Cleared only after the rebind, so refMainSize resumes
                                        // its reloads once the result is shown.
                                        isSetting = false;

                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                                        RcActivity.this);
                                        alertDialog
                                                        .setTitle(R.string.nf_fc_oper_title);
                                        // oper_state 0 means applyIptablesRules returned true, and
                                        // 1 means it returned false or threw. Only the failure
                                        // message gets an extra negative button, which does
                                        // nothing beyond closing the dialog.
                                        if (oper_state == 0) {
                                                alertDialog
                                                                .setMessage(R.string.nf_fc_oper_info);

                                        } else {
                                                alertDialog
                                                                .setMessage(R.string.nf_fc_failue_remind_1);
                                                alertDialog
                                                                .setNegativeButton(
                                                                                R.string.nf_btn_cul,
                                                                                new AlertDialog.OnClickListener() {

                                                                                        public void onClick(
                                                                                                        DialogInterface dialog,
                                                                                                        int which) {

                                                                                        }

                                                                                });
                                        }
                                        alertDialog
                                                        .setPositiveButton(
                                                                        R.string.nf_btn_sure,
                                                                        new AlertDialog.OnClickListener() {

                                                                                public void onClick(
                                                                                                DialogInterface dialog,
                                                                                                int which) {

                                                                                        // On failure, OK commits IS_WALL_INSMOD as false
                                                                                        // before calling Verification.wallInsmod with false
                                                                                        // and a new main-thread Handler. On success, OK only
                                                                                        // closes the dialog.
                                                                                        if (oper_state != 0) {
                                                                                                editor
                                                                                                                .putBoolean(
                                                                                                                                Constant.IS_WALL_INSMOD,
                                                                                                                                false);
                                                                                                editor
                                                                                                                .commit();
                                                                                                Handler handler = new Handler();
                                                                                                //关闭防火墙模块回调函数为false
                                                                                                Verification
                                                                                                                .wallInsmod(
                                                                                                                                RcActivity.this,
                                                                                                                                handler,
                                                                                                                                false);
                                                                                        }
                                                                                }

                                                                        });

                                        alertDialog.show();

                                        super.handleMessage(msg);
                                }

                        };
                        Thread t = new Thread(new Runnable() {

                                public void run() {
                                        
                                        // Runs on the worker thread. FwApi is fetched and initPath
                                        // is called before each apply.
                                        FwApi api = FwApi.getAPI();                                        
                                        api.initPath();
//                                      获取打开的wifi，g23列表
                                        List<Integer> wifi_list = new ArrayList<Integer>();
                                        List<Integer> g23_list = new ArrayList<Integer>();
                                        // Builds the lists from every entry in disableUids. A uid
                                        // goes into g23_list when its G23 flag is true and into
                                        // wifi_list when its WIFI flag is true, so a uid can be in
                                        // both lists, one or neither.
                                        for(Map.Entry<Integer, StateMoblieWifi> item : disableUids.entrySet()){
                                                if( item.getValue().isG23() ){
                                                        g23_list.add(item.getKey());
                                                }
                                                if( item.getValue().isWifi() ){
                                                        wifi_list.add(item.getKey());
                                                }
                                        }
                                        boolean oper;
                                        try {
                                                // Both the returned value and an exception set
                                                // oper_state, which the result handler reads later.
                                                // The database is written only when the call returns
                                                // true.
                                                oper = api.applyIptablesRules(RcActivity.this,wifi_list,g23_list);
                                                if( oper ){
                                                        oper_state = 0;
                                                        // One ContentValues is reused. clear() drops the
                                                        // previous uid's values before G23 and WIFI are put
                                                        // for the next, and each row is matched by UID equal
                                                        // to the map key.
                                                        ContentValues cv = new ContentValues();
                                                        for(Map.Entry<Integer, StateMoblieWifi> item : disableUids.entrySet()){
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
                                        // Reloaded whether or not the apply succeeded, so
                                        // disableUids is rebuilt from the database. After a
                                        // failure, the database still holds the previous states.
                                        cs = DbImpl.findUidsInfo(db);
                                        disableUids = DbImpl.getUidsState(disableUids, cs);
                                        handler.sendEmptyMessage(0);
                                }
                        });
                        t.start();
                }

        }

        /**
         * 查看联网流量曲线图
         */
        public void viewCurve(Drawable icon, String name, String pckName, final int uid) {
                
                DatabaseHelper dh = new DatabaseHelper(RcActivity.this);
                dh.insertUserAppPopularityBycatagory(RcActivity.this, 2221);
                dh.close();
                
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                
                // Not cancelable, so the dialog can only be closed with OK, which is where both
                // polling runnables are removed.
                dialog.setCancelable(false);
                
                if(icon != null){

                        // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables with no
                        // intrinsic size. Such an icon is left off the dialog rather than drawn
                        // into an empty bitmap.
                        int width = icon.getIntrinsicWidth();
                        int height = icon.getIntrinsicHeight();
                        if (width > 0 && height > 0) {

                                // A translucent or transparent icon gets ARGB_8888 to keep its
                                // alpha. An opaque one uses RGB_565, which has no alpha channel.
                                Bitmap bitmap = Bitmap.createBitmap(width, height,
                                                icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                                                : Bitmap.Config.RGB_565);
                                     

                                Canvas canvas = new Canvas(bitmap);
                                icon.setBounds(0, 0, width, height);
                                icon.draw(canvas);
                       
                                // Scaled to 32 by 32 pixels without filtering for the dialog's
                                // title icon. The bitmap drawn above is only an intermediate.
                                bitmap = Bitmap.createScaledBitmap(bitmap, 32, 32, false);
                                dialog.setIcon(new BitmapDrawable(bitmap));
                        }
                }
                dialog.setTitle(name+getString(R.string.nf_rc_cvur_name_unit));

                View view = inflater.inflate(R.layout.nf_rc_dialog, null);

                final TextView dInfo = (TextView) view.findViewById(R.id.d_size);
                final TextView unitsText = (TextView) view
                                .findViewById(R.id.nf_rc_h_units);
                
                final CurveView curveView = (CurveView) view
                                .findViewById(R.id.wifi_curve);

                // The curve data maps Color.GREEN to mTotal. refUidCurve appends one sample per
                // second to mTotal and invalidates curveView to redraw it.
                HashMap<Integer, Queue<Integer>> data = new HashMap<Integer, Queue<Integer>>();

                final LinkedList<Integer> mTotal = new LinkedList<Integer>();
                
                data.put(Color.GREEN, mTotal);
                
                curveView.init(data, 50, 100);
                
                //定时获取该应用程序的流量使用情况
                refUidSize = new Runnable() {
                        
                        public void run() {
                                // The dialog shows index 0 from queryUidDR, while the list rows
                                // show index 1. The text refreshes every 10 s until OK removes the
                                // runnable.
                                long dSize = DbImpl.queryUidDR(db, uid)[0];
                                String dSizeString = Verification.formatSize(dSize);
                                dInfo.setText(String.format(getString(R.string.nf_rc_d_size), dSizeString));
                                
                                refUidHandler.postDelayed(refUidSize, 10000);
                        }
                };
                
                // Fetched and initialised once per dialog. refUidCurve reads this uid's counters
                // through it.
                final FwApi api = FwApi.getAPI();                                        
                api.initPath();
                //定时获取该应用程序的当前流量
                refUidCurve = new Runnable() {
                        
                        // Fields of the runnable, so temp survives between ticks. After each tick
                        // it holds the last total, and during a tick it briefly holds the delta.
                        long in, out, total;
                        long temp = 0;
                        
                        public void run() {
                                // The counters are read every second. A tick whose read fails is
                                // skipped, so the next delta is taken against the last good total.
                                api.setupDevice(RcActivity.this);
                                in = 0;
                                out = 0;
                                try {
                                        in = api.getUIDRxBytes(uid);
                                        out = api.getUIDTxBytes(uid);
                                } catch (Exception e) {
                                        refUidHandler.postDelayed(refUidCurve, 1000);
                                        return;
                                }                                                
                                total = in + out;
                                temp = total - temp;
                                // total is the cumulative received plus sent bytes, and temp
                                // becomes the bytes since the last good tick. temp equals total
                                // only when the previous total was 0, as on the first successful
                                // tick. That tick plots 1 and shows 0K/S instead of treating the
                                // whole cumulative count as one second's traffic. Other ticks plot
                                // temp/1024+1, so a zero delta also plots 1.
                                if( temp == total ){
                                        mTotal.offer(1);
                                        //更新下载速度显示
                                        unitsText.setText(String.format(getString(R.string.nf_fm_h_units),"0K/S"));
                                }else{
                                        //更新曲线显示                                        
                                        mTotal.offer((int)(temp/1024)+1);
                                        //根据流量得到合适的单位     
                                        if( temp < 1025 )
                                        {
                                                // Deltas under 1025 bytes read as 0K/S, and larger
                                                // ones are formatted. For example, totals going from
                                                // 204800 to 307200 give a delta of 102400, plotted
                                                // as 102400/1024+1 = 101 and shown as
                                                // formatSize(102400) per second.
                                                unitsText.setText(String.format(getString(R.string.nf_fm_h_units),"0K/S"));
                                        }else
                                        {
                                                unitsText.setText(String.format(getString(R.string.nf_fm_h_units),
                                                                Verification.formatSize(temp)+"/S"));
                                        }
                                        
                                }
                                if( data != null ){
                                        curveView.invalidate();
                                }
                                // Kept as the baseline for the next tick's delta.
                                temp = total;
                                // Reposts every second until OK removes it. A failed read also
                                // reposts, without touching temp.
                                refUidHandler.postDelayed(refUidCurve, 1000);
                        }
                };
                //通知显示
                refUidHandler.post(refUidSize);
                // The totals show at once, while the first curve sample waits one second.
                refUidHandler.postDelayed(refUidCurve,1000);
                dialog.setView(view);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {

                                        }

                                });

                dialog.setPositiveButton(R.string.nf_btn_sure,
                                new DialogInterface.OnClickListener() {
                                        
                                        public void onClick(DialogInterface dialog, int which) {
                                                // Both runnables repost themselves, so removing them
                                                // here is what stops the polling when the dialog
                                                // closes.
                                                refUidHandler.removeCallbacks(refUidSize);
                                                refUidHandler.removeCallbacks(refUidCurve);
                                        }
                                });

                dialog.show();

                Handler handler = new Handler() {
                        public void handleMessage(android.os.Message msg) {

                                super.handleMessage(msg);
                        }
                };
                new Thread(new Runnable() {
                        @Override
                        public void run() {
                                handler.sendEmptyMessage(0);
                        }
                }).start();
        }

        @Override
        protected void onResume() {
                // Tells MainService, through ACTION and ISREFRESH true, that this screen is in
                // front. onPause sends the same intent with false.
                Intent iService = new Intent(this, MainService.class);
                iService.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                iService.setAction(ACTION);
                iService.putExtra(ISREFRESH, true);
                startService(iService);
                super.onResume();
        }

        @Override
        protected void onPause() {
                Intent iService = new Intent(this, MainService.class);
                iService.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                iService.setAction(ACTION);
                iService.putExtra(ISREFRESH, false);
                startService(iService);
                super.onPause();
        }

        @Override
        protected void onDestroy() {
                // The database is closed here, after all the queries above have run against it. The
                // list refresh stops, and the list's cursor is closed.
                handler.removeCallbacks(refMainSize);
                if (cs != null) {
                        cs.close();
                }
                db.close();
                super.onDestroy();
        }
}
