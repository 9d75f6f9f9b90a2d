package de.garderix.terratestapp;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans for Wi-Fi networks and returns the SSID the user taps as the "selectedwifi" extra with
 * RESULT_OK.
 */
public class WifiSettingActivity extends AbstractActivity {
    private WifiManager mWifiManager;
    List<String> wifinetworkList;
    ListView wifiListView;
    ArrayAdapter listAdapter;
    ProgressDialog progress;
    String selectedWifiName;
    /**
     * it gets list of wifis in range and display in listview. It enables user to select the wifi from list.
     */
    final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Passing the SSIDs through a HashSet shows several access points with one name
                // only once. The list order therefore does not follow scan order.
                List<ScanResult> scanResults = mWifiManager.getScanResults();
                wifinetworkList.clear();
                Set<String> titleSet = new HashSet<String>();
                for (ScanResult scanResult : scanResults) {
                    titleSet.add(scanResult.SSID);
                }
                for (String title:titleSet) {
                    wifinetworkList.add(title);
                }
                listAdapter.notifyDataSetChanged();
                progress.dismiss();
                // The receiver unregisters itself after the first results (else onDestroy does),
                // so the list is filled only once and later scans are not shown.
                unregisterReceiver(this);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting);
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Registered before startScan so the first result broadcast is not missed.
        registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifinetworkList = new ArrayList<>();
        listAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1,android.R.id.text1,wifinetworkList);
        wifiListView = (ListView)findViewById(R.id.wifissids);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The adapter holds plain SSID strings, so the item is the network name itself.
                selectedWifiName= (String)wifiListView.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.putExtra("selectedwifi", selectedWifiName);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        wifiListView.setAdapter(listAdapter);
        progress = new ProgressDialog(this);
        progress.setTitle(getResources().getString(R.string.msg_loading));
        progress.setMessage(getResources().getString(R.string.msg_wait_loading));
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        // Only the scan receiver (or onDestroy) dismisses this dialog, so it stays up until results
        // arrive.
        progress.show();
        mWifiManager.startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is up exactly while the scan receiver is still registered.
        if (progress.isShowing()) {
            progress.dismiss();
            unregisterReceiver(mWifiScanReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wifi_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
