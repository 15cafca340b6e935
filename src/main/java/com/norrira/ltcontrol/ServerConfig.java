/*
 * Host name and port number constants, visible to this package and to subclasses.
 */
package com.norrira.ltcontrol;

public class ServerConfig
{
    protected static final String LOCK_CENTER_HOST = "app.lockcenter.example";
    protected static final int LOCK_CENTER_PORT    = 18341;
}
