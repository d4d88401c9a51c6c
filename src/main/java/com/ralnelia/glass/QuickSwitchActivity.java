/*
 * Grid screen of related light apps listed in QuickSwitchConfig. Position 2 is this app, and each
 * other entry opens another package's activity if enabled or a download page if not. onRestart
 * rechecks installed apps, then onResume rebuilds the adapter from QuickSwitchConfig.items and
 * logs which apps are enabled. It also posts message 0 so the handler refreshes the grid. A
 * website banner appears only when FlashConfig.showWebsite is set. The back key always returns to
 * FlashlightActivity.
 */
package com.ralnelia.glass;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.activity.BaseActivity;
import com.tormerio.commons.settings.Logger;
import com.tormerio.quickswitch.QuickSwitchConfig;
import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.config.FlashConfig;

import java.util.ArrayList;

/**
 * QuickSwitch
 * 
 * Screen listing the other light apps, which are opened when installed
 * and offered for download otherwise.
 */
public class QuickSwitchActivity extends BaseActivity {

    private GridView gridView;

    /**
     * Replaced on every onResume by setupGrid. The handler refreshes whichever adapter is current.
     */
    private LedAdapter adapter;

    private View websiteGuide;
    
    private TextView urlDescription;
    private TextView titleView;

    private void setupGrid() {
        adapter = new LedAdapter(QuickSwitchConfig.items);
        gridView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ledlist);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        titleView = (TextView)findViewById(R.id.quickswitch_title);

