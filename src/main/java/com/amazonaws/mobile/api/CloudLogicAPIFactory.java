/*
 * Holds the fixed cloud API setup: a single configuration that ties the name "cherish", an
 * endpoint URL, its resource paths and the client interface class together.
 */
package com.amazonaws.mobile.api;

import com.amazonaws.mobile.api.idfupmzmi3ib.CherishMobileHubClient;

public class CloudLogicAPIFactory {
    // do not instantiate
    private CloudLogicAPIFactory() { }

    /**
     * Builds a new array on each call, so changes a caller makes to it do not reach other callers.
     */
    public static CloudLogicAPIConfiguration[] getAPIs() {
        // Each resource is listed twice, as a collection path and as a "/123" item path.
        return new CloudLogicAPIConfiguration[] {
            new CloudLogicAPIConfiguration(
                "cherish",
                "",
                "https://api-gateway.example/Development",
                new String[] {
                    "/alarms",
                    "/alarms/123",
                    "/beds",
                    "/beds/123",
                    "/hue",
                    "/hue/123",
                    "/users",
                    "/users/123",
                    "/verification",
                    "/verification/123",
                    "/windows",
                    "/windows/123",
                },
                CherishMobileHubClient.class
            ),
        };
    }
}
