/*
 * Client calls for the subscription, access and app-registration service. The request methods
 * build a URL from endpoint text, the device id and stored settings, then fetch it through
 * HttpHelper. They read the first object of the JSON array the server returns (sendReport instead
 * expects a bare object) and wrap the outcome in a ServiceResponse: success reports whether the
 * exchange worked, and the payload carries the parsed state, with status "ok" in any case as the
 * server's yes. buildAppQuery adds the stored app and sso ids, and buildDeviceQuery adds
 * DeviceInfo values. The shared date formats are used for parsing only through parseDate, which
 * locks each one because SimpleDateFormat keeps parse state and is not thread-safe.
 */
package com.obnomex.p4p;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;

import com.obnomex.p4p.billing.Download;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.HttpResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class P4pRequests
{
    /**
     * Server timestamps such as currentDate use this layout, while startDate uses dateFormat.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );

    /**
     * Locks on the format itself so that two threads never parse with the same SimpleDateFormat at
     * once.
     */
    static Date parseDate( final SimpleDateFormat format, final String text ) throws ParseException
    {
        synchronized ( format )
        {
            return format.parse( text );
        }
    }
    /**
     * The DeviceInfo constructor is protected, so code outside this package obtains an instance
     * through here.
     */
    public static DeviceInfo newDeviceInfo()
    {
        return new DeviceInfo();
    }

    /**
     * Check if the PdfPlace is accessible for current subscription
     * On success, payload.cached indicates availability, and 'success' indicates connection status
     *
     * @param pdfPlaceId the pdf place id
     * @param productId the product id
     * @return the ServiceResponse
     */
    public static ServiceResponse<PageInfo> checkPdfPlace( final int pdfPlaceId, final String productId )
    {
        final ServiceResponse<PageInfo> result = new ServiceResponse<PageInfo>();
        result.payload = new PageInfo();
        final String udid = DeviceSettings.getInstance().getDeviceId();
        // The probe endpoint comes from the main JSON. The device id, product id and place id are
        // formatted in, in that order, and then the stored app and sso ids are appended.
        String urlText = App.getInstance().getState().getMainJson().getPaymentsProbeAbo() + "?udid=%s&product_id=%s&pdf_place_id=%d";
        urlText = String.format( urlText, udid, productId, pdfPlaceId );
        urlText += buildAppQuery();
        String body;

        try
        {
            final HttpResult<String> httpResult = HttpHelper.fetchQueryDefault( urlText );

            // A non-OK HTTP reply or a thrown fetch sets success to false. Otherwise success is
            // left as ServiceResponse set it, so it reflects only the connection.
            if ( !httpResult.isHttpOk() )
            {
                result.success = false;
                return result;
            }
            else
            {
                body = httpResult.getBody();
            }
        }
        catch ( Exception ex )
        {
            result.success = false;
            return result;
        }

        JSONObject json;

        try
        {
            json = new JSONArray( body ).getJSONObject( 0 );
            // url and pageNumber receive the requested product and place ids, not server data.
            result.payload.url = productId;
            result.payload.pageNumber = pdfPlaceId;

            // cached is set only on status ok. A malformed body or any other status leaves it as
            // PageInfo initialised it, and an unparsable currentDate only leaves updated unset.
            if ( json.getString( "status" ).equalsIgnoreCase( "ok" ) )
            {
                // parse json data
                result.payload.cached = true;

                try
                {
                    result.payload.updated = parseDate( dateTimeFormat, json.getString( "currentDate" ) );
                }
                catch ( final Throwable ignore )
                {
                }
            }
        }
        catch ( final JSONException ignore )
        {
        }

        return result;
    }

    /**
     * Fetches the current subscription information
     * @param urlFile The subscription check URL
     */
    public static ServiceResponse<LicenseInfo> fetchSubscription( final String product, final int amount, final int level, final int quota, final Date startDate, final String transactionId, final String urlFile, final String gpToken, String originalStoreProduct, String amount2, String currency )
    {
        final ServiceResponse<LicenseInfo> result = new ServiceResponse<LicenseInfo>();
        result.payload = new LicenseInfo();
        // level, quota and product are copied into the payload before the request, so a failed
        // fetch still returns them.
        result.payload.level = level;
        result.payload.quota = quota;
        result.payload.product = product;
        String dateString = "";
        // A local formatter is used for formatting, so this step never touches the shared formats
        // that parseDate locks.
        final SimpleDateFormat todayFormatted = new SimpleDateFormat( "yyyy-MM-dd" );

        try
        {
            dateString = "date=" + URLEncoder.encode( todayFormatted.format( startDate ), "utf-8" );
        }
        catch ( final UnsupportedEncodingException e )
        {
            e.printStackTrace();
        }

        final String udid = DeviceSettings.getInstance().getDeviceId();
        String country2 = DeviceSettings.getInstance().getString( 1, "de" );

        // amount goes out as days, level as pdf_place_id and quota as pdf_document_id. If the date
        // could not be encoded, its slot is an empty segment between two '&'.
        String urlParsedP4p = urlFile + String.format( "?udid=%s&product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d&%s&country=%s&sys=%s", udid, product, amount, level, quota, dateString, country2, AppConfig.instance.getPlatform() );

        // The transaction id, store token and original product are added only when non-empty, and
        // they are appended as given. amount2 is added whenever it is non-null, even if empty, and
        // currency is URL-encoded.
        if ( transactionId != null && transactionId.length() > 0 )
        {
            urlParsedP4p += "&transactionId=" + transactionId;
        }

        if ( gpToken != null && gpToken.length() > 0 )
        {
            urlParsedP4p += "&gpToken=" + gpToken;
        }

        if ( originalStoreProduct != null && originalStoreProduct.length() > 0 )
        {
        	urlParsedP4p += "&originalStoreProduct=" + originalStoreProduct;
        }

        if ( amount2 != null )
        {
            urlParsedP4p += "&amount=" + amount2;
        }

        if ( currency != null )
        {
            try
            {
                urlParsedP4p += "&currency=" + URLEncoder.encode( currency, "utf-8" );
            }
            catch ( final UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }
        }

        urlParsedP4p += buildAppQuery();
        // Setting 12 is sent as ssoId, separately from the p4pssoId that buildAppQuery takes from
        // setting 15.
        final String sid = DeviceSettings.getInstance().getString( 12 );
        urlParsedP4p += ( sid == null ? "" : ( "&ssoId=" + sid ) );
        String body = "";

        try
        {
            final HttpResult<String> irs = HttpHelper.fetchQueryDefault( urlParsedP4p );

            if ( irs.isHttpOk() )
            {
                body = irs.getBody();
            }
            else
            {
                result.success = false;
                return result;
            }
        }
        catch ( final Exception e )
        {
            result.success = false;
            return result;
        }

        // From here on success is true even if the body cannot be parsed. active stays false
        // unless the whole ok branch completes.
        result.success = true;
        result.payload.active = false;

        JSONObject json;

        try
        {
            json = new JSONArray( body ).getJSONObject( 0 );

            if ( json.has( AccountTypes.TYPE.key ) )
            {
                result.payload.type = json.getString( AccountTypes.TYPE.key );
            }

            // tryAgain counts as true when it is the string "1", the number 1 or a JSON true. The
            // string check covers "1", and optBoolean, which cannot coerce "1", keeps that result
            // as its fallback.
            result.payload.trial = json.optString( "tryAgain", "" ).equals( "1" );
            result.payload.trial = json.optBoolean( "tryAgain", result.payload.trial );

            if ( json.getString( "status" ).equalsIgnoreCase( "ok" ) )
            {
                // parse json data
                final Calendar cal = Calendar.getInstance();
                result.payload.lastCheck = parseDate( dateTimeFormat, json.getString( "currentDate" ) );
                result.payload.startDate = parseDate( dateFormat, json.getString( "startDate" ) );
                result.payload.daysLeft = json.getInt( "days" );
                cal.setTime( result.payload.startDate );
                // endDate is startDate plus daysLeft calendar days; for example, days = 30 lands
                // 30 days after the start day.
                cal.add( Calendar.DAY_OF_YEAR, result.payload.daysLeft );
                result.payload.endDate = cal.getTime();

                if ( json.has( "orderId" ) )
                    result.payload.code = json.getString( "orderId" );

                // type falls back to "no" only for an ok reply that has no account type key.
                if ( result.payload.type == null )
                    result.payload.type = "no";

                result.payload.active = true;
            }
        }
        catch ( final Exception e )
        {
        }

        // A parse error part-way through keeps any fields already set, while active stays false.
        return result;
    }

    /**
     * Fetches the app info
     * @param appInfoFile The app info URL
     * @param udid The udid
     */
    public static ServiceResponse<AppInfo> fetchAppInfo( final String appInfoFile, final String udid )
    {
    	final ServiceResponse<AppInfo> result = new ServiceResponse<AppInfo>();

        try
        {
            // udid is appended as given, and buildDeviceQuery adds the URL-encoded device fields.
            String urlString = appInfoFile + "?udid=" + udid;
            urlString += buildDeviceQuery();

            final HttpResult<String> httpResult = HttpHelper.fetchDefault( urlString );

            if ( httpResult.isHttpOk() )
            {
            	// A JSON error in the AppInfo constructor reaches the catch below with payload
            	// still null, whereas a non-OK reply gives an empty AppInfo. Callers have to check
            	// success before reading payload fields.
            	result.payload = new AppInfo( httpResult.getBody() );
            	result.success = true;
            }
            else
            {
            	result.payload = new AppInfo();
            	result.success = false;
            }
        }
        catch ( final Throwable e )
        {
        	result.success = false;
        }

        return result;
    }

    /**
     * Fetches the current app payments / purchases
     * @param urlFile The payments URL
     * @param appId The app id
     * @param udid The udid
     */
    public static ServiceResponse<PaymentsResult> fetchPayments( final String urlFile, final String appId, final String udid )
    {
    	final ServiceResponse<PaymentsResult> result = new ServiceResponse<PaymentsResult>();
        String urlString = urlFile + "?udid=" + udid + "&appid=" + appId;
        urlString += buildDeviceQuery();

        try
        {
        	// The payload is created before the fetch, so even a failed call returns it with appId
        	// and udid filled in.
        	result.payload = new PaymentsResult();
        	result.payload.appId = appId;
        	result.payload.udid = udid;

            final HttpResult<String> irs = HttpHelper.fetchDefault( urlString );

            if ( irs.isHttpOk() )
            {
    	        final JSONArray ar = new JSONArray( irs.getBody() );
            	final JSONObject json = ar.getJSONObject( 0 );
            	// payload.success is the server's verdict. It is separate from result.success,
            	// which becomes true once an OK reply has been parsed.
            	result.payload.success = json.getString( "status" ).equalsIgnoreCase( "ok" );

                if ( result.payload.success )
                {
                	// parsePurchases throws on any missing required key, which sends the call to
                	// the catch with success false.
                	result.payload.payments = parsePurchases( json.getJSONArray( "payments" ) );
                }
                else
                {
                	// error defaults to the text "error" when the server supplies none.
                	result.payload.error = json.optString( "error", "error" );
                }

                result.success = true;
            }
            else
            {
            	result.success = false;
            }
        }
        catch ( final Throwable e )
        {
        	result.success = false;
        }

        return result;
    }

    /**
     * baseURL holds three "%@" slots, filled in order with the entry id, action and message.
     * The values are quoted for replaceFirst, so a '$' or '\' in them is inserted literally.
     */
    public static ServiceResponse<StatusMessage> submitAction( final String entryId, final String action, final String message, final String baseURL )
    {
        final ServiceResponse<StatusMessage> result = new ServiceResponse<StatusMessage>();
        result.payload = new StatusMessage();

        String urlString = baseURL;
        urlString = urlString.replaceFirst( "%@", Matcher.quoteReplacement( entryId ) );
        urlString = urlString.replaceFirst( "%@", Matcher.quoteReplacement( action ) );
        urlString = urlString.replaceFirst( "%@", Matcher.quoteReplacement( message ) );

        try
        {
        	final HttpResult<String> irs = HttpHelper.fetchStringStatus( urlString, false );

        	if ( irs.isHttpOk() )
        	{
                final String resultString = irs.getBody();

                // expecting text "Alles o.k." or "ok" if ok
                if ( resultString.contains( "Alles o.k." ) || resultString.contains( "ok" ) )
                {
                    result.payload.ok = true;
                    // text echoes the submitted message, not the server reply.
                    result.payload.text = message;
                }
            }
            else
            {
                result.success = false;
            }
        }
        catch( final Throwable e )
        {
            result.success = false;
        }

        return result;
    }

    public static ServiceResponse<SimpleStatus> sendReport( final String endpointUrl, final List<Download> pdfReports )
    {
    	final ServiceResponse<SimpleStatus> result = new ServiceResponse<SimpleStatus>();
    	result.payload = new SimpleStatus();

        // build the report json
        final JSONObject report = Download.toJson( DeviceSettings.getInstance().getDeviceId(), AppConfig.instance.sessionId, pdfReports );

        try
        {
            // The report JSON goes into the query as its raw toString text. The body is parsed
            // whatever the HTTP status, and unlike the other calls it must be a single JSON
            // object, not an array.
            final HttpResult<String> irs = HttpHelper.fetchQueryDefault( endpointUrl + "?report=" + report.toString() );
            final JSONObject jso = new JSONObject( irs.getBody() );
            // A missing status reads as "ERROR", so done is false and the server's errorMessage,
            // or a fixed placeholder, becomes the message.
            final String state = jso.optString( "status", "ERROR" );
            result.payload.done = state.equalsIgnoreCase( "ok" );

            if ( result.payload.done )
            {
            	result.payload.message = "OK";
            }
            else
            {
            	result.payload.message = jso.optString( "errorMessage", "no err msg.." );
            }

            // success means a JSON reply was parsed, independent of done.
            result.success = true;
        }
        catch( final Throwable e )
        {
            result.success = false;
        }

        return result;
    }

    private static ServiceResponse<Vector<ItemGroup>> loadSubscriptions( final String dataUrl, final boolean force )
    {
        final ServiceResponse<Vector<ItemGroup>> result = new ServiceResponse<Vector<ItemGroup>>();
        result.payload = new Vector<ItemGroup>();
        // Every "%@" in the data URL is replaced by the device id.
        String urlString = dataUrl.replace( "%@", DeviceSettings.getInstance().getDeviceId() );
        urlString += buildAppQuery();
        String body;

        try
        {
            final HttpResult<String> httpResult = HttpHelper.fetchQueryDefault( urlString );

            if ( !httpResult.isHttpOk() )
            {
                result.success = false;
                return result;
            }
            else
            {
                body = httpResult.getBody();
            }
        }
        catch ( final Exception ex )
        {
            result.success = false;
            return result;
        }

        try
        {
            final JSONArray ar = new JSONArray( body );
            final JSONObject json = ar.getJSONObject( 0 );

            // Any status other than ok, or a parse failure, leaves an empty vector as the payload.
            // success is set false only for fetch failures.
            if ( json.getString( "status" ).equalsIgnoreCase( "ok" ) )
            {
            	result.payload = parsePurchases( json.getJSONArray( "payments" ) );
            }
        }
        catch ( final Exception ignore )
        {
        }

        return result;
    }

    /**
     * Turns the payments array into one ItemGroup per entry. The product's subscriptionPeriod
     * becomes id, productId the title, groupID the total and the optional issueID the position,
     * and each purchase's date and days become a DatedItem. Any missing required key throws
     * JSONException, and the whole list is lost.
     */
    private static Vector<ItemGroup> parsePurchases( final JSONArray payments ) throws JSONException
    {
        final Vector<ItemGroup> purchases = new Vector<ItemGroup>();

        for ( int i = 0; i < payments.length(); i++ )
        {
            final JSONObject wrapper = payments.getJSONObject( i );
            final JSONObject product = wrapper.getJSONObject( "product" );
            final ItemGroup pay = new ItemGroup();
            pay.id = product.getInt( "subscriptionPeriod" );
            pay.title = product.getString( "productId" );
            pay.total = wrapper.getInt( "groupID" );

            if ( wrapper.has( "issueID" ) )
            {
                pay.position = wrapper.getInt( "issueID" );
            }

            final JSONArray purchasesJson = wrapper.getJSONArray( "purchases" );
            pay.items = new Vector<DatedItem>();

            for ( int j = 0; j < purchasesJson.length(); j++ )
            {
            	final JSONObject payment = purchasesJson.getJSONObject( j );
                final DatedItem item = new DatedItem( payment.getString( "date" ), payment.getInt( "days" ) );

                // Duplicates are dropped using DatedItem.equals, keeping first-seen order, so two
                // identical date and days pairs yield one item.
                if ( !pay.items.contains( item ) ) // compare using equals method
                    pay.items.add( item );
            }

            purchases.add( pay );
        }

        return purchases;
    }

    public static String buildCacheKey( final String type, final String bundleId, final int period )
    {
        // For example, ("abo", "app", 12) gives "PrintAbo.abo.app.12", which parseCacheKey splits
        // back into three parts.
        return "PrintAbo." + type + "." + bundleId + "." + period;
    }

    public static String[] parseCacheKey( final String cacheKey )
    {
        if ( cacheKey != null && cacheKey.startsWith( "PrintAbo." ) )
        {
            // 9 is the length of "PrintAbo.", and the rest is split on literal dots.
            final String[] result = cacheKey.substring( 9 ).split( "\\." );

            // Only two or three parts are accepted. A bundle id containing dots, such as "com.x",
            // produces more parts, so the key yields null, as does a null or unprefixed key.
            if ( result.length == 2 || result.length == 3 )
            {
                return result;
            }
        }

        return null;
    }

    /**
     * Loads the subscriptions from the given URL
     * @return the subscriptions response
     */
    public static ServiceResponse<Vector<ItemGroup>> getSubscriptions( final String dataFile )
    {
        return loadSubscriptions( dataFile, true );
    }

    public static ServiceResponse<AppResetResult> fetchAppReset( final String urlFile, final String appId, final String udid )
    {
    	final ServiceResponse<AppResetResult> result = new ServiceResponse<AppResetResult>();
        // Unlike fetchPayments, no device query is appended, and udid and appId go in as given.
        final String urlString = urlFile + "?udid=" + udid + "&appid=" + appId;

        try
        {
        	result.payload = new AppResetResult();
        	result.payload.appId = appId;
        	result.payload.udid = udid;

            final HttpResult<String> irs = HttpHelper.fetchDefault( urlString );

            if ( irs.isHttpOk() )
            {
    	        final JSONArray ar = new JSONArray( irs.getBody() );
            	final JSONObject json = ar.getJSONObject( 0 );
            	// Only status and error are read. result.success is true for any OK reply that
            	// parses, even when the server refuses the reset.
            	result.payload.success = json.getString( "status" ).equalsIgnoreCase( "ok" );

                if ( !result.payload.success )
                {
                	result.payload.error = json.optString( "error", "error" );
                }

                result.success = true;
            }
            else
            {
            	result.success = false;
            }
        }
        catch ( final Throwable e )
        {
        	result.success = false;
        }

        return result;
    }

    /**
     * Returns the stored app id (setting 11) and p4p sso id (setting 15) as '&'-prefixed
     * parameters, each only when stored. The result is empty when neither exists, and the values
     * are appended unencoded.
     */
    private static String buildAppQuery()
    {
        final String appId = DeviceSettings.getInstance().getString( 11, (String) null );
        final StringBuilder sb = new StringBuilder();

        if ( appId != null )
        {
        	sb.append( "&appid=" + appId );
        }

        final String p4pssoId = DeviceSettings.getInstance().getString( 15, (String) null );

        if ( p4pssoId != null )
        {
        	sb.append( "&p4pssoId=" + p4pssoId );
        }

        return sb.toString();
    }

    /**
     * Check if the pdf document is accessible for the current subscription
     *
     * @return the ServiceResponse
     */
    public static ServiceResponse<Vector<PdfDocumentEntry>> fetchPdfDocuments( final String issueDate )
    {
        final String udid = DeviceSettings.getInstance().getDeviceId();
        String urlText = App.getInstance().getState().getMainJson().getCouponCheck();
        // The first "%@" takes the device id, and every later one takes the issue date.
        urlText = urlText.replaceFirst( "%@", udid ).replace( "%@", issueDate );
        urlText += buildAppQuery();
        final ServiceResponse<Vector<PdfDocumentEntry>> result = new ServiceResponse<Vector<PdfDocumentEntry>>();
        result.payload = new Vector<PdfDocumentEntry>();
        String body;

        try
        {
            final HttpResult<String> irs = HttpHelper.fetchQueryDefault( urlText );

            if ( !irs.isHttpOk() )
            {
                result.success = false;
                return result;
            }
            else
            {
                body = irs.getBody();
            }
        }
        catch ( final Exception ex )
        {
            result.success = false;
            return result;
        }

        JSONObject json;

        try
        {
            json = new JSONArray( body ).getJSONObject( 0 );
            // message holds the raw server status, so callers also see statuses other than ok.
            result.message = json.getString( "status" );

            if ( result.message.equalsIgnoreCase( "ok" ) )
            {
                // parse json data
                final Date currentDate = parseDate( dateTimeFormat, json.getString( "currentDate" ) );
                JSONArray docsJson;
                PdfDocumentEntry docEntry;

                // Three reply shapes are checked in this order: a list of documents sharing one
                // place, a list of places without document ids (pdfDocumentId stays -1), or one
                // flat entry.
                if ( json.has( "multiplePdfDocuments" ) )
                {
                    docsJson = json.getJSONArray( "multiplePdfDocuments" );

                    for ( int i = 0; i < docsJson.length(); i++ )
                    {
                        final JSONObject docJson = docsJson.getJSONObject( i );
                        docEntry = new PdfDocumentEntry();
                        docEntry.pdfDocumentId = docJson.getInt( "pdfDocument" );
                        docEntry.days = docJson.getInt( "days" );
                        // the place id is taken from the enclosing response object
                        docEntry.pdfPlaceId = json.getInt( "pdfPlace" );
                        docEntry.issueDate = issueDate;
                        docEntry.currentDate = currentDate;
                        result.payload.add( docEntry );
                    }
                }
                else if ( json.has( "multiplePdfPlaces" ) )
                {
                    final JSONArray placesJson = json.getJSONArray( "multiplePdfPlaces" );

                    for ( int i = 0; i < placesJson.length(); i++ )
                    {
                        docEntry = new PdfDocumentEntry();
                        docEntry.days = placesJson.getJSONObject( i ).getInt( "days" );
                        docEntry.pdfPlaceId = placesJson.getJSONObject( i ).getInt( "pdfPlace" );
                        docEntry.issueDate = issueDate;
                        docEntry.currentDate = currentDate;
                        result.payload.add( docEntry );
                    }
                }
                else
                {
                    //single
                    docEntry = new PdfDocumentEntry();
                    // Missing fields default to -1. The entry is kept only when pdfPlace is
                    // present and not negative, so an ok reply with no place yields an empty list.
                    docEntry.pdfDocumentId = json.optInt( "pdfDocument", -1 );
                    docEntry.days = json.optInt( "days", -1 );
                    docEntry.pdfPlaceId = json.optInt( "pdfPlace", -1 );
                    docEntry.issueDate = issueDate;
                    docEntry.currentDate = currentDate;

                    if ( docEntry.pdfPlaceId >= 0 )
                    {
                        result.payload.add( docEntry );
                    }
                }
            }
        }
        catch ( final Exception ignore )
        {
        }

        // A JSON error part-way through keeps the entries that were added before it.
        return result;
    }

    /**
     * Performs the app login request
     * @param urlFile The app login URL
     * @param appId The app id
     * @param udid The udid
     * @return the ServiceResponse
     */
    public static ServiceResponse<AppLoginResult> fetchAppLogin( final String urlFile, final String appId, final String udid )
    {
    	final ServiceResponse<AppLoginResult> result = new ServiceResponse<AppLoginResult>();
        final String urlString = urlFile + "?udid=" + udid + "&appid=" + appId;

        try
        {
        	result.payload = new AppLoginResult();
        	result.payload.appId = appId;
        	result.payload.udid = udid;

            final HttpResult<String> irs = HttpHelper.fetchDefault( urlString );

            if ( irs.isHttpOk() )
            {
    	        final JSONArray ar = new JSONArray( irs.getBody() );
            	final JSONObject json = ar.getJSONObject( 0 );
            	// result.success only says that an OK reply was parsed. payload.success carries
            	// the login verdict, and error carries its reason.
            	result.payload.success = json.getString( "status" ).equalsIgnoreCase( "ok" );

                if ( !result.payload.success )
                {
                	result.payload.error = json.optString( "error", "error" );
                }

                result.success = true;
            }
            else
            {
            	result.success = false;
            }
        }
        catch ( final Throwable e )
        {
        	result.success = false;
        }

        return result;
    }

    private static String buildDeviceQuery()
    {
    	String result = "";

        try
		{
	        // A new DeviceInfo is built on each call, so locale and settings changes show up in
	        // the next request.
	        final DeviceInfo deviceInfo = new DeviceInfo();
	    	result += "&app_version=" + deviceInfo.getAppVersion();
	    	result += "&application_id=" + deviceInfo.getApplicationId();
	    	result += "&os_version=" + deviceInfo.getOsVersion();
	    	result += "&device_version=" + deviceInfo.getDeviceVersion();
	    	result += "&language=" + deviceInfo.getLanguage();
	    	result += "&country=" + deviceInfo.getCountry();
		}
		catch ( final Throwable e )
		{
			// could not compile query
			e.printStackTrace();
		    // Any failure drops all device parameters instead of sending only some of them.
		    result = "";
		}

        return result;
    }

    public static ServiceResponse<AppSyncResult> fetchAppSync( final String urlFile, final String appId, final String udid )
    {
    	final ServiceResponse<AppSyncResult> result = new ServiceResponse<AppSyncResult>();
        // Follows the same flow as fetchAppLogin and fetchAppReset: a URL with only udid and
        // appid, status read into payload.success, and error defaulting to "error".
        final String urlString = urlFile + "?udid=" + udid + "&appid=" + appId;

        try
        {
        	result.payload = new AppSyncResult();
        	result.payload.appId = appId;
        	result.payload.udid = udid;

            final HttpResult<String> irs = HttpHelper.fetchDefault( urlString );

            if ( irs.isHttpOk() )
            {
    	        final JSONArray ar = new JSONArray( irs.getBody() );
            	final JSONObject json = ar.getJSONObject( 0 );
            	result.payload.success = json.getString( "status" ).equalsIgnoreCase( "ok" );

                if ( !result.payload.success )
                {
                	result.payload.error = json.optString( "error", "error" );
                }

                result.success = true;
            }
            else
            {
            	result.success = false;
            }
        }
        catch ( final Throwable e )
        {
        	result.success = false;
        }

        return result;
    }

}
