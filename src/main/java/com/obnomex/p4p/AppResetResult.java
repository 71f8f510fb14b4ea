package com.obnomex.p4p;

/**
 * App reset result fetched from response
 */
public final class AppResetResult
{
    /**
     * success is the server status; error is set only when it is not ok.
     */
    public boolean success = false;
    public String appId = null;
    public String udid = null;
    public String error = null;
}
