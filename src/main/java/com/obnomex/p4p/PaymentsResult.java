/*
 * Outcome of a payments request: server verdict, echoed ids, error text and purchase groups.
 */
package com.obnomex.p4p;

import java.util.List;

/**
 * Payments information fetched from response
 */
public final class PaymentsResult
{
    public boolean success = false;
    public String appId = null;
    public String udid = null;
    public String error = null;
    public List<ItemGroup> payments = null;
}
