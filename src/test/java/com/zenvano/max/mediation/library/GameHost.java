/*
 * Acts as the game for library tests. start builds a resumed activity, makes it
 * UnityPlayer.currentActivity and initializes KiwiMaxAdsManager with the host as its background
 * callback. Events may arrive on any thread and are stored under the host's lock. await idles the
 * main looper, then takes the earliest matching event or waits up to five seconds for one,
 * consuming it so that a second await of the same name needs a second event. never checks, without
 * consuming, that no such event has arrived.
 */
package com.zenvano.max.mediation.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plays the game's part: its activity is the current one, and it keeps the events it is given.
 */
public class GameHost implements KiwiMaxAdsManager.KiwiBackgroundCallback {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each entry is event, message, error; the error is null for two-argument events. Guarded by
     * the host's monitor.
     */
    private final List<String[]> events = new ArrayList<>();

    public static GameHost start(boolean isTest) {
        GameHost host = new GameHost();
        UnityPlayer.currentActivity = host.activity;
        // With isTest true, KiwiInterstitialAdsTest expects KiwiAdsInter logs; with false it
        // expects none.
        KiwiMaxAdsManager.initialize(isTest, host);
        return host;
    }

    @Override
    public synchronized void onEvent(String event, String msg) {
        // Two-argument events are stored with a null error, so await returns the message and null.
        onEvent(event, msg, null);
    }

    @Override
    public synchronized void onEvent(String event, String msg, String error) {
        events.add(new String[]{event, msg, error});
        // Wakes an await that is blocked in wait().
        notifyAll();
    }

    /**
     * Runs what the main looper holds, then takes the first event of that name: its message and
     * error.
     */
    public String[] await(String event) throws InterruptedException {
        // The idle runs outside the lock and on this thread, so that events posted to the main
        // looper are in the list before the search starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The deadline covers all waits together. wait can return early on a notify, so the
        // remaining time is recomputed on each pass.
        long end = System.currentTimeMillis() + 5000;
        synchronized (this) {
            while (true) {
                for (Iterator<String[]> it = events.iterator(); it.hasNext(); ) {
                    String[] e = it.next();
                    if (e[0].equals(event)) {
                        // Removing the match lets the next await of the same name find the
                        // following event.
                        it.remove();
                        return new String[]{e[1], e[2]};
                    }
                }
                long left = end - System.currentTimeMillis();
                // fail throws an AssertionError, which ends the loop. Its message counts the
                // unmatched events.
                if (left <= 0) fail("no " + event + " in " + events.size() + " other events");
                wait(left);
            }
        }
    }

    public JSONObject awaitJson(String event) throws Exception {
        // The message must be JSON, or the constructor throws.
        return new JSONObject(await(event)[0]);
    }

    /**
     * True when no event of that name came in a short while.
     */
    public boolean never(String event) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        synchronized (this) {
            for (String[] e : events) {
                if (e[0].equals(event)) return false;
            }
        }
        return true;
    }
}
