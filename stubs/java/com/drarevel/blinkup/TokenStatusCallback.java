// Stand-in for the BlinkUp SDK's TokenStatusCallback (vendor SDK not public).
package com.drarevel.blinkup;

import org.json.JSONObject;

/**
 * Outcome of polling the setup token, delivered on the main thread.
 */
public interface TokenStatusCallback {
    /**
     * @param tokenStatus claimed_at, plan_id, agent_url and impee_id of the claimed token
     */
    void onSuccess(JSONObject tokenStatus);

    void onError(String msg);

    void onTimeout();
}
