package io.onescape.cherish.blinkup;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the SSIDs of the last Wi-Fi scan. A tap returns that SSID as the "ssid" extra with
 * RESULT_OK.
 */
public class WifiScanActivity extends HomeAsUpEnabledActivity implements AdapterView.OnItemClickListener {

    private List<String> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        ListView listView = findViewById(R.id.listView);
        TextView emptyView = findViewById(R.id.emptyView);
        emptyView.setText(R.string.wifi_scan_empty);

        // Hidden networks have no SSID, and one SSID can be seen from several access points, so
        // each name is listed once.
        list = new ArrayList<>();
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            for (ScanResult result : wifiManager.getScanResults()) {
                if (!TextUtils.isEmpty(result.SSID) && !list.contains(result.SSID)) {
                    list.add(result.SSID);
                }
            }
        }

        listView.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_1, list));
        listView.setOnItemClickListener(this);
        emptyView.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra("ssid", list.get(position));
        setResult(RESULT_OK, data);
        finish();
    }
}
