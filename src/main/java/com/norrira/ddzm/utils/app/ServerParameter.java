package com.norrira.ddzm.utils.app;

/**
 * Where the HTTP API and the sync live: "host[:port]", no scheme and no path. Taken from the
 * System property "ddzm.api.base".
 */
public class ServerParameter {
    public static String API_BASE = System.getProperty("ddzm.api.base", "localhost:8080");
}
