/*
 * Lists the alarms held in Warehouse.alarmList and lets the user toggle or open each one. bindView
 * always rebuilds the rows from Warehouse, so every redraw shows the stored state. A toggle sends
 * {"on": bool} to /alarms/{alarmId} in the background, and only an HTTP 200 updates the local
 * item. Tapping a row opens AlarmActivity with the row index, and a RESULT_OK from it is forwarded
 * to this activity's caller before the list is rebuilt.
 */
package io.onescape.cherish.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import io.onescape.cherish.AwsHelper;
import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;
import io.onescape.cherish.Util;
import io.onescape.cherish.Warehouse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmListActivity extends HomeAsUpEnabledActivity implements AlarmAdapter.OnAlarmAdapterListener {

    private static final int CODE_DETAIL = 31;

    /**
     * Created on the first toggle and reused for later ones.
     */
    private AwsHelper helper;

    private ListView listView;
    private ProgressBar progressBar;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_list);

        progressBar = findViewById(R.id.progressBar);
        emptyView = findViewById(R.id.emptyView);
        listView = findViewById(R.id.listView);

        bindView();
        showProgressBar(false);

    }

    private void bindView() {

        List<AlarmCell> list = new ArrayList<>();

        if(Warehouse.getInstance().alarmList != null) {
            for(AlarmItem item : Warehouse.getInstance().alarmList) {
                // Rows follow alarmList order, so an adapter position is also an alarmList index.
                list.add(new AlarmCell(null, formattedTime(this, item.time), item.name, item.on, item.time, item.repeat));
            }
        }

        listView.setAdapter(new AlarmAdapter(this, R.layout.view_alarm_cell, list, this));
        emptyView.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private void showProgressBar(boolean isShown) {
        progressBar.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }


    //----------------------------------------------------------------------------------------------
    // Callback
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case CODE_DETAIL:
                if (resultCode == RESULT_OK) {
                    // The detail result is passed upward so this activity's caller also learns
                    // that alarms changed.
                    setResult(resultCode, data);
                    bindView();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //----------------------------------------------------------------------------------------------
    // AlarmAdapter.OnAlarmAdapterListener
    //
    @Override
    public void onToggleClick(final int position, final boolean on) {

        showProgressBar(true);

        final AlarmItem alarmItem = Warehouse.getInstance().alarmList[position];
        setAlarmState(this, alarmItem.alarmId, on, new AwsHelper.RequestListener() {

            @Override
            public void onSuccess(int statusCode, String body) {
                // The callback may arrive after the activity has started finishing; returning
                // early avoids touching its views or showing dialogs then.
                if (isFinishing()) {
                    return;
                }
                showProgressBar(false);

                // Only HTTP 200 flips the stored on flag and marks the result as OK. bindView runs
                // in every branch, so after a failed toggle the switch redraws from the unchanged
                // stored value.
                if(statusCode == HttpURLConnection.HTTP_OK) {
                    setResult(RESULT_OK);

                    alarmItem.on = on;
                    Warehouse.getInstance().alarmList[position] = alarmItem;
                } else {
                    Util.dialog(AlarmListActivity.this, R.string.failure);
                }
                bindView();
            }

            @Override
            public void onFailure(Exception exception) {
                if(isFinishing()) {
                    return;
                }
                showProgressBar(false);
                Util.dialog(AlarmListActivity.this, R.string.failure, exception.getMessage());
                bindView();
            }
        });

        // The event is submitted right away and does not depend on the request's outcome.
        new AwsHelper().submitEvents("Alarm", "func", "update");
    }

    @Override
    public void onItemClick(int position) {

        Intent intent = new Intent(this, AlarmActivity.class);
        intent.putExtra("index", position);
        startActivityForResult(intent, CODE_DETAIL);

    }

    /**
     * time is read as seconds since midnight: for example, 27000 gives hour 7, a remainder of
     * 1800, and min 30, which is formatted as 7:30 in the device's 12- or 24-hour style. A zero or
     * negative time gives midnight, and a null time returns null.
     */
    private String formattedTime(Context context,  Integer time) {

        if(time != null) {
            int hour = 0;
            int min = 0;

            if (time > 0) {
                hour = time / (60 * 60);
                if (time - (hour * 60 * 60) > 0) {
                    min = (time - (hour * 60 * 60)) / 60;
                }
            }

            Calendar cal = Calendar.getInstance();
            // Today's date is kept, and only the hour and minute are replaced; the time format
            // prints just the time of day.
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), hour, min);

            Date date = cal.getTime();
            java.text.DateFormat simpleDateFormat = DateFormat.getTimeFormat(context);
            return simpleDateFormat.format(date);
        }
        return null;

    }

    public void setAlarmState(Context context, String alarmId, boolean on, AwsHelper.RequestListener listener) {

        JSONObject params = new JSONObject();
        try {
            params.put("on", on);
        } catch (JSONException e) {
        }

        if (helper == null) {
            helper = new AwsHelper();
        }
        // alarmId fills the path segment, so the request goes to /alarms/{alarmId} with the JSON
        // body built above.
        helper.putBackground(context, String.format("/alarms/%1$s", alarmId), params.toString(), listener);

    }


}
