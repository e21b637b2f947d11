/*
 * Picks a Hue light action for an alarm: a target type (group or single light), a target from
 * Warehouse.hue, and an on/off state. The type list drives the target list, because selecting a
 * type rebuilds idListView from the matching Warehouse array. The target row index therefore
 * equals the array index used when confirming. Extras from AlarmFragment preselect the current
 * choice. Confirming returns the chosen id and on flag, and the second button returns RESULT_OK
 * with no data, which the fragment treats as removing the action.
 */
package io.onescape.cherish.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.Log;
import io.onescape.cherish.R;
import io.onescape.cherish.UserItem;
import io.onescape.cherish.Util;
import io.onescape.cherish.Warehouse;
import io.onescape.cherish.hue.HueGroupItem;
import io.onescape.cherish.hue.HueLightItem;

import java.util.ArrayList;
import java.util.List;

public class AlarmHueActivity extends HomeAsUpEnabledActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView typeListView;
    private ListView idListView;
    private ListView onListView;

    /**
     * These values are parallel to the rows of onListView; onClick parses the checked row's value
     * into the on flag.
     */
    private String[] onEntryValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_action_light);

        idListView = findViewById(R.id.target);
        onListView = findViewById(R.id.action);

        // Both button listeners are attached before the early return, so they are also wired up
        // when the empty view is shown.
        findViewById(R.id.button).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);

        UserItem.HueAuth hueAuth = Warehouse.getInstance().hueAuth;
        // The empty view is shown when Hue auth is missing or not enabled, or when there are no
        // lights at all.
        if (hueAuth == null || Warehouse.getInstance().hueAuth.enabled == null
                || Warehouse.getInstance().hueAuth.enabled == false
                || Warehouse.getInstance().hue == null
                || Warehouse.getInstance().hue.lights == null || Warehouse.getInstance().hue.lights.length <= 0) {

            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            findViewById(R.id.contents).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.empty).setVisibility(View.GONE);
        findViewById(R.id.contents).setVisibility(View.VISIBLE);

        String[] types = new String[] {
                getString(R.string.light_group),
                getString(R.string.light)
        };
        typeListView = findViewById(R.id.category);

        typeListView.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, types));
        typeListView.setOnItemClickListener(this);

        // Groups are the default type when a groups array exists, otherwise lights. setItemChecked
        // does not fire the item-click listener, so onItemClick is called directly to fill
        // idListView.
        if(Warehouse.getInstance().hue != null && Warehouse.getInstance().hue.groups != null) {
            typeListView.setItemChecked(0, true);
            onItemClick(typeListView, null, 0, 0);
        } else {
            typeListView.setItemChecked(1, true);
            onItemClick(typeListView, null, 1, 1);
        }


        onEntryValues = getResources().getStringArray(R.array.pref_light_on_values);
        String[] onEntries = getResources().getStringArray(R.array.pref_light_on_titles);

        onListView.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, onEntries));



        // The target row is found by comparing ids against the same Warehouse array that built the
        // list, so the matched index is the row to check.
        if(getIntent() != null) {
            String groupId = getIntent().getStringExtra(AlarmFragment.GROUP_ID);
            String lightId = getIntent().getStringExtra(AlarmFragment.LIGHT_ID);
            Boolean on = getIntent().getBooleanExtra(AlarmFragment.ON, false);

            if(groupId != null) {

                typeListView.setItemChecked(0, true);
                if (Warehouse.getInstance().hue != null && Warehouse.getInstance().hue.groups != null) {
                    int len = Warehouse.getInstance().hue.groups.length;
                    for(int i=0; i<len; i++) {
                        HueGroupItem item = Warehouse.getInstance().hue.groups[i];
                        if(item.groupId.equals(groupId)) {
                            idListView.setItemChecked(i, true);
                            break;
                        }
                    }

                }
                // Row 0 is checked for on and row 1 for off, which relies on pref_light_on_values
                // listing the true entry first.
                onListView.setItemChecked(on ?  0 : 1, true);
            }

            if(lightId != null) {

                typeListView.setItemChecked(1, true);
                // show the light list so the checked index refers to a light
                onItemClick(typeListView, null, 1, 1);
                if (Warehouse.getInstance().hue != null && Warehouse.getInstance().hue.lights != null) {
                    int len = Warehouse.getInstance().hue.lights.length;
                    for(int i=0; i<len; i++) {
                        HueLightItem item = Warehouse.getInstance().hue.lights[i];
                        if(item.lightId.equals(lightId)) {
                            idListView.setItemChecked(i, true);
                            break;
                        }
                    }

                }
                onListView.setItemChecked(on ?  0 : 1, true);
                }


        }


    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.button) {

            // getCheckedItemPosition returns -1 when a list has nothing checked, so any missing
            // choice shows the selection_required dialog instead of returning a result.
            int type = typeListView.getCheckedItemPosition();
            int position = idListView.getCheckedItemPosition();
            int on = onListView.getCheckedItemPosition();
            if(type < 0 || position < 0 || on < 0) {

                Util.dialog(this, R.string.failure, R.string.selection_required);
                return;
            }

            if (type == 0) {
                Log.d("" + position);
                if (Warehouse.getInstance().hue != null && Warehouse.getInstance().hue.groups != null) {
                    // position indexes groups directly, because onItemClick built the rows from
                    // this array in the same order.
                    HueGroupItem item = Warehouse.getInstance().hue.groups[position];


                    // parseBoolean gives true only for "true" (ignoring case); any other value
                    // gives false.
                    Boolean onValue = Boolean.parseBoolean(onEntryValues[on]);

                    Intent intent = new Intent();
                    // Only GROUP_ID is set, so the fragment reads a null LIGHT_ID and records a
                    // group-only action.
                    intent.putExtra(AlarmFragment.GROUP_ID, item.groupId);
                    intent.putExtra(AlarmFragment.ON, onValue);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            } else if (type == 1) {
                Log.d("" + position);
                if (Warehouse.getInstance().hue != null && Warehouse.getInstance().hue.lights != null) {
                    HueLightItem item = Warehouse.getInstance().hue.lights[position];


                    Boolean onValue = Boolean.parseBoolean(onEntryValues[on]);

                    Intent intent = new Intent();
                    // Only LIGHT_ID is set, so the fragment records a light-only action with a
                    // null groupId.
                    intent.putExtra(AlarmFragment.LIGHT_ID, item.lightId);
                    intent.putExtra(AlarmFragment.ON, onValue);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        } else if(v.getId() == R.id.button2) {
            // RESULT_OK with null data is the removal signal that AlarmFragment's onActivityResult
            // checks for.
            setResult(RESULT_OK, null);
            finish();
        }
    }

    //----------------------------------------------------------------------------------------------
    // AdapterView.OnItemClickListener
    //
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only the type list drives this handler. Each branch replaces the idListView adapter with
        // names in array order, so row i is array element i. If the matching array is null, the
        // previous list stays.
        if(parent == typeListView) {
            if (position == 0) {
                if (Warehouse.getInstance().hue != null && Warehouse.getInstance().hue.groups != null) {
                    List<String> list = new ArrayList<>();
                    for(HueGroupItem item : Warehouse.getInstance().hue.groups) {
                        list.add(item.name);
                    }
                    idListView.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, list));
                    idListView.setOnItemClickListener(this);
                }

            } else if (position == 1) {
                if (Warehouse.getInstance().hue != null && Warehouse.getInstance().hue.lights != null) {

                    List<String> list = new ArrayList<>();
                    for(HueLightItem item : Warehouse.getInstance().hue.lights) {
                        list.add(item.name);
                    }
                    idListView.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, list));
                    idListView.setOnItemClickListener(this);

                }

            }
        }
    }







}
