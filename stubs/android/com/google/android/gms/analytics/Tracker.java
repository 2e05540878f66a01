package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: send records the hit instead of sending it. hits holds
 * each hit's fields (the screen name set at the time under "&cd"); screens holds the screen name
 * of each hit, in order.
 */
public class Tracker {

    public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<String> screens = Collections.synchronizedList(new ArrayList<String>());

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null)
            hit.put("&cd", screenName);
        hits.add(hit);
        screens.add(screenName);
    }
}
