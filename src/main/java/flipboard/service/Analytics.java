package flipboard.service;

import android.os.Bundle;

import flipboard.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it logs each event it is given.
 */
public class Analytics {
    private final Log log = Log.getLog("analytics");

    public void logEvent(String name, Bundle params) {
        log.info("%s %s", name, params);
    }
}
