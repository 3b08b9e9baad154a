/*
 * Sets up the app's main screen. On creation it copies three bundled executables from the assets
 * into the app's data directory and marks them executable. It then configures the MpUtil client
 * and starts two background threads: one passes a handler and a progress dialog to
 * Verification.uidInsmod, the other does network-gated update work. The tabbed header and first
 * child screen are built only when that handler receives a message whose what is 1, and
 * getItemView later swaps the child view shown in the container as tabs are tapped. The options
 * menu, the back key and the exit dialog drive the rest, and confirming exit starts MainService
 * before killing the process.
 */
package com.dalrotia.netfilter;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.member.ui.DalrotiaLoginActivity;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.mp.api.util.MpUtil;
import com.dalrotia.mp.api.view.MpMessage;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.Verification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

/**
 * Extends ActivityGroup so its LocalActivityManager can run each tab's activity and hand back that
 * activity's window, whose decor view is then placed inside this screen's container.
 */
public class MainActivity extends ActivityGroup
{
    /**
     * Action set on the MainService intent when the user confirms exit in closeApp.
     */
    public static String SHOW_FLOWVIEW_ACTION = "com.dalrotia.netfilter.flowview.show";

    /**
     * The header layouts and images are static and stay null until the handler's what == 1 branch
     * binds them. onItemClicked and every tab listener use them without null checks, so none of
     * that may run before that branch.
     */
    private static LinearLayout fmLL;

    private static LinearLayout rcLL;

    private static LinearLayout fcLL;

    private static LinearLayout sLL;

    private static ImageView fmImg;

    private static ImageView rcImg;

    private static ImageView fcImg;

    private static ImageView sImg;

    /**
     * Bound in the same branch as the header views. Its current id is what the tab touch listeners
     * compare against to decide which image a released tab shows.
     */
    private static LocalActivityManager lam;

    /**
     * Holds exactly one child decor view at a time, because getItemView clears it before adding
     * the next one.
     */
    private LinearLayout container;

    /**
     * Created in onCreate on the main thread, so handleMessage runs on that thread, where views
     * may be looked up and changed.
     */
    private Handler handler;

