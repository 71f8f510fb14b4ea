/*
 * Runs in-app billing work as an Android service. Start intents carry either a request to send
 * (confirm notifications, fetch purchase information) or a broadcast from the market app (purchase
 * state change, response code), and onStartCommand routes each one. Request objects are tracked in
 * the shared static requestQueue and requestsById. onServiceConnected drains the queue once the
 * bind completes, and a RESPONSE_CODE intent later finds its request by id. Parsed purchases go to
 * PurchaseHandler or to optional methods on the Application, and their notification ids are then
 * confirmed.
 */
package com.obnomex.paylib.google;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Binds to the Android Market billing service, runs the queued billing requests and handles
 * the billing broadcasts delivered to this service.
 */
public class GoogleBillingService extends Service implements ServiceConnection
{
    /** The list of requests that are pending while the service is connecting. */
    static LinkedList<BillingRequest> requestQueue = new LinkedList<BillingRequest>();

    /**
     * Outstanding requests sent to Android Market, by request id.
     */
    static HashMap<Long, BillingRequest> requestsById = new HashMap<Long, BillingRequest>();

    /**
     * the Interface to the Android Market Service
     */
    static com.a.a.a.d billingService = null;

    /**
     * Binds to the MarketBillingService and returns true if the bind
     * succeeded.
     */
    final boolean bindBillingService()
    {
        try
            {
                // The intent is limited to the market package, and BIND_AUTO_CREATE starts that
                // service if it is not running. When the system refuses the bind with a
                // SecurityException, this returns false rather than throwing.
                return getApplicationContext().bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, BIND_AUTO_CREATE);
            }
        catch (SecurityException e)
            {
            return false;
            }
    }

    /**
     * Lets a user session send requests through this object outside the service's own start.
     */
    public final void setContext(Context context)
    {
        // attachBaseContext sets the base context only once, so this is meant for an instance the
        // system has not already attached.
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Nothing can bind to this service; all work arrives through start intents.
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        billingService = com.a.a.a.e.a(service);
        int maxStartId = -1;

        // run pending requests
        for (;;)
            {
            // The head is taken off only when isReady() returns true. The first request that is
            // not ready stops the loop, and it and everything behind it stay queued.
            BillingRequest request = requestQueue.peek();
            if (request == null)
                {
                // stop the service
                if (maxStartId >= 0)
                    {
                    // maxStartId stays -1 when the queue was empty from the start, and then the
                    // service is not stopped here. stopSelf(maxStartId) stops the service only if
                    // no later start has arrived. Example: if requests with start ids 3 and 5 ran,
                    // this calls stopSelf(5).
                    stopSelf(maxStartId);
                    }
                return;
                }
            if (!request.isReady()) {
            	break;
            } else {
            	requestQueue.remove();
            }
            if (maxStartId < request.getStartId()) maxStartId = request.getStartId();
            }

        // a request could not run yet, so bind again
        bindBillingService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        billingService = null;
    }

    private boolean confirmNotifications(int startId, String[] notifyIds)
    {
        return new ConfirmRequest(this, startId, notifyIds).execute();
    }

    // Invokes an optional callback method taking three Strings on the Application.
    private void callApplicationMethod(String methodName, Object[] args)
    {
        try
            {
            // getMethod finds only public methods, and the lookup always asks for three String
            // parameters, so each args array must hold exactly three Strings. Any failure,
            // including an exception thrown inside the callback, is dropped, and the caller still
            // confirms the purchase.
            getApplication().getClass().getMethod(methodName, String.class, String.class, String.class).invoke(getApplication(), args);
            }
        catch (SecurityException e)
            {
            // silently ignore
            return;
            }
        catch (NoSuchMethodException e)
            {
            // silently ignore
            return;
            }
        catch (IllegalArgumentException e)
            {
            // silently ignore
            return;
            }
        catch (IllegalAccessException e)
            {
            // silently ignore
            return;
            }
        catch (InvocationTargetException e)
            {
            // silently ignore
            return;
            }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
            {
            String action = intent.getAction();
            if ("com.obnomex.action.CONFIRM_NOTIFICATION".equals(action))
                {
                String[] notifyIds = intent.getStringArrayExtra("notification_id");
                confirmNotifications(startId, notifyIds);
                }
            else if ("com.obnomex.action.GET_PURCHASE_INFORMATION".equals(action))
                {
                String notifyId = intent.getStringExtra("notification_id");
                new PurchaseInfoRequest(this, startId, new String[] { notifyId }).execute();
                }
            else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
                {
                String signedData = intent.getStringExtra("inapp_signed_data");
                String signature = intent.getStringExtra("inapp_signature");
                // A null list means parsing failed, so nothing from this broadcast is confirmed.
                List<PurchaseData> purchases = PurchaseDataParser.parse(signedData, signature);
                if (purchases == null)
                    {
                    PurchaseHandler.onParseFailed();
                    }
                else
                    {
                    List<String> notifyIds = new ArrayList<String>();
                    PurchaseHandler.onPurchasesFound(purchases.size());
                    for (PurchaseData p : purchases)
                        {
                        // Ids are collected for every parsed purchase with a non-null id, whatever
                        // its state, so purchases in unhandled states are confirmed without a
                        // callback. Example: three purchases, two of them carrying ids, give one
                        // ConfirmRequest with two ids.
                        if (p.notificationId != null) notifyIds.add(p.notificationId);
                        if (p.state == PurchaseState.PURCHASED)
                            {
                            PurchaseHandler.onPurchased(p.state, p.productId, p.purchaseToken, p.orderId, p.developerPayload);
                            }
                        else if (p.state == PurchaseState.REFUNDED)
                            {
                            callApplicationMethod("payLibRefundResult", new Object[] { p.productId, p.developerPayload, p.purchaseToken });
                            }
                        else if (p.state == PurchaseState.CANCELED)
                            {
                            callApplicationMethod("payLibCancelResult", new Object[] { p.productId, p.developerPayload, p.purchaseToken });
                            }
                        }
                    if (!notifyIds.isEmpty())
                        {
                        confirmNotifications(startId, notifyIds.toArray(new String[notifyIds.size()]));
                        }
                    }
                }
            else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
                {
                long requestId = intent.getLongExtra("request_id", -1);
                // Missing extras default to request id -1 and the ordinal of RESULT_ERROR, so a
                // malformed intent is reported as an error for whatever is stored under -1.
                int responseCodeIndex = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
                BillingRequest request = requestsById.get(requestId);
                if (request != null) request.onResponseCode(ResponseCode.handleCode(responseCodeIndex));
                // The entry is removed after the callback, and even for unknown ids, so a request
                // receives at most one response code.
                requestsById.remove(requestId);
                }
            }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // the process is killed.
        return Service.START_NOT_STICKY;
    }
}
