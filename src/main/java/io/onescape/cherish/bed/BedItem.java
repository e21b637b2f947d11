package io.onescape.cherish.bed;

/**
 * One bed of the user, as Gson reads it from "/users/me" ("beds") and "/beds/{id}". timezone is
 * only sent by "/beds/{id}" and is null otherwise.
 */
public class BedItem {
    public final String bedId;
    public final String type;
    public final String name;
    public final Timezone timezone;

    public BedItem(String bedId, String type, String name) {
        this.bedId = bedId;
        this.type = type;
        this.name = name;
        this.timezone = null;
    }

    /**
     * The fields of the same name in the Google timezone JSON. dstOffset is in seconds.
     */
    public static class Timezone {
        public String timeZoneName;
        public Integer dstOffset;
    }
}
