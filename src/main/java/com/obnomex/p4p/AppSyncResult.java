package com.obnomex.p4p;

/**
 * App sync result fetched from response
 */
public final class AppSyncResult
{
    /**
     * success is the server status; error is set only when it is not ok.
     */
    public boolean success = false;
    public String appId = null;
    public String udid = null;
    public String error = null;
}
