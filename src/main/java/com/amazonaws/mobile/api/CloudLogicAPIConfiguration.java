package com.amazonaws.mobile.api;

/**
 * Describes one API listed by CloudLogicAPIFactory.
 */
public class CloudLogicAPIConfiguration {
    private final String name;
    private final String description;
    private final String endpoint;
    private final String[] paths;
    private final Class<?> clientClass;

    public CloudLogicAPIConfiguration(String name, String description, String endpoint, String[] paths, Class<?> clientClass) {
        this.name = name;
        this.description = description;
        this.endpoint = endpoint;
        this.paths = paths;
        this.clientClass = clientClass;
    }
}
