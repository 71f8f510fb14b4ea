/*
 * Reports document openings to a server and keeps unsent reports for a later run. Reports queue as
 * a JSON array, encrypted with AesUtil, under "pending" in the "PdfOpenReportPrefs" preferences.
 * Each run decrypts the queue, appends a report for the task's document if one was given, posts
 * the whole array as the "issues" parameter, and clears the queue only when the server answers
 * with status ok. The URL-only constructor builds no report, so its run only resends what is
 * already queued.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.p4p.billing.Issue;
import com.obnomex.util.AesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PdfOpenReportTask extends BaseAsyncTask
{
    final Issue document;
    final long openTime;
    final String url;
    final String udid;
    final String applicationId;
    /**
     * prefs and pendingReports are set inside the try in submitPending and read again after it
     * when the queue is saved.
     */
    SharedPreferences prefs;
    JSONArray pendingReports;

    public PdfOpenReportTask( final Issue _document, final long _openTime, final String _url )
    {
        super();
        document = _document;
        openTime = _openTime;
        url = _url;
        udid = DeviceSettings.getInstance().getDeviceId();
        applicationId = AppConfig.instance.getDisplayName();
    }

    public PdfOpenReportTask( final String _url )
    {
        super();
        document = null;
        openTime = 0;
        url = _url;
        udid = DeviceSettings.getInstance().getDeviceId();
        applicationId = AppConfig.instance.getDisplayName();
    }

    private Boolean submitPending()
    {
        try
        {
            boolean response = false;
            prefs = App.getInstance().getSharedPreferences( "PdfOpenReportPrefs", Context.MODE_PRIVATE );
            final String pending = prefs.getString( "pending", null );
            JSONArray reports = null;

        	if ( pending == null )
        	{
        		reports = new JSONArray( "[]" );
        	}
        	else
        	{
        		try
        		{
        			// An unreadable or undecryptable queue is replaced by an empty array, so those
        			// old reports are dropped if this run saves the queue.
        			final String jsonPending = AesUtil.decrypt( pending, getPrefsKey() );
        			reports = new JSONArray( jsonPending );
        		}
        		catch ( Throwable e )
        		{
        			reports = new JSONArray();
        		}
        	}

            // add recent one...
            final JSONObject ji = buildReport();

            if ( ji != null )
            {
                reports.put( ji );
                // pendingReports is set only when a new report was added, so a run without a
                // document never rewrites the stored queue.
                pendingReports = reports;
            }

            final HashMap<String, String> params = new HashMap<String, String>();
            params.put( "issues", reports.toString() );

            // send all...
            final HttpResult<String> result = HttpHelper.fetchWithParamsDefault( url, params );

            if ( result.isHttpOk() )
            {
                final JSONArray ar = new JSONArray( result.getBody() );
                final JSONObject status = ar.getJSONObject( 0 );
                // A missing status counts as a failure.
                response = status.optString( "status", "undefined" ).equalsIgnoreCase( "ok" );
            }

            if ( response )
            {
                // only remove pending if http request was OK...
                prefs.edit().remove( "pending" ).commit();
                return true;
            }
        }
        catch ( Throwable e )
		{
		}

		// On any failure, the queue including the new report is re-encrypted and stored so the
		// next run retries it. If saving also fails, the new report is lost.
		if ( pendingReports != null )
		{
			try
			{
		        final String enc = AesUtil.encrypt( pendingReports.toString(), getPrefsKey() );
		        prefs.edit().putString( "pending", enc ).commit();
			}
			catch ( Throwable e )
			{
			}
		}

        return false;
    }

    private JSONObject buildReport()
    {
    	JSONObject report = null;

    	if ( document != null )
    	{
	    	try
	    	{
	    		report = new JSONObject();
	            report.put( "udid", udid );
	            report.put( "application_id", applicationId );
	            report.put( "open_time", openTime );
	            // The document's group id goes out as pdf_place_id and its issue id as
	            // document_id. Any failure here yields no report.
	            report.put( "pdf_place_id", document.getGroupId() );
	            report.put( "document_id", document.getIssueId() );
	    	}
	    	catch ( final Throwable e )
			{
	    		report = null;
			}
    	}

        return report;
    }

    private static byte[] getPrefsKey()
    {
        // Encryption and decryption of the queue both take their key from here, so they use the
        // same one.
        return AppConfig.instance.getKeyC( "PdfOpenReportPrefs" );
    }

    @Override
    protected final Object doInBackground( final Object[] params )
    {
        // Returns Boolean true only when the server confirmed the send.
        return submitPending();
    }

}