    DatabaseHelper dh;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nf_main);
        
        // Each asset is copied only if its target file is absent, so later launches keep the files
        // already there. The copies must exist before the chmod calls below, or those calls have
        // nothing to act on.
        File packbusybox = new File("/data/data/com.dalrotia.netfilter/busybox");
        copyFile("busybox",packbusybox);
        
        File iptables_g1=new File("/data/data/com.dalrotia.netfilter/iptables_g1");
        copyFile("iptables_g1",iptables_g1);
       
        File iptables_n1=new File("/data/data/com.dalrotia.netfilter/iptables_n1");
        copyFile("iptables_n1",iptables_n1);
        
        
        try
        {
      	  // Each exec starts a separate process that is not waited for, so the modes may not be
      	  // applied yet when the background threads start. An IOException from any call skips the
      	  // remaining calls.
      	  Runtime.getRuntime().exec("chmod 755 /data/data/com.dalrotia.netfilter/busybox\n");
  		  Runtime.getRuntime().exec("chmod 755 /data/data/com.dalrotia.netfilter/iptables_n1\n");
  		  Runtime.getRuntime().exec("chmod 755 /data/data/com.dalrotia.netfilter/iptables_g1\n");
        }
        catch (IOException e)
        {
      	  
        }
       
        
        
        MpUtil.setMobileVersion("0.7");
        MpUtil.setPackageName("com.dalrotia.netfilter");
        // A non-empty saved server address replaces the default. A missing preference yields ""
        // and leaves the default untouched.
        String savedServer = getSharedPreferences(Constant.SERVER_SETTING_SP, Context.MODE_PRIVATE)
                .getString(Constant.SERVER_SETTING_URL, "");
        if (!savedServer.equals(""))
        {
            Constant.setDEFAULT_URL_TEMP(savedServer);
        }
        MpUtil.setUrl(Constant.MP_URL);
        MpUtil.DEBUG = false;
        MpMessage.onCreateMpDynamic(this);

        dh = new DatabaseHelper(this);
        dh.insertUserAppPopularityBycatagory(this, 100);

        
        // Not cancellable by the user. It is handed to uidInsmod below, which is the only shown
        // code that receives it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.nf_fm_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        
        handler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                // Only what == 1 builds the screen; every other message goes straight to the base
                // handler and changes nothing here.
                if (msg.what == 1)
                {
                    fmLL = (LinearLayout) findViewById(R.id.fm_ll);
                    rcLL = (LinearLayout) findViewById(R.id.rc_ll);
                    fcLL = (LinearLayout) findViewById(R.id.fc_ll);
                    sLL = (LinearLayout) findViewById(R.id.s_ll);

                    fmImg = (ImageView) findViewById(R.id.fm_img);
                    rcImg = (ImageView) findViewById(R.id.rc_img);
                    fcImg = (ImageView) findViewById(R.id.fc_img);
                    sImg = (ImageView) findViewById(R.id.s_img);

                    lam = getLocalActivityManager();
                    container = (LinearLayout) findViewById(R.id.container);
                    // A missing extra reads as -1, so only an explicit 1 opens on the Rc tab.
                    // Every other value, including 0 and the default, opens on Fm.
                    int idString = getIntent().getIntExtra("idString", -1);
                    if (idString == 1)
                    {
                        getItemView(MainActivity.this, lam, container, RcActivity.class, RcActivity.IDSTRING);
                        rcLL.setBackgroundResource(R.drawable.nf_header_item_bg);
                        rcImg.setImageResource(R.drawable.nf_rc_down);
                    }
                    else
                    {
                        getItemView(MainActivity.this, lam, container, FmActivity.class, FmActivity.IDSTRING);
                        fmLL.setBackgroundResource(R.drawable.nf_header_item_bg);
                        fmImg.setImageResource(R.drawable.nf_fm_down);
                    }

                    // Registered only after the fields above are bound and a first child is
                    // running, because the listeners read lam.getCurrentId() and touch all eight
                    // header views.
                    onItemClicked();
                }
                super.handleMessage(msg);
            }
        };
        
        
        // Runs uidInsmod off the main thread; it gets the activity handler and the progress
        // dialog, the only shown route by which the screen can be built.
        final Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                Verification.uidInsmod(MainActivity.this, handler, progressDialog);
            }
        });
        t.start();
        
        final Thread updateThread = new Thread(new Runnable()
        {
            // This field is initialised when the Runnable is constructed in onCreate on the main
            // thread, not inside run(). The Handler is therefore bound to the main looper. It
            // shadows the activity's handler field, so autoUpdate gets this one instead.
            Handler handler = new Handler();

            @Override
            public void run()
            {
                // All update work is skipped when getNetworkState returns 0 or less, and nothing
                // shown here retries it later.
                if (Verification.getNetworkState(MainActivity.this) > 0)
                {
                    Constant.getPolicyUrl(getApplicationContext());
                    // Unlike the earlier check in onCreate, the saved value is passed on even when
                    // it is empty.
                    Constant.setDEFAULT_URL_TEMP(getSharedPreferences("server_setting",
                            Context.MODE_PRIVATE).getString("url", ""));
                    Verification.submitChannelId(MainActivity.this);
                    Verification.autoUpdate(handler, MainActivity.this);
                }
            }
        });
        updateThread.start();

    }

    /**
     * Every item has order 0, so they appear in the order added. The ids are not in display order
     * (6 is second), and onOptionsItemSelected matches on the ids, not on positions.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, 0, 0, R.string.nf_menu_member).setIcon(R.drawable.nf_menu_member);
        menu.add(0, 6, 0, R.string.nf_menu_tencent).setIcon(R.drawable.nf_tencent);
        menu.add(0, 1, 0, R.string.nf_menu_more).setIcon(R.drawable.nf_menu_more);
        menu.add(0, 2, 0, R.string.nf_menu_help).setIcon(R.drawable.nf_menu_help);
        menu.add(0, 3, 0, R.string.nf_menu_share).setIcon(R.drawable.nf_menu_share);
        menu.add(0, 5, 0, R.string.nf_menu_mod).setIcon(R.drawable.nf_update_mod);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each handled case first passes its own code, from 5551 to 5557, to
        // insertUserAppPopularityBycatagory before any network check. The code is therefore
        // recorded even when the action is then refused for lack of a network.
        switch (item.getItemId())
        {
            case 0:
                dh.insertUserAppPopularityBycatagory(this, 5551);
                // Opening the login screen requires getNetworkState to be above 0;
                // REORDER_TO_FRONT brings an existing login activity forward instead of stacking a
                // second one.
                if (Verification.getNetworkState(MainActivity.this) > 0)
                {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(MainActivity.this, DalrotiaLoginActivity.class);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(MainActivity.this, R.string.remind_no_network, 3000).show();
                }
                return true;
            case 1:
                dh.insertUserAppPopularityBycatagory(this, 5552);
                if (Verification.getNetworkState(MainActivity.this) > 0)
                {
                    HelpWebViewActivity.go(this, "http://www.netfilter.example/gengduo/index.html",
                            getString(R.string.nf_menu_more));
                }
                else
                {
                    Toast.makeText(MainActivity.this, R.string.remind_no_network, 3000).show();
                }
                return true;
            case 2:
                dh.insertUserAppPopularityBycatagory(this, 5553);
                // The help page is a local asset, so unlike the other web items it needs no
                // network check.
                HelpWebViewActivity.go(this, "file:///android_asset/html/help.html",
                        getString(R.string.nf_menu_help));
                return true;
            case 3:
                dh.insertUserAppPopularityBycatagory(this, 5554);
                shareAction();
                return true;
            case 4:
                dh.insertUserAppPopularityBycatagory(this, 5555);
                closeApp();
                return true;
            case 5:
                dh.insertUserAppPopularityBycatagory(this, 5556);
                AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
                dialog.setTitle(R.string.nf_s_set_dialog_title);
                boolean hasFile = false;
                // The extra install button appears only when the stored file opens as a zip with
                // exactly three entries. A missing file, a zip with two or four entries, or any
                // exception while opening all leave hasFile false, so only the update and cancel
                // buttons show.
                File fileUidStatZip = getFileStreamPath(Constant.UID_STAT_FILE_NAME);
                if (fileUidStatZip.exists())
                {
                    try
                    {
                        ZipFile zipFile = new ZipFile(fileUidStatZip);
                        if (zipFile.size() == 3)
                        {
                            hasFile = true;
                        }
                        zipFile.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (hasFile)
                {
                    dialog.setMessage(R.string.nf_s_submit_remind_4);
                    dialog.setNeutralButton(R.string.nf_btn_insmod,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Handler handler = new Handler();
                                    // Button handlers run on the main thread, so this new Handler
                                    // is bound to the main looper. The neutral button passes false
                                    // here, while the positive button below passes true.
                                    Verification.wallInsmod(MainActivity.this, handler, false);
                                }
                            });
                }
                else
                {
                    dialog.setMessage(R.string.nf_s_submit_remind_3);
                }
                dialog.setPositiveButton(R.string.nf_btn_update,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Handler handler = new Handler();
                                Verification.wallInsmod(MainActivity.this, handler, true);
                            }
                        });
                dialog.setNegativeButton(R.string.nf_btn_cul,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                dialog.show();
                return true;
            case 6:
                dh.insertUserAppPopularityBycatagory(this, 5557);
                if (Verification.getNetworkState(MainActivity.this) > 0)
                {
                    HelpWebViewActivity.go(this, "http://app.qq.com/g/s?aid=index&g_f=990165",
                            getString(R.string.nf_menu_tencent));
                }
                else
                {
                    Toast.makeText(MainActivity.this, R.string.remind_no_network, 3000).show();
                }
                return true;

            // Any other id returns false so the base class can handle it.
            default:
                return false;
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first key-down of a back press, with repeat count 0, opens the exit dialog.
        // Auto-repeats while the key is held and all other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            closeApp();
            return false;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

   
    
    public void shareAction()
    {
        // The item order fixes the meaning of positions in the click listener below: 0 is email
        // and 1 is SMS.
        final String[] fileNameList =
        {
                getResources().getString(R.string.share_email),
                getResources().getString(R.string.share_sms)
        };
        AlertDialog.Builder fileListBuilder = new AlertDialog.Builder(this);
        fileListBuilder.setTitle(getResources().getString(R.string.share_title));
        ListView fileListView = new ListView(MainActivity.this);
        fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        fileListView.setCacheColorHint(0);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position 0 sends plain text through a chooser with an empty recipient list.
                // Position 1 opens the messaging app with the same text prefilled as sms_body.
                if (position == 0)
                {
                    Intent it = new Intent(Intent.ACTION_SEND);
                    it.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
                    it.putExtra(Intent.EXTRA_TEXT,
                            MainActivity.this.getResources().getString(R.string.share_content));
                    it.setType("text/plain");
                    MainActivity.this.startActivity(Intent.createChooser(it, "Choose Email Client"));
                }
                else if (position == 1)
                {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.putExtra("sms_body",
                            MainActivity.this.getResources().getString(R.string.share_content));
                    it.setType("vnd.android-dir/mms-sms");
                    MainActivity.this.startActivity(it);
                }
            }
        });
        // The single-choice row layout draws a radio mark beside each entry, matching
        // CHOICE_MODE_SINGLE set above.
        ArrayAdapter<String> notes = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, fileNameList);
        fileListView.setAdapter(notes);
        fileListBuilder.setView(fileListView);
        fileListBuilder.show();

    }

   
    @SuppressWarnings("deprecation")
    public void closeApp()
    {

        // The dialog uses a custom two-button layout, and the buttons get their own listeners
        // instead of the builder's button callbacks.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View dialogView = LayoutInflater.from(MainActivity.this).inflate(R.layout.double_button_dialog,
                null);
        ((TextView) dialogView.findViewById(R.id.DialogTitleTextView))
                .setText(R.string.nf_btn_exit_title);
        ((TextView) dialogView.findViewById(R.id.DialogMessageTextView))
                .setText(R.string.nf_btn_exit_info);
        final Button okButton = (Button) dialogView.findViewById(R.id.DialogOKButton);
        okButton.setText(R.string.nf_btn_sure);
        final Button cancelButton = (Button) dialogView
                .findViewById(R.id.DialogCancelButton);
        cancelButton.setText(R.string.nf_btn_cul);
        // show() must come before setContentView, because an AlertDialog installs its own layout
        // when first shown and would replace a view set earlier.
        dialog.show();
        dialog.setContentView(dialogView);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Records code 101, then tries to start MainService with the flow-view action; a
                // failure there is swallowed so exit still goes ahead. All child activities are
                // then removed and the process is killed, so no code after this call runs.
                dh.insertUserAppPopularityByClose(MainActivity.this, 101);
                try
                {
                    Intent iService = new Intent(MainActivity.this, MainService.class);
                    iService.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    iService.setAction(SHOW_FLOWVIEW_ACTION);
                    startService(iService);
                }
                catch (Exception e)
                {
                }
                lam.removeAllActivities();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        // Returning false leaves the event to the button's own handling, so the click listener
        // still fires. The background follows the isPressed state the view has when this listener
        // is called.
        okButton.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.isPressed())
                {
                    okButton.setBackgroundResource(R.drawable.button_pressed);
                }
                else
                {
                    okButton.setBackgroundResource(R.drawable.button_normal);
                }
                return false;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel only dismisses the dialog; no code is recorded and the app keeps running.
                dialog.dismiss();
            }
        });

        cancelButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.isPressed())
                {
                    cancelButton.setBackgroundResource(R.drawable.button_pressed);
                }
                else
                {
                    cancelButton.setBackgroundResource(R.drawable.button_normal);
                }
                return false;
            }
        });

    }

    /**
     * Gives each of the four header tabs the same pair of listeners. A touch listener shows a
     * pressed image while the finger is down, and a click listener switches the child screen and
     * resets the highlight on all four tabs.
     */
    private void onItemClicked()
    {

        fmLL.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Example: the user taps Rc while Fm is showing. On down, Rc shows its press
                // image. On up, the current id is still Fm's, so Rc shows its up image. The click
                // then runs getItemView and sets rc_down, so the final image always comes from the
                // click listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    fmImg.setImageResource(R.drawable.nf_fm_press);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {

                    if (lam.getCurrentId().equals(FmActivity.IDSTRING))
                    {
                        fmImg.setImageResource(R.drawable.nf_fm_down);
                    }
                    else
                    {

                        fmImg.setImageResource(R.drawable.nf_fm_up);
                    }
                }
                // Returning false lets the layout's normal touch handling go on, which is what
                // turns the down/up pair into the click handled below.
                return false;
            }
        });

        // Keeps the rule that exactly one tab is highlighted. The chosen tab gets the header
        // background and its down image, and the other three get a transparent background and
        // their up images.
        fmLL.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                getItemView(MainActivity.this, lam, container, FmActivity.class, FmActivity.IDSTRING);
                fmLL.setBackgroundResource(R.drawable.nf_header_item_bg);
                fmImg.setImageResource(R.drawable.nf_fm_down);

                rcLL.setBackgroundColor(Color.TRANSPARENT);
                rcImg.setImageResource(R.drawable.nf_rc_up);
                fcLL.setBackgroundColor(Color.TRANSPARENT);
                fcImg.setImageResource(R.drawable.nf_fc_up);
                sLL.setBackgroundColor(Color.TRANSPARENT);
                sImg.setImageResource(R.drawable.nf_s_up);
            }
        });

        rcLL.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    rcImg.setImageResource(R.drawable.nf_rc_press);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {

                    if (lam.getCurrentId().equals(RcActivity.IDSTRING))
                    {
                        rcImg.setImageResource(R.drawable.nf_rc_down);
                    }
                    else
                    {
                        rcImg.setImageResource(R.drawable.nf_rc_up);
                    }
                }
                return false;
            }
        });

        // Same pattern as the Fm tab. Each click handler resets the other three tabs by name, so
        // adding or removing a tab means editing all four handlers.
        rcLL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getItemView(MainActivity.this, lam, container, RcActivity.class, RcActivity.IDSTRING);
                fmLL.setBackgroundResource(Color.TRANSPARENT);
                fmImg.setImageResource(R.drawable.nf_fm_up);
                rcLL.setBackgroundResource(R.drawable.nf_header_item_bg);
                rcImg.setImageResource(R.drawable.nf_rc_down);
                fcLL.setBackgroundColor(Color.TRANSPARENT);
                fcImg.setImageResource(R.drawable.nf_fc_up);
                sLL.setBackgroundColor(Color.TRANSPARENT);
                sImg.setImageResource(R.drawable.nf_s_up);
            }

        });
        fcLL.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    fcImg.setImageResource(R.drawable.nf_fc_press);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {

                    if (lam.getCurrentId().equals(FcActivity.IDSTRING))
                    {
                        fcImg.setImageResource(R.drawable.nf_fc_down);
                    }
                    else
                    {
                        fcImg.setImageResource(R.drawable.nf_fc_up);
                    }
                }
                return false;
            }
        });

        // Same pattern for Fc: it switches the child, highlights Fc and resets Fm, Rc and S.
        fcLL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getItemView(MainActivity.this, lam, container, FcActivity.class, FcActivity.IDSTRING);
                fmLL.setBackgroundResource(Color.TRANSPARENT);
                fmImg.setImageResource(R.drawable.nf_fm_up);
                rcLL.setBackgroundColor(Color.TRANSPARENT);
                rcImg.setImageResource(R.drawable.nf_rc_up);
                fcLL.setBackgroundResource(R.drawable.nf_header_item_bg);
                fcImg.setImageResource(R.drawable.nf_fc_down);
                sLL.setBackgroundColor(Color.TRANSPARENT);
                sImg.setImageResource(R.drawable.nf_s_up);
            }
        });

        sLL.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    sImg.setImageResource(R.drawable.nf_s_press);
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                {

                    if (lam.getCurrentId().equals(SActivity.IDSTRING))
                    {
                        sImg.setImageResource(R.drawable.nf_s_down);
                    }
                    else
                    {
                        sImg.setImageResource(R.drawable.nf_s_up);
                    }
                }
                return false;
            }
        });

        // Same pattern for S: it switches the child, highlights S and resets Fm, Rc and Fc.
        sLL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getItemView(MainActivity.this, lam, container, SActivity.class, SActivity.IDSTRING);
                fmLL.setBackgroundResource(Color.TRANSPARENT);
                fmImg.setImageResource(R.drawable.nf_fm_up);
                rcLL.setBackgroundColor(Color.TRANSPARENT);
                rcImg.setImageResource(R.drawable.nf_rc_up);
                fcLL.setBackgroundColor(Color.TRANSPARENT);
                fcImg.setImageResource(R.drawable.nf_fc_up);
                sLL.setBackgroundResource(R.drawable.nf_header_item_bg);
                sImg.setImageResource(R.drawable.nf_s_down);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Closes the DatabaseHelper created in onCreate. The menu handlers and the exit button use
        // it, so none of them may run after this point.
        dh.close();
        super.onDestroy();
    }

    /**
     * Static, so it works only on its arguments; the caller supplies the manager and container.
     */
    public static void getItemView(Context context, LocalActivityManager mlam,
            LinearLayout container, Class<?> activity, String id)
    {
        final Intent intent = new Intent(context, activity);
        // Passed to the child activity's start so an activity already running is brought forward
        // rather than duplicated.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // LocalActivityManager reuses the activity already registered under this id when the
        // intent matches. Switching back to a tab therefore shows its existing screen instead of a
        // fresh one.
        Window w = mlam.startActivity(id, intent);
        View v = w.getDecorView();
        // The negative top padding shifts the child's content 10 pixels up inside its window.
        v.setPadding(0, -10, 0, 0);

        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Clearing first keeps only the newest child view attached; without it the views would
        // pile up in the container.
        container.removeAllViews();
        container.addView(v, lp);
        // Saves the state of all child activities after each switch.
        mlam.saveInstanceState();
    }
    
    //文件复制
    public void copyFile(String source, File dir)
    {
  	    
  		// An existing target is never overwritten, whatever its size or content; only an absent
  		// file triggers the copy.
  		boolean exist = dir.exists();       
  		InputStream is = null;
  		FileOutputStream fos = null;
  		try
          {      
            
  		    if(!exist)
            {
          		
  		    	
          	    dir.createNewFile();      
  				is = this.getAssets().open(source);     
  				fos=new FileOutputStream(dir);
  				// The asset is streamed in 4096-byte chunks until read returns -1. Example: a
  				// 10000-byte asset arrives as 4096, 4096 and 1808 bytes, and only the counted
  				// bytes of each chunk are written.
  				byte [] buffer=new byte[4096];
  			    int len=0;
  				while(true)
  				{
  					len=is.read(buffer);
  					if(len==-1)break;					
  					fos.write(buffer,0,len);		
  				}
  				// On success both streams are closed here. The catch below closes them only when
  				// an IOException ends the copy early.
  				fos.close();
  				is.close();
            }
      	         
          }catch(IOException e){
        	  // Both streams are closed before the partly written file is deleted.
        	  try {
        	      if (is != null) is.close();
        	      if (fos != null) fos.close();
        	  } catch (IOException closeFailed) {
        	  }
        	  // Deleting the partly written file means the exists check on the next call finds no
        	  // target and tries the copy again.
        	  dir.delete();
              
          }
    }

}
