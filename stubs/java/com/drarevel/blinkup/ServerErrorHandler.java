// Stand-in for the BlinkUp SDK's ServerErrorHandler (vendor SDK not public).
package com.drarevel.blinkup;

/**
 * Receives setup errors, on the main thread.
 */
public interface ServerErrorHandler {
    void onError(String msg);
}
