/*
 * Shows and edits the settings of one bed, chosen by its position in the shared Warehouse bed
 * list. The activity hosts BedPreferenceFragment and hands it the launching intent's extras, so
 * both use the same index. The fragment fills its name, type and device id summaries from
 * Warehouse.bedList. It sends name edits to save and a confirmed delete to delete. Both calls use
 * the /beds/{bedId} endpoint through one lazily created AwsHelper, show the progress bar while the
 * request runs, and ignore callbacks once the activity is finishing.
 */
package io.onescape.cherish.bed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import io.onescape.cherish.AwsHelper;
import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;
import io.onescape.cherish.UserItem;
import io.onescape.cherish.Util;
import io.onescape.cherish.Warehouse;
import io.onescape.cherish.alarm.AlarmItem;
import io.onescape.cherish.hue.HueItem;
import io.onescape.cherish.window.WindowItem;

import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class BedSettingsActivity extends HomeAsUpEnabledActivity {

    /**
     * Position of the bed in Warehouse.bedList, read from the 'index' extra. Every request builds
     * its bedId from it, so it has to follow the bed whenever the list is reordered, as save does
     * after a rename.
     */
    private int index;
    private ProgressBar progressBar;
    /**
     * Created on the first request and reused for later ones.
     */
    private AwsHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bed_settings);
        
        progressBar = findViewById(R.id.progressBar);
        
        if (getIntent() != null) {
            // A missing extra falls back to the first bed.
            index = getIntent().getIntExtra("index", 0);
        }
        
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        PreferenceFragment fragment = new BedPreferenceFragment();
        // The whole extras bundle, including 'index', becomes the fragment's arguments, so the
        // fragment resolves the same bed as the activity. It can be null, which the fragment
        // checks for.
        Bundle args = getIntent().getExtras();
        fragment.setArguments(args);
        // The tag is what getBedData uses to find this fragment again when it updates the timezone
        // summary.
        ft.replace(R.id.fragment_container, fragment, "BedPreferenceFragment");
        ft.commit();
        
        showProgressBar(false);
    }

    /**
     * Shows either the spinner or the preference list, never both. Because delete and save read
     * the spinner's visibility as a busy flag, this also decides whether a new request is
     * accepted.
     */
    private void showProgressBar(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.fragment_container).setVisibility(show ? View.GONE : View.VISIBLE);
    }
    
    /**
     * Fetches the bed record and, when it has a timezone, formats the zone name and DST offset
     * into the fragment's timezone summary. Non-200 responses and records without a timezone are
     * dropped without feedback. Only a transport failure hides the spinner and shows an error.
     */
    private void getBedData() {
        final String bedId = Warehouse.getInstance().bedList[index].bedId;
        if (helper == null) {
            helper = new AwsHelper();
        }
        helper.getBackground(this,
                String.format("/beds/%1$s", bedId),
                new AwsHelper.RequestListener() {
                    @Override
                    public void onSuccess(int code, final String value) {
                        // The response can arrive after the user has left the screen, so nothing
                        // is touched then.
                        if (isFinishing()) {
                            return;
                        }
                        if (code == HttpURLConnection.HTTP_OK) {
                            Gson gson = new Gson();
                            BedItem bedItem = gson.fromJson(value, BedItem.class);
                            if (bedItem.timezone == null) {
                                return;
                            }
                            String str = String.format(getString(R.string.location_timezone_format), 
                                    bedItem.timezone.timeZoneName, bedItem.timezone.dstOffset);
                            FragmentManager fm = getFragmentManager();
                            Fragment fragment = fm.findFragmentByTag("BedPreferenceFragment");
                            if (fragment != null) {
                                ((BedPreferenceFragment)fragment).setTimezoneSummary(str);
                            }
                        } else {
                            return;
                        }
                    }
                    @Override
                    public void onFailure(final Exception e) {
                        if (isFinishing()) {
                            return;
                        }
                        showProgressBar(false);
                        Util.dialog(BedSettingsActivity.this, 
                                R.string.failure, 
                                e.getMessage());
                    }
                });
        new AwsHelper().submitEvents("Bed", "func", "update");
    }
    
    /**
     * Deletes the bed on the server, then asks Warehouse.getUser for the user's data before
     * finishing with RESULT_OK and a 'delete' flag. Both getUser callbacks end the same way, so
     * once the server has accepted the delete, the activity closes even if that reload fails.
     */
    private void delete() {
        // Busy guard: a second tap while a request is pending does nothing.
        if (progressBar.getVisibility() == View.VISIBLE) return;
        final String bedId = Warehouse.getInstance().bedList[index].bedId;
        showProgressBar(true);
        if (helper == null) {
            helper = new AwsHelper();
        }
        helper.deleteBackground(this,
                String.format("/beds/%1$s", bedId),
                new AwsHelper.RequestListener() {
                    @Override
                    public void onSuccess(int code, final String value) {
                        if (isFinishing()) {
                            return;
                        }
                        // Any status other than 200, including other 2xx codes, counts as a
                        // failure and keeps the activity open.
                        if (code != HttpURLConnection.HTTP_OK) {
                            showProgressBar(false);
                            Util.dialog(BedSettingsActivity.this, R.string.failure);
                            return;
                        }
                        
                        Warehouse.getInstance().getUser(BedSettingsActivity.this,
                                new Warehouse.OnResultListner() {
                            @Override
                            public void onHueResult(HueItem hueItem) {
                            }
                            @Override
                            public void onUserResult(AlarmItem[] alarmItems,
                                    BedItem[] bedItems,
                                    WindowItem[] windowItems,
                                    UserItem.HueAuth huiAuth) {
                                Intent intent = new Intent();
                                intent.putExtra("delete", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                            @Override
                            public void onFailure(final Exception e) {
                                Intent intent = new Intent();
                                intent.putExtra("delete", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                        
                    }
                    @Override
                    public void onFailure(final Exception e) {
                        if (isFinishing()) {
                            return;
                        }
                        showProgressBar(false);
                        Util.dialog(BedSettingsActivity.this, 
                                R.string.failure, 
                                e.getMessage());
                    }
                });
        new AwsHelper().submitEvents("Bed", "func", "update");
    }
    
    /**
     * Renames the bed with a PUT of {"name": name}. On 200 the local BedItem is replaced, the list
     * is sorted, index moves to the bed's new position and the fragment is rebuilt with the new
     * summaries. Otherwise the spinner is hidden and an error dialog is shown.
     */
    private void save(final String name) {
        if (progressBar.getVisibility() == View.VISIBLE) return;
        
        final String bedId = Warehouse.getInstance().bedList[index].bedId;

        showProgressBar(true);
        
        // 送信データ
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if (helper == null) {
            helper = new AwsHelper();
        }
        helper.putBackground(this,
                String.format("/beds/%1$s", bedId),
                jsonObj.toString(),
                new AwsHelper.RequestListener() {
                    @Override
                    public void onSuccess(int code, final String value) {
                        if (isFinishing()) {
                            return;
                        }
                        showProgressBar(false);
                        if (code == HttpURLConnection.HTTP_OK) {
                            // The caller is told the data changed even if the user leaves with the
                            // back button afterwards.
                            setResult(Activity.RESULT_OK);
                            
                            BedItem item = Warehouse.getInstance().bedList[index];
                            // A new BedItem is built from the old id and type plus the new name,
                            // instead of changing the existing object.
                            Warehouse.getInstance().bedList[index] =
                                    new BedItem(item.bedId, item.type, name);
                            // This reference is what indexOf looks for after sorting.
                            BedItem renamed = Warehouse.getInstance().bedList[index];
                            
                            Warehouse.getInstance().sort();
                            // The new name may move the bed in the sorted list; index follows it.
                            index = Arrays.asList(Warehouse.getInstance().bedList).indexOf(renamed);
                            
                            // For example, if sorting moves the renamed bed from position 2 to 0,
                            // index becomes 0 and the new fragment reads bedList[0].
                            Bundle bundle = new Bundle();
                            bundle.putInt("index", index);
                            
                            FragmentManager fm = getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            PreferenceFragment fragment = new BedPreferenceFragment();
                            fragment.setArguments(bundle);
                            // A fresh fragment runs onCreate again, which reloads every summary
                            // from the new index.
                            ft.replace(R.id.fragment_container, fragment);
                            ft.commit();
                        } else {
                            Util.dialog(BedSettingsActivity.this,
                                    R.string.failure);
                        }
                    }
                    @Override
                    public void onFailure(final Exception e) {
                        if (isFinishing()) {
                            return;
                        }
                        showProgressBar(false);
                        Util.dialog(BedSettingsActivity.this,
                                R.string.failure, 
                                e.getMessage());
                    }
                });
    }
    
    /**
     * Preference screen for one bed, built from R.xml.pref_bed. It reads the bed through its own
     * copy of the index argument. It casts getActivity() to BedSettingsActivity for all server
     * work, so it can only be hosted by that activity.
     */
    public static class BedPreferenceFragment extends PreferenceFragment 
            implements OnPreferenceChangeListener, OnPreferenceClickListener {
        
        private Preference typePreference;

        private EditTextPreference namePreference;
        
        private int index;
        
        private Preference deviceIdPreference;
        private Preference timezonePreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_bed);
            
            namePreference = (EditTextPreference)findPreference("name");
            typePreference = findPreference("type");
            deviceIdPreference = findPreference("deviceId");
            timezonePreference = findPreference("timezone");
            
            // Without arguments the summaries keep their XML defaults, and index stays 0 for the
            // wifi item.
            if (getArguments() != null) {
                index = getArguments().getInt("index", 0);

                setNamePreference();
                setTypePreference();
                setDeviceIdPreference();
            }
            
            namePreference.setOnPreferenceChangeListener(this);
            
            Preference wifiPreference = findPreference("wifi");
            wifiPreference.setOnPreferenceClickListener(this);
            
            Preference deletePreference = findPreference("delete");
            deletePreference.setOnPreferenceClickListener(this);

            // The row is taken off the screen, but the field keeps its reference, so
            // setTimezoneSummary still sees a non-null preference.
            getPreferenceScreen().removePreference(timezonePreference);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            if ("name".equals(key)) {
                String value = (String)newValue;
                if (value.length() > 0) {
                    BedSettingsActivity bedSettingsActivity = 
                            (BedSettingsActivity)getActivity();
                    bedSettingsActivity.save(value);
                }
            }
            return false;
        }
        
        private void setNamePreference() {
            String name = Warehouse.getInstance().bedList[index].name;
            if (name != null) {
                namePreference.setSummary(name);
                namePreference.setText(name);
            }
        }
        
        private void setTypePreference() {
            // Turns the stored type value into its display title through the paired title and
            // value arrays.
            String type = Warehouse.getInstance().bedList[index].type;
            if (type != null) {
                typePreference.setSummary(
                        Util.matched(getActivity(), 
                                R.array.pref_bed_type_titles, 
                                R.array.pref_bed_type_values, 
                                type));
            }
        }
        
        private void setDeviceIdPreference() {
            String bedId = Warehouse.getInstance().bedList[index].bedId;
            if (bedId != null) {
                deviceIdPreference.setSummary(
                                bedId);
            }
        }
        
        /**
         * The activity calls this after a bed lookup; before onCreate has run, the field is null
         * and nothing happens.
         */
        public void setTimezoneSummary(String timezone) {
            if (timezonePreference != null) {
                timezonePreference.setSummary(timezone);
            }
        }
        
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("wifi".equals(key)) {
                Intent intent = new Intent(getActivity(), 
                        BedNetworksActivity.class);
                intent.putExtra("bedId", 
                        Warehouse.getInstance().bedList[index].bedId);
                startActivity(intent);
            } else if ("delete".equals(key)) {
                Util.yesNoDialog(getActivity(), 
                        R.string.delete, 
                        R.string.delete_confirm, 
                        R.string.delete, 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BedSettingsActivity bedSettingsActivity = 
                                (BedSettingsActivity)getActivity();
                        bedSettingsActivity.delete();
                    }
                });
            }
            return false;
        }

    }

}
