/*
 * Hosts the controller setup screen as two swipeable pages, a quick and a manual configuration
 * tab, backed by vlc_setup_tab_adapter. It keeps the IP passed by the caller so getIp can hand it
 * out.
 */
package vsys.vremote;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import miveren.hlibs.android.activity.HActivity;
import miveren.hlibs.android.simple.LazyTabSelectedListener;

import vsys.vremote.adapter.vlc_setup_tab_adapter;

public class VLCSetup extends HActivity {
    ViewPager pager;
    vlc_setup_tab_adapter adapter;
    String ip;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlcsetup);
        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        {
            // Read once at creation; later intents do not update it.
            ip = extras.getString("ip");
        }
        TabLayout tabs = (TabLayout)findViewById(R.id.tab_layout);
        tabs.addTab(tabs.newTab().setText(R.string.quick_config_tab));
        tabs.addTab(tabs.newTab().setText(R.string.manual_config_tab));

        pager = (ViewPager)findViewById(R.id.pager);
        adapter = new vlc_setup_tab_adapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // A tab tap moves the pager and a swipe moves the tab indicator. Tab order (quick, manual)
        // must match the adapter's page order.
        tabs.addOnTabSelectedListener(new LazyTabSelectedListener(tab -> pager.setCurrentItem(tab.getPosition())));
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
    }
    /**
     * Returns the "ip" extra of the launching intent, or null when the intent carried no extras or
     * no such key.
     */
    public String getIp(){
        return ip;
    }
}
