/*
 * Lets the user edit one alarm: its name, repeat days, sound, and optional bed, Hue light and
 * window actions. onCreate loads the alarm at the "index" argument from Warehouse.alarmList, fills
 * defaults for missing values and writes every summary. Name and repeat edits arrive through
 * onPreferenceChange. The sound and the three actions open picker activities, whose results come
 * back through onActivityResult and replace the matching field. The fields, not shared
 * preferences, hold the edited state, and the public getters expose it to whoever saves the alarm.
 */
package io.onescape.cherish.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import io.onescape.cherish.R;
import io.onescape.cherish.Util;
import io.onescape.cherish.Warehouse;
import io.onescape.cherish.bed.BedItem;
import io.onescape.cherish.hue.HueGroupItem;
import io.onescape.cherish.hue.HueLightItem;
import io.onescape.cherish.window.WindowItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AlarmFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Each picker activity gets its own request code, so onActivityResult can tell which field a
     * returned result belongs to.
     */
    private static final int CODE_ACTION_BED = 71;
    private static final int CODE_ACTION_HUE = 72;
    private static final int CODE_ACTION_WINDOW = 73;
    private static final int CODE_ACTION_SOUND = 74;


    /**
     * ALARM_SOUND_ENTRY_VALUE is the sound value used when the loaded alarm has none.
     */
    public static final String ALARM_SOUND_ENTRY = "Hassium";
    public static final String ALARM_SOUND_ENTRY_VALUE = "hassium.wav";

    /**
     * These extra keys are shared with AlarmHueActivity, which uses them both to read the current
     * selection and to return the new one.
     */
    public static final String ON = "on";
    public static final String LIGHT_ID = "lightId";
    public static final String GROUP_ID = "groupId";

    private MultiSelectListPreference repeatPreference;
    private EditTextPreference namePreference;
    private Preference soundPreference;
    private Preference bedPreference;
    private Preference lightPreference;
    private Preference windowPreference;

    /**
     * Working copies of the alarm being edited: seeded in onCreate, replaced by the change and
     * result callbacks, and read back through the getters.
     */
    private String[] repeat;
    private String name;
    private String sound;
    private AlarmActionItem.AlarmBedActionItem bedAction;
    private AlarmActionItem.AlarmLightActionItem lightAction;
    private AlarmActionItem.AlarmWindowActionItem windowAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        addPreferencesFromResource(R.xml.pref_alarm);

        repeatPreference = (MultiSelectListPreference) findPreference("repeat");
        namePreference = (EditTextPreference)findPreference("name");
        soundPreference = findPreference("sound");
        bedPreference = findPreference("bed");
        lightPreference = findPreference("light");
        windowPreference = findPreference("window");

        if(getArguments() != null) {
            // If no "index" is supplied, index 0 is used; the value indexes Warehouse.alarmList
            // directly.
            int index = getArguments().getInt("index", 0);

            AlarmItem itemDetail = Warehouse.getInstance().alarmList[index];
            if(itemDetail != null) {

                name = itemDetail.name;
                repeat = itemDetail.repeat;
                sound = itemDetail.sound;

                // With no action object, all three actions stay null, and their summaries show the
                // not_selected text.
                if(itemDetail.action != null) {
                    bedAction = itemDetail.action.bed;
                    lightAction = itemDetail.action.hue;
                    windowAction = itemDetail.action.window;
                }

            }
        }


        // Defaults for a new or incomplete alarm: every repeat value from schedule_repeat_values
        // is selected, the name comes from the alarm string resource, and the sound is
        // ALARM_SOUND_ENTRY_VALUE.
        if(repeat == null) {
            repeat = getResources().getStringArray(R.array.schedule_repeat_values);
        }
        if(name == null) {
            name = getString(R.string.alarm);
        }
        if(this.sound == null) {
            sound = ALARM_SOUND_ENTRY_VALUE;
        }

        setNamePreference(name);
        setRepeatPreference(repeat);
        setSoundPreference(sound);
        setBedActionPreference(bedAction);
        setHueActionPreference(lightAction);
        setWindowActionPreference(windowAction);

        // Repeat and name are edited in place through change callbacks; sound, bed, light and
        // window open pickers through click callbacks.
        repeatPreference.setOnPreferenceChangeListener(this);
        namePreference.setOnPreferenceChangeListener(this);
        soundPreference.setOnPreferenceClickListener(this);
        bedPreference.setOnPreferenceClickListener(this);
        lightPreference.setOnPreferenceClickListener(this);
        windowPreference.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if(preference == repeatPreference) {
            // MultiSelectListPreference delivers a Set<String>, so selection order is lost;
            // repeatString puts the titles back in resource order.
            Set<String> set = (Set<String>) newValue;
            this.repeat = set.toArray(new String[0]);
            setRepeatPreference(repeat);
        } else if(preference == namePreference) {
            String name = (String) newValue;
            // An empty name is ignored, and the previous name and summary stay.
            if(name.length() > 0) {
                this.name = name;
                setNamePreference(this.name);
            }
        }
        // Returning false stops the framework from storing the value itself; the setters above
        // have already applied it to the field and the widget.
        return false;
    }

    private void setRepeatPreference(String[] repeat) {

        // A null array leaves the checked values and the summary unchanged.
        if(repeat != null) {
            Set<String> set = new HashSet<>();
            Collections.addAll(set, repeat);
            String value = repeatString(getActivity(), repeat);
            repeatPreference.setValues(set);
            repeatPreference.setSummary(value);
        }
    }



    private void setNamePreference(String name) {
        if(name != null) {
            namePreference.setText(name);
            namePreference.setSummary(name);
        }
    }

    private void setSoundPreference(String sound) {

        if(sound != null) {
            // Util.matched receives the paired title and value arrays plus the stored value, and
            // its result becomes the summary.
            String value = Util.matched(getActivity(), R.array.schedule_sound_titles, R.array.schedule_sound_values, sound);
            soundPreference.setSummary(value);
        }
    }

    /**
     * The summary is "name  state", with two spaces; a part that cannot be resolved shows "?". For
     * example, a windowId not found in windowList with a null state gives "?  ?". A null action
     * shows not_selected.
     */
    private void setWindowActionPreference(AlarmActionItem.AlarmWindowActionItem windowAction) {

        String title = getString(R.string.not_selected);
        if(windowAction != null) {

            String curtainTitle = "?";
            String curtainState = "?";

            String curtainId = windowAction.windowId;
            String curtainStateValue = windowAction.state;

            // The window name is found by a linear search of windowList for a matching windowId,
            // stopping at the first hit.
            if (curtainId != null && Warehouse.getInstance().windowList != null) {
                for (WindowItem item : Warehouse.getInstance().windowList) {

                    if (curtainId.equals(item.windowId)) {
                        curtainTitle = item.name;

                        break;
                    }
                }

            }

            if(curtainStateValue != null) {
                curtainState = Util.matched(getActivity(), R.array.pref_window_curtain_state_title, R.array.pref_window_state_values, curtainStateValue);
            }

            title = curtainTitle + "  " + curtainState;

        }
        windowPreference.setSummary(title);
    }

    private void setHueActionPreference(AlarmActionItem.AlarmLightActionItem lightAction) {

        String title = getString(R.string.not_selected);
        if(lightAction != null) {

            String hueTitle = "?";
            String hueState = "?";

            String groupId = lightAction.groupId;
            String lightId = lightAction.lightId;

            // The group is looked up first and the light second, so if both ids resolve, the light
            // label overwrites the group label.
            if(groupId != null && Warehouse.getInstance().hue != null && Warehouse.getInstance().hue.groups != null) {

                for(HueGroupItem item : Warehouse.getInstance().hue.groups) {
                    if(groupId.equals(item.groupId)) {
                        hueTitle = "조명그룹 " + " " + item.name;
                        break;
                    }
                }

            }
            if(lightId != null && Warehouse.getInstance().hue != null && Warehouse.getInstance().hue.lights != null) {

                for(HueLightItem item : Warehouse.getInstance().hue.lights) {
                    if(lightId.equals(item.lightId)) {
                        hueTitle = "조명 " + " " + item.name;
                        break;
                    }
                }
            }

            // A null on flag leaves the state part as "?". Otherwise the boolean is converted to
            // "true" or "false" so it can be matched against pref_light_on_values.
            Boolean on = lightAction.on;
            if(on != null) {
                hueState = Util.matched(getActivity(), R.array.pref_light_on_titles, R.array.pref_light_on_values, Boolean.toString(on));
            }

            title = hueTitle + "  " + hueState;

        }
        lightPreference.setSummary(title);
    }


    /**
     * Works the same way as the window summary, but searches bedList by bedId and uses the bed
     * state arrays.
     */
    private void setBedActionPreference(AlarmActionItem.AlarmBedActionItem bedAction) {

        String title = getString(R.string.not_selected);
        if(bedAction != null) {

            String bedTitle = "?";
            String bedState = "?";

            String bedId = bedAction.bedId;
            String bedStateValue = bedAction.state;

            if(bedId != null && Warehouse.getInstance().bedList != null) {

                for(BedItem item : Warehouse.getInstance().bedList) {
                    if(bedId.equals(item.bedId)) {
                        bedTitle = item.name;
                        break;
                    }
                }

            }
            if(bedStateValue != null) {
                bedState = Util.matched(getActivity(), R.array.pref_bed_state_titles, R.array.pref_bed_state_values, bedStateValue);
            }

            title = bedTitle + "  " + bedState;

        }
        bedPreference.setSummary(title);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Each picker receives the current selection as extras so it can preselect it. When no
        // action is set, no extras are added and the picker opens with nothing chosen.
        if(preference == bedPreference) {
            Intent intent = new Intent(getActivity(), AlarmBedActivity.class);
            if(bedAction != null) {
                intent.putExtra("bedId", bedAction.bedId);
                intent.putExtra("state", bedAction.state);
            }
            startActivityForResult(intent, CODE_ACTION_BED);
        } else if(preference == lightPreference) {
            Intent intent = new Intent(getActivity(), AlarmHueActivity.class);
            if(lightAction != null) {
                // Only the ids that are present are sent; AlarmHueActivity decides which type to
                // preselect from whichever id it finds.
                if(lightAction.groupId != null) {
                    intent.putExtra(GROUP_ID, lightAction.groupId);
                }
                if(lightAction.lightId != null) {
                    intent.putExtra(LIGHT_ID, lightAction.lightId);
                }
                intent.putExtra(ON, lightAction.on);
            }
            startActivityForResult(intent, CODE_ACTION_HUE);
        } else if(preference == windowPreference) {

            Intent intent = new Intent(getActivity(), AlarmWindowActivity.class);
            if(windowAction != null) {
                intent.putExtra("windowId", windowAction.windowId);
                intent.putExtra("state", windowAction.state);
            }
            startActivityForResult(intent, CODE_ACTION_WINDOW);
        } else if(preference == soundPreference) {
            Intent intent = new Intent(getActivity(), AlarmSoundActivity.class);
            // sound is never null here, because onCreate defaults it before listeners are
            // attached.
            intent.putExtra("sound", sound);
            startActivityForResult(intent, CODE_ACTION_SOUND);
        }

        return false;
    }

    /**
     * The getters return the current edited values; an action that was never chosen, or was
     * removed, returns null.
     */
    public String getName() {
        return name;
    }

    public String getSound() {
        return sound;
    }

    public String[] getRepeat() {
        return repeat;
    }


    public AlarmActionItem.AlarmBedActionItem getBedAction() {
        return bedAction;
    }

    public AlarmActionItem.AlarmLightActionItem getHueAction() {
        return lightAction;
    }

    public AlarmActionItem.AlarmWindowActionItem getWindowAction() {
        return windowAction;
    }



    //----------------------------------------------------------------------------------------------
    // Callback
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A RESULT_OK result with null data means "remove this action", and AlarmHueActivity's
        // second button sends exactly that. Any other result code leaves the field and its summary
        // untouched.
        switch (requestCode) {
            case CODE_ACTION_BED:
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) /* Remove */ {
                        bedAction = null;
                    } else {
                        String bedId = data.getStringExtra("bedId");
                        String bedState = data.getStringExtra("state");

                        // The action classes are inner classes of AlarmActionItem, so a new empty
                        // AlarmActionItem is created each time only to serve as the enclosing
                        // instance.
                        bedAction = new AlarmActionItem().new AlarmBedActionItem(bedId, bedState);

                    }
                    setBedActionPreference(bedAction);
                }
                break;
            case CODE_ACTION_HUE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        lightAction = null;
                    } else {

                        String groupId = data.getStringExtra(GROUP_ID);
                        String lightId = data.getStringExtra(LIGHT_ID);
                        // A missing ON extra reads as false.
                        Boolean on = data.getBooleanExtra(ON, false);

                        lightAction = new AlarmActionItem().new AlarmLightActionItem(groupId, lightId, on);
                    }
                    setHueActionPreference(lightAction);

                }

                break;

            case CODE_ACTION_WINDOW:
                if (resultCode == Activity.RESULT_OK) {
                    if(data == null) {
                        windowAction = null;
                    } else {
                        String windowId = data.getStringExtra("windowId");
                        String state = data.getStringExtra("state");

                        windowAction = new AlarmActionItem().new AlarmWindowActionItem(windowId, state);

                    }
                    setWindowActionPreference(windowAction);

                }
                break;

            case CODE_ACTION_SOUND:
                if (resultCode == Activity.RESULT_OK) {
                    // The returned "sound" extra replaces the current sound, and the summary is
                    // redrawn from it.
                    sound = data.getStringExtra("sound");
                    setSoundPreference(sound);
                }
                break;

            default: {
                // Request codes not issued by this fragment are passed to the superclass
                // unchanged.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    //----------------------------------------------------------------------------------------------
    // Misc.
    //
    private String repeatString(Context context, String[] repeat) {

        // titles and values are parallel arrays: titles[i] is the display text for values[i].
        String[] titles = context.getResources().getStringArray(R.array.schedule_repeat_titles);
        String[] values = context.getResources().getStringArray(R.array.schedule_repeat_values);

        StringBuilder builder = new StringBuilder();
        if(repeat != null) {

            // The outer loop walks values in resource order, so the summary always follows that
            // order, and the break appends each title at most once. Example: values [v0, v1, v2]
            // with repeat {v2, v0} gives "t0, t2". Entries in repeat that are not in values are
            // skipped.
            for(int i=0; i<values.length; i++) {

                for(String r : repeat) {
                    if(r.equals(values[i])) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        builder.append(titles[i]);
                        break;
                    }
                }
            }

        }
        return builder.toString();
    }
}