        websiteGuide = findViewById(R.id.website_guide);
        urlDescription = (TextView)findViewById(R.id.url_description);
        // The banner is hidden with INVISIBLE, not GONE, so it still takes up layout space.
        if (FlashConfig.showWebsite) {
            websiteGuide.setVisibility(View.VISIBLE);
            urlDescription.setVisibility(View.VISIBLE);
            
            EventLogger.logEvent("SwitchWebsiteBanner_Viewed");
            
            // With no configured description, the layout's own text stays.
            if (FlashConfig.websiteDescription != null) {
                urlDescription.setText(FlashConfig.websiteDescription);
            }
            
            websiteGuide.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventLogger.logEvent("SwitchWebsiteBanner_Clicked");
                    // A null URL still logs the click but opens nothing.
                    if (FlashConfig.websiteUrl != null) {
                        Uri uri = Uri.parse(FlashConfig.websiteUrl);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(it);
                    }
                    
                }
            });

        } else {
            websiteGuide.setVisibility(View.INVISIBLE);
            urlDescription.setVisibility(View.INVISIBLE);
        }

        gridView = (GridView)findViewById(R.id.gridview);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Logger.debug("ihsquickswitch", "click position is:"+position);
                // packageNames, activityNames, appUrls and items are all indexed by grid position,
                // so they must be kept in the same order and length.
                String packageName = QuickSwitchActivity.this.getResources()
                        .getString(QuickSwitchConfig.packageNames[position]);
                String activityName = QuickSwitchActivity.this.getResources()
                        .getString(QuickSwitchConfig.activityNames[position]);
                if (QuickSwitchConfig.items.get(position).isEnabled()) {
                    //If is LED button app, we directly return back to the current app.
                    if(2==position){
                        EventLogger.logEvent("SwitchPage_AppIcon_Clicked", "Action", "Switch", "Switch", "ButtonLed");
                        Intent it=new Intent(QuickSwitchActivity.this,FlashlightActivity.class);
                        startActivity(it);
                        overridePendingTransition(R.anim.enteralpha, R.anim.outalphs);
                        finish();
                        
                    }
                    else{
                        // value stays null for any position other than 0, 1 or 3, and is logged
                        // that way.
                        String value = null;
                        if (1 == position) {
                            value = "PanelLed";
                        }
                        else if (0 == position) {
                            value = "WasherLed";
                        }
                        else if (3 == position) {
                            value = "ColorLed";
                        }
                        EventLogger.logEvent("SwitchPage_AppIcon_Clicked", "Action", "Switch", "Switch", value);
                        Intent intent = new Intent();
                        intent.setClassName(packageName, activityName);
                        // Tells the launched app it was opened from the quick switch.
                        intent.putExtra("QuickSwitchButtonShoulShow", true);
                        startActivity(intent);
                        overridePendingTransition(R.anim.enteralpha, R.anim.outalphs);
                        finish();
                        // Also closes the FlashlightActivity instance before leaving for another
                        // app. getInstance must be non-null here.
                        FlashlightActivity.getInstance().finish();
                    }

                } else {
                    String value = null;
                    String urlString = null;
                    if (1 == position) {
                        value = "PanelLed";
                        urlString = QuickSwitchConfig.appUrls[1];
                    }
                    else if (0 == position) {
                        value = "WasherLed";
                        urlString = QuickSwitchConfig.appUrls[0];
                    }
                    else if (3 == position) {
                        value = "ColorLed";
                        urlString = QuickSwitchConfig.appUrls[3];
                    }
                    
                    EventLogger.logEvent("SwitchPage_AppIcon_Clicked", "Action", "Download", "Download", value);

                    Uri uri;
                    // With no URL prefix, a Play Store details link is built. Otherwise the
                    // package name is appended to the configured prefix, so prefix "x?id=" and
                    // package "a.b" give "x?id=a.b".
                    if (TextUtils.isEmpty(urlString)) {
                        String urlStr = "https://play.google.com/store/apps/details?id="
                                + packageName;
                        uri = Uri.parse(urlStr);
                    } else {
                        String urlStr = urlString + packageName;
                        uri = Uri.parse(urlStr);
                    }

                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                    overridePendingTransition(R.anim.enteralpha, R.anim.outalphs);
                }
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Adapter over the given list. getView inflates a new row on every call, ignoring the recycled
     * view, then fills the icon, mask, install badge and name.
     */
    class LedAdapter extends BaseAdapter {
        private ArrayList<LedItem> items;

        public LedAdapter(ArrayList<LedItem> items) {
            this.items=items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return items.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            view = View.inflate(QuickSwitchActivity.this, R.layout.list_item, null);
            
            ImageView iv = (ImageView) view.findViewById(R.id.iv_led_icon);
            ImageView mask = (ImageView)view.findViewById(R.id.iv_led_icon_mask);
            ImageView iv_isInstall=(ImageView)view.findViewById(R.id.ib_isInstall);
            TextView tv = (TextView) view.findViewById(R.id.tv_led_name);
            
            iv.setImageResource(items.get(pos).getIconRes());
            mask.setImageResource(items.get(pos).getMaskRes());
            iv_isInstall.setImageResource(items.get(pos).getInstallRes());
            tv.setText(items.get(pos).getName());
            return view;
        }

    }

    /**
     * Consumes every back key event, including repeats. It reopens FlashlightActivity with the
     * fade transition and finishes, so the default back handling never runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent it=new Intent(QuickSwitchActivity.this,FlashlightActivity.class);
            startActivity(it);
            overridePendingTransition(R.anim.enteralpha, R.anim.outalphs);
            finish();
            ret = true;
        }
        else{
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    /**
     * Main-thread handler. Message 0 makes the current adapter redraw, and onResume posts it right
     * after setupGrid.
     */
    public Handler handler=new Handler(){
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    
    /**
     * Runs QuickSwitchConfig.checkInstalledApps on return from a stop. onResume then rebuilds the
     * grid from QuickSwitchConfig.items.
     */
    @Override
    protected void onRestart() {
        QuickSwitchConfig.checkInstalledApps(getApplicationContext());
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupGrid();
        titleView.setText(QuickSwitchConfig.appName);
        
        // Counts enabled entries at positions 0, 1 and 3, and always counts this app. For example,
        // with only position 1 enabled, AppNumber is 2 and AppName is "PanelLed,ButtonLed". items
        // must hold at least four entries.
        int appNumber = 0;
        StringBuffer appName = new StringBuffer();
        if (true == QuickSwitchConfig.items.get(0).isEnabled()) {
            appNumber = 1;
            appName.append("WasherLed,");
        }

        if (true == QuickSwitchConfig.items.get(1).isEnabled()) {
            appNumber++;
            appName.append("PanelLed,");
        }

        if (true == QuickSwitchConfig.items.get(3).isEnabled()) {
            appNumber++;
            appName.append("ColorLed,");
        }

        appName.append("ButtonLed");
        appNumber++;
        EventLogger.logEvent("SwitchPage_Viewed", "AppNumber",
                String.valueOf(appNumber), "AppName",
                appName.toString());
        
        Message msg = new Message();
        msg.what=0;
        handler.sendMessage(msg);
    }
}
