/*
 * Holds one alarm's data, with an immutable id, name, time, sound, repeat values and actions, plus
 * a mutable on flag.
 */
package io.onescape.cherish.alarm;

public class AlarmItem {

    public final String alarmId;
    public final String name;
    /**
     * Kept non-final so that a successful toggle in AlarmListActivity can update it in place.
     */
    public Boolean on;
    public final Integer time;
    public final String sound;
    public final String[] repeat;
    public final AlarmActionItem action;

    public AlarmItem(String alarmId, Boolean on, Integer time, String name, String[] repeat, String sound, AlarmActionItem action) {

        this.alarmId = alarmId;
        this.on = on;
        this.time = time;
        this.name = name;
        this.repeat = repeat;
        this.sound = sound;
        this.action = action;
    }
}
