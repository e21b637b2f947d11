package io.onescape.cherish.window;

/**
 * One window of the user, as Gson reads it from "/users/me" ("windows").
 */
public class WindowItem {
    public final String windowId;
    public final String type;
    public final String name;

    public WindowItem(String windowId, String type, String name) {
        this.windowId = windowId;
        this.type = type;
        this.name = name;
    }
}
