/*
 * Builds and drives a floating window showing total download and upload speed, a network-type
 * icon, a bar of mobile data used against a limit, and a drop-down list of the three apps with
 * most traffic. The constructor wires the views and starts refSpeedRunnable, a once-per-second
 * tick on handler. Each tick samples byte counters from FwApi, formats speeds and ranks apps
 * through refAppSpeed; every twelfth tick it also rebuilds the app set and the bar. Clicks restart
 * a ten-second timer that collapses the list, and addWindowsView and removedWindowsView start and
 * stop the tick along with adding or removing the window.
 */
package com.dalrotia.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dalrotia.firewall.sdk.FwApi;
import com.dalrotia.netfilter.R;
import com.dalrotia.netfilter.TempRcActivity;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;
import com.dalrotia.netfilter.util.Verification;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesktopFlawView {
    private DesktopFloatWidget floatViewWidget;
    private ActivityManager am;
    private PackageManager pm;
    /**
     * One entry per uid, built by getAppList; each UidInfo keeps its own byte baseline between
     * ticks.
     */
    private Map<Integer,UidInfo> appMap;
    private TextView headText;

    /**
     * Given in dp and multiplied by screen density in the constructor; widthTemp holds the
     * full-bar width passed to refProgress.
     */
    private int floatTitleWidth=200;
    private int floatTitleLongWidth=200;
    private int marginLeft=20;
    private int widthTemp =0;
    private FwApi api;
    private View floatView;
    private Handler handler = null;
    private ListView listView;
    private SimpleAdapter adapter;
    /**
     * Rows for the adapter, rebuilt each tick by refAppSpeed; each row is the map object owned by
     * a UidInfo.
     */
    private List<Map<String, String>> data;
    /**
     * Time of the previous tick in elapsedRealtime ms; the tick briefly reuses it for the elapsed
     * interval before storing the new time.
     */
    private long timer;
    protected Runnable refSpeedRunnableTemp;
    protected Runnable refSpeedRunnable;

    /**
     * Total {received, sent} bytes at the previous tick, subtracted from the current totals to get
     * per-second speeds.
     */
    private long[] tempSize = new long[2];
    /**
     * Records whether the tick last showed floatView, so show and hide only touch the view on a
     * change.
     */
    boolean isShowFlagPrg = true;
    /**
     * Elapsed ms of the last tick, used by the adapter to turn a row's byte delta into bytes per
     * second.
     */
    private long refAppSpeedTimer;
    private long g23_in;
    private long g23_out;
    private long wifi_in;
    private long wifi_out;
    private DataInfoSQLite db;
    private String unit ="K/S";
    /**
     * Bytes per megabyte; refProgress scales the stored limit by it.
     */
    private int mSize  =1024*1024;
    private Context context;
    private Runnable refViewStateRunnable;
    public DesktopFlawView(Context c,DataInfoSQLite database,FwApi fwApi, Handler hd) {
        context=c;
        
        db =database;
        
        api = fwApi;
        
        floatViewWidget =new DesktopFloatWidget(context, R.layout.desktop_float_view, R.id.float_ll);
        am= (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        pm = context.getPackageManager(); 
        appMap = new HashMap<Integer,UidInfo>();
        floatView=floatViewWidget.getView();
        // Converts dp values to pixels; e.g. 200 dp at density 2 becomes 400 px.
        floatTitleWidth=(int)(floatTitleWidth*floatViewWidget.getMetrics().density);
        floatTitleLongWidth=(int)(floatTitleLongWidth*floatViewWidget.getMetrics().density);
        marginLeft=(int)(marginLeft*floatViewWidget.getMetrics().density);
        widthTemp = floatTitleWidth;
        listView = (ListView) floatViewWidget.getView().findViewById(R.id.list_view);
    //        close_remind_ll
        final LinearLayout closeRemindLL =(LinearLayout) floatView.findViewById(R.id.close_remind_ll);
       
        final LinearLayout progressLL =(LinearLayout) floatView.findViewById(R.id.nf_progress);
        final ImageView netStateImg =(ImageView) floatView.findViewById(R.id.nf_net_state_img);
        final TextView upSpeedText=(TextView) floatView.findViewById(R.id.total_speed_up);
        final TextView downSpeedText=(TextView) floatView.findViewById(R.id.total_speed_down);
        DecimalFormat df1 = new DecimalFormat("###.0");
        // Layout for the usage bar: 34 dp high with 6 dp top and 20 dp left margins; refProgress
        // only changes its width.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(34*floatViewWidget.getMetrics().density));
        lp.topMargin = (int) (6*floatViewWidget.getMetrics().density);
        lp.leftMargin=(int)(20*floatViewWidget.getMetrics().density);
        final Button sureCloseBtn = (Button) floatViewWidget.getView().findViewById(R.id.float_sure_close_sure);
        final Button cancelCloseBtn = (Button) floatViewWidget.getView().findViewById(R.id.float_cenelclose_sure);
        final ImageButton closeBtn = (ImageButton) floatViewWidget.getView().findViewById(R.id.close_float_btn);
        headText = (TextView)floatViewWidget.getView().findViewById(R.id.head_text);
        headText.setText(R.string.nf_float_remind_hight_three_app_no);
        // A zero-height header row; the adapter still receives its own positions, so
        // data.get(position) in getView matches the row.
        TextView listHead = new TextView(context);
        listHead.setHeight(0);
        listView.addHeaderView(listHead);
        refProgress(progressLL, lp, widthTemp);
        data = new ArrayList<Map<String,String>>();
        // Binds only the name directly; getView fills icon, speed text and checkbox from the pkg
        // and speed keys of the same row map.
        adapter =new SimpleAdapter(context, data, R.layout.desktop_float_view_item,
                new String[] {"name" },
                new int[] { R.id.name}
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // check
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.state_checkbox);
                ImageView imgIcon = (ImageView) view.findViewById(R.id.icon);
                TextView speedText=(TextView) view.findViewById(R.id.speed);
                try {
                    // A package removed since the list was built throws NameNotFoundException and
                    // leaves the row without an icon.
                    imgIcon.setImageDrawable(pm.getApplicationIcon(data.get(position).get("pkg")));
                } catch (PackageManager.NameNotFoundException e) {
                    imgIcon.setImageDrawable(null);
                }
                long speed=Long.parseLong(data.get(position).get("speed"));
                // Bytes gathered over the last tick become bytes per second; e.g. 3072 bytes over
                // 1500 ms gives 2048, shown as 2.0.
                speed= speed*1000/refAppSpeedTimer;
                // Zero shows 0 unchecked, under 1126 B/s shows 1, anything higher shows kilobytes
                // with one decimal; a checked box marks any traffic.
                if(speed==0){
                    checkbox.setChecked(false);
                    speedText.setText("0");
                    
                }else if (speed<1126) {
                    checkbox.setChecked(true);
                    speedText.setText("1");
                } else{
                    speedText.setText(df1.format(speed/1024.0));
                    checkbox.setChecked(true);
                }
                
                // Touching a row only postpones the automatic collapse.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetHideTime();
    
                    }
                });
                return view;
            }
        }; 
        tempSize = getTotalSize();
        timer = SystemClock.elapsedRealtime();
        getAppList();
        // Created without a looper argument, so it posts to the looper of the constructing thread;
        // it is used only to schedule runnables.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        refSpeedRunnableTemp =new Runnable() {
            
            @Override
            public void run() {
            }
        };
        refSpeedRunnable=new Runnable() {
               
            // Counts ticks 1..12; the value 11 triggers the app-list rebuild and the bar refresh.
            int refProgressTime = 0;
               
            long[] total = new long[2];
            long[] size = new long[2];
            // Rises by one for each direction under 500 B/s and drops to 0 whenever a direction
            // reaches 500; see the hide check below.
            int countZero = 0;
            int netState = 0;
               
            @Override
            public void run() {
                // While the window is being dragged, counters are not sampled and the tick retries
                // after 300 ms; the next measured interval then covers the whole wait.
                if (floatViewWidget.isMoving()) {
                
                    handler.postDelayed(refSpeedRunnable, 300);
                } else {
                    netState = Verification.getNetworkState(context);
                    // 0 means no network, 1 Wi-Fi, and any other value is treated as mobile.
                    switch (netState) {
                    case 0:
                        netStateImg.setBackgroundResource(R.drawable.nf_no_net_icon);
                        break;
                    case 1:
                        netStateImg.setBackgroundResource(R.drawable.nf_wifi_icon);
                        break;
                
                    default:
                        //g23
                        netStateImg.setBackgroundResource(R.drawable.nf_g23_icon);
                        break;
                    }
                
                    total = getTotalSize();
                    if (refProgressTime % 12 == 11) {
                        // A rebuild replaces every UidInfo with a fresh baseline, so the
                        // refAppSpeed right after it reports near-zero speeds for that tick.
                        getAppList();
                    }
                    // The per-app baselines move every tick, shown or not, so an opened list shows
                    // one tick's traffic.
                    refAppSpeed();
                    long temp = SystemClock.elapsedRealtime();
                    // timer briefly holds the elapsed ms since the previous tick; it is set back
                    // to a time stamp at the end of the tick.
                    timer = temp - timer;
                    refAppSpeedTimer = timer;
                    // Bytes per second; e.g. 5120 bytes over 2000 ms gives 2560.
                    size[0] = (total[0] - tempSize[0]) * 1000 / timer;
                    // Under 500 B/s counts as idle and shows 0. From 500 to 1023 the pattern ###.0
                    // prints a value like .7 with no leading digit, so 0 is prepended except for
                    // 1.0, which rounding yields near 1024; e.g. 700 B/s is 0.68 K, printed .7,
                    // shown 0.7K/S.
                    if (size[0] < 500) {
                        countZero++;
                        downSpeedText.setText("0"+unit);
                    } else if (size[0] < 1024) {
                        countZero = 0;
                        String formatSize = df1.format(size[0] / 1024.0) + unit;
                        if (!formatSize.equals("1.0" + unit)) {
                            formatSize = "0" + formatSize;
                        }
                        downSpeedText.setText(formatSize);
                    } else {
                        countZero = 0;
                        String formatSize = df1.format(size[0] / 1024.0) + unit;
                        downSpeedText.setText(formatSize);
                    }
                    // Same thresholds and formatting for the upload direction.
                    size[1] = (total[1] - tempSize[1]) * 1000 / timer;
                    if (size[1] < 500) {
                        countZero++;
                        upSpeedText.setText("0"+unit);
                    } else if (size[1] < 1024) {
                        countZero = 0;
                        String formatSize = df1.format(size[1] / 1024.0) + unit;
                        if (!formatSize.equals("1.0" + unit)) {
                            formatSize = "0" + formatSize;
                        }
                        upSpeedText.setText(formatSize);
                    } else {
                        countZero = 0;
                        String formatSize = df1.format(size[1] / 1024.0) + unit;
                        upSpeedText.setText(formatSize);
                    }
                    // The list is only redrawn when open; the tick then pauses its thread for 400
                    // ms, which the next interval includes because timer is later set from temp.
                    if (listView.getVisibility() == View.VISIBLE) {
                        adapter.notifyDataSetChanged();
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                        }
                    }
                
                    // The current totals become the baseline for the next tick.
                    tempSize = total;
                
                    // A tick with both directions idle adds 2, so about 81 consecutive idle ticks
                    // from zero pass 160 and hide the window. Clamping keeps the count from
                    // growing, and any tick with a direction at 500 B/s or more resets it and
                    // shows the window.
                    if (countZero > 160) {
                        countZero = 160;
                        hideFloatView();
                    } else {
                        showFloatView();
                    }
                    // Keeps the counter in 0..11 before testing; it reaches 11 on every twelfth
                    // tick.
                    refProgressTime = refProgressTime % 12;
                    if (refProgressTime == 11) {
                        refProgress(progressLL, lp, widthTemp);
                    }
                    refProgressTime++;
                    
                    // Stores this tick's time; the next interval includes the 1000 ms delay plus
                    // any processing or sleep.
                    timer = temp;
                    handler.postDelayed(refSpeedRunnable, 1000);
                }
            }
           };
           // First tick a second after construction, measured against the baselines taken above.
           handler.postDelayed(refSpeedRunnable, 1000);
           // The close button swaps the list for the close confirmation panel.
           View.OnClickListener closeBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            
                resetHideTime();
                listView.setVisibility(View.GONE);
                closeRemindLL.setVisibility(View.VISIBLE);
            
            }
           };
           closeBtn.setOnClickListener(closeBtnClickListener );
           Button openRcBtn = (Button) floatViewWidget.getView().findViewById(R.id.float_open_rc_btn);
           openRcBtn.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
            
                Intent intent = new Intent();
                // The context need not be an activity, and starting an activity from outside one
                // requires a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context, TempRcActivity.class);
                // isShowFlagPrg is left unchanged, so showFloatView on later ticks does not bring
                // the window back; only a hide followed by a show does.
                floatView.setVisibility(View.GONE);
                context.startActivity(intent);
            }
           });
        
           // Posted by resetHideTime: ten seconds after the last interaction it collapses the list
           // and the confirmation panel and refreshes the bar.
           refViewStateRunnable = new Runnable() {
            @Override
            public void run() {
                refProgress(progressLL, lp, widthTemp);
                listView.setVisibility(View.GONE);
                closeRemindLL.setVisibility(View.GONE);
            }
           };
           LinearLayout titleLL =(LinearLayout)  floatViewWidget.getView().findViewById(R.id.float_ll);
           titleLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            
                // A drag that ends on the title is not treated as a tap.
                if (floatViewWidget.isMoved()) {
                //if moved , do not show listView
                } else {
                    refProgress(progressLL, lp, widthTemp);
                    switch (listView.getVisibility()) {
                    case View.VISIBLE:
                    
                        widthTemp = floatTitleWidth;
                        listView.setVisibility(View.GONE);
                        break;
                    case View.GONE:
                        // With the list closed, a tap first dismisses an open confirmation panel;
                        // only a tap with both closed opens the list and arms the ten-second
                        // collapse.
                        if (closeRemindLL.getVisibility() == View.VISIBLE) {
                        
                            widthTemp = floatTitleWidth;
                            closeRemindLL.setVisibility(View.GONE);
                        
                        } else {
                            resetHideTime();
                            adapter.notifyDataSetChanged();
                            closeRemindLL.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                    }
                }
            
            }
           });
           sureCloseBtn.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                try {
                    // Turns the window off persistently: the tick is stopped, the window removed,
                    // then S_FLC is written false with a synchronous commit; any exception is
                    // swallowed.
                    SharedPreferences.Editor editor = context.getSharedPreferences(Constant.SETTING_SP, Context.MODE_PRIVATE).edit();
                    listView.setVisibility(View.GONE);
                    closeRemindLL.setVisibility(View.GONE);
                    removedWindowsView();
                    editor.putBoolean(Constant.S_FLC, false);
                    editor.commit();
                } catch (Exception e) {
                
                }
            }
           });
           cancelCloseBtn.setOnClickListener(new View.OnClickListener() {
        
            @Override
            public void onClick(View v) {
                resetHideTime();
                listView.setVisibility(View.GONE);
                closeRemindLL.setVisibility(View.GONE);
            }
           });
           // Set last, after the header view was added.
           listView.setAdapter(adapter);
           
        
    }

    
    private void refProgress( LinearLayout progressLL, LinearLayout.LayoutParams lp,int floatTitleWidth ) {
        // The limit is stored in MB and converted to bytes; a result below 1 falls back to
        // 999999999 bytes, so the divisor below stays positive.
        long sMl = DbImpl.findRealTime(db,DataInfoSQLite.TYPE_S_ML)*mSize;
        if(sMl<1){
            sMl=999999999l;
        }
        long g23HasSize = DbImpl.queryFmRSize(db);
        
        if(g23HasSize>=sMl-mSize){
            // within 1 MB of the limit or over it
            progressLL.setBackgroundResource(R.drawable.nf_m_prg_r);
        
        }else{
            progressLL.setBackgroundResource(R.drawable.nf_m_prg_g);
        }
        // Bar width is the used share of the full width, capped at it; e.g. 50 MB used of a 100 MB
        // limit with a 400 px full width gives 200 px.
        int prgInt =(int) (floatTitleWidth*g23HasSize/sMl);
        if(prgInt>floatTitleWidth){
            prgInt=floatTitleWidth;
        }
        lp.width=prgInt;
        progressLL.setLayoutParams(lp);
    }

    /**
     * Returns {received, sent} summed over mobile and Wi-Fi; if a counter call throws, counters
     * read before it keep their values and the rest stay 0.
     */
    private long[] getTotalSize() {
      api.initPath();

        g23_in = 0;
        g23_out = 0;
        wifi_in = 0;
        wifi_out = 0;
        try {
            g23_in = api.getMobileRxBytes();
            g23_out = api.getMobileTxBytes();
            wifi_in = api.getWifiRxBytes();
            wifi_out = api.getWifiTxBytes();
        } catch (Exception ignored) {
        }
        
        return new long[] { g23_in + wifi_in, g23_out + wifi_out };

    }


    /**
     * Removing first keeps a single pending collapse, so each interaction restarts the full ten
     * seconds.
     */
    private void resetHideTime() {
        try {
            handler.removeCallbacks(refViewStateRunnable);
        } catch (Exception e) {
        }
        handler.postDelayed(refViewStateRunnable, 10000);
    }

    private void showFloatView() {
        if (!isShowFlagPrg) {
            floatView.setVisibility(View.VISIBLE);
            isShowFlagPrg = true;
        }
    }
    private void hideFloatView() {
        if (isShowFlagPrg) {
            floatView.setVisibility(View.GONE);
            isShowFlagPrg = false;
        }
    }

    
    public void addWindowsView(){
        
        try {
            // Fresh baselines, so the first tick after re-adding measures only time since this
            // call.
            tempSize = getTotalSize();
            timer = SystemClock.elapsedRealtime();
            // One tick chain: a tick still scheduled is replaced by one a whole tick later.
            handler.removeCallbacks(refSpeedRunnable);
            handler.postDelayed(refSpeedRunnable, 1000);
        } catch (Exception e) {
        
        }
        floatViewWidget.addView();
    }
    public void removedWindowsView(){
        try {
            // Only the tick is cancelled; a collapse already posted by resetHideTime can still
            // run.
            handler.removeCallbacks(refSpeedRunnable);
        } catch (Exception e) {
        
        }
        floatViewWidget.removeView();
    }
    
    /**
     * Rebuilds appMap from running processes: every package of each process is checked, and only
     * those granted INTERNET are kept, one entry per uid, with the first package seen supplying
     * name and icon.
     */
    private void getAppList() {
        List<ActivityManager.RunningAppProcessInfo> rapList = am.getRunningAppProcesses();
        appMap.clear();
        for (ActivityManager.RunningAppProcessInfo rap : rapList) {
            for (String pkg : rap.pkgList) {
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
                    if (pm.checkPermission("android.permission.INTERNET", appInfo.packageName) == PackageManager.PERMISSION_GRANTED) {
                        if (appMap.get(appInfo.uid) == null) {
                            final String appName = pm.getApplicationLabel(appInfo).toString();
                            appMap.put(appInfo.uid, new UidInfo(appInfo.uid, appName, appInfo.packageName));
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
    }
    private void refAppSpeed() {
        data.clear();
        // Parallel arrays let the bubble sort below order uids by this tick's byte delta, largest
        // first, swapping both arrays together.
        long[] speedArray = new long[appMap.size()];
        int[] uidArray =new int[appMap.size()] ;
        int k =0;
        for (Map.Entry<Integer,UidInfo> app : appMap.entrySet()){
            app.getValue().refSpeed();
            speedArray[k]=app.getValue().speed;
            uidArray[k]=app.getKey();
            k++;
        }
        int i,j;
        for(i=0;i<speedArray.length;i++){
            for( j=0;j<speedArray.length-i-1;j++){
            
                if(speedArray[j]<speedArray[j+1]){
                    long tempLong = speedArray[j];
                    speedArray[j] = speedArray[j+1];
                    speedArray[j+1]=tempLong;
                
                    int tempInt=uidArray[j];
                    uidArray[j] = uidArray[j+1];
                    uidArray[j+1]=tempInt;
            
                }
            }
        
          
        }
        // At most three rows are shown; with no apps the list is empty and the header says so.
        int showLength =uidArray.length;
        if(showLength>3){
            showLength=3;
        }
        int [] showUidArray = new int[showLength];
        for(i=0;i<showLength;i++){
            showUidArray[i]=uidArray[i];
        
        }
        
        
        
        for(i=0;i<showUidArray.length;i++){
            // The UidInfo's own map is added, so its speed entry is the one refSpeed just wrote.
            data.add(appMap.get(showUidArray[i]).map);
        }
        if(data.size()==0){
        
            headText.setText(R.string.nf_float_remind_hight_three_app_no);
        
        }else{
            headText.setText(R.string.nf_float_remind_hight_three_app);
        }
    }
    
    /**
     * Per-uid traffic tracker: tempSpeed is the combined received and sent byte count at the last
     * read, and speed the difference over the last interval.
     */
    public class UidInfo {

        private Integer uid;
        private long speed = 0;
        private long tempSpeed = 0;
        private String appName;
        private String pkgName;
        private Map<String,String> map=new HashMap<String,String>();

        private UidInfo(Integer uid, String name, String pkg) {
            this.uid = uid;
            this.appName = name;
            this.pkgName = pkg;
            try {
                // Starting baseline; speed stays 0 until the first refSpeed, and if this read
                // throws, the baseline stays 0 and the first delta is the whole count.
                tempSpeed = api.getUIDRxBytes(uid) + api.getUIDTxBytes(uid);
            } catch (NumberFormatException e) {
            
            }
            map.put("uid", uid + "");
            map.put("name", appName);
            map.put("pkg", pkgName);
            map.put("speed", "" + speed);
        }

        private UidInfo(Integer uid, String name, String pkg, long speed) {
            this.uid = uid;
            this.appName = name;
            this.pkgName = pkg;
            this.speed = speed;
        }

        public void refSpeed() {
            try {
                long temp = api.getUIDRxBytes(uid) + api.getUIDTxBytes(uid);
                // Delta since the previous call; if a read throws NumberFormatException, the old
                // speed and baseline are kept and the old speed is rewritten to the map.
                speed = temp - tempSpeed;
                tempSpeed = temp;
            } catch (NumberFormatException e) {
            }
            map.put("speed", ""+speed);
        }

    }
    /**
     * Returns the root float view, the same one the tick hides and shows.
     */
    public View getView(){
        
        return floatView;
    }
}
