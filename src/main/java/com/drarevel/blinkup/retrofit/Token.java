package com.drarevel.blinkup.retrofit;

/**
 * A setup token as the acquire call returns it.
 */
public class Token {
    public String id;
    public String plan_id;
}
