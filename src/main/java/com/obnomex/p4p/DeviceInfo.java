/*
 * Collects app and device descriptors for request query strings. These are the app version and
 * display name from AppConfig, an "Android-" OS string, a manufacturer, model and screen-class
 * string capped at 32 characters, the default locale, and the country from setting 1 (default
 * "de"). buildDeviceQuery in P4pRequests builds a new instance for each request and reads every
 * value through its getter, which URL-encodes it as UTF-8.
 */
package com.obnomex.p4p;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public final class DeviceInfo
{
    public final String appVersion = AppConfig.instance.appVersion;
    public final String applicationId = AppConfig.instance.getDisplayName();
    public final String osVersion;
    public final String deviceVersion;
    public final String language;
    public final String country;

    @SuppressWarnings("deprecation")
    protected DeviceInfo()
    {
        App.getInstance().isSandbox();
        App.getInstance().isAmazonBuild();

        String str = "Android-" + AppConfig.instance.getOsVersion();

        // Caps the OS string at 16 characters, so a long version text is cut rather than rejected.
        if ( str.length() > 16 )
            str = str.substring( 0, 16 );

        osVersion = str;
        // model info plus screen class, limited to 32 characters

        final String screenSig = ";" + AppConfig.instance.getScreenClass();
        // max is the room left for the model once the screen suffix is reserved; for example, a
        // 4-character suffix leaves 28.
        final int max = 32 - screenSig.length();
        String str2;

        if ( Build.MODEL.length() < max )
        {
            str2 = Build.MODEL + screenSig;
            final int free = 32 - str2.length();

            // The manufacturer is prepended whole when it fits with its separator. Otherwise it is
            // cut to free - 1 characters so the total is exactly 32: a 10-character model and a
            // 4-character suffix leave free = 18, so a 20-character manufacturer becomes its first
            // 17 characters. With 3 or fewer free characters it is left out.
            if ( free > Build.MANUFACTURER.length() )
            {
                str2 = Build.MANUFACTURER + ";" + str2;
            }
            else if ( free > 3 )
            {
                str2 = Build.MANUFACTURER.substring( 0, free - 1 ) + ";" + str2;
            }
        }
        else
        {
            // A model that does not fit is cut to max characters, which gives exactly 32 with the
            // suffix.
            str2 = Build.MODEL.substring( 0, max ) + screenSig;
        }

        deviceVersion = str2;
        language = Locale.getDefault().toString();
        country = DeviceSettings.getInstance().getString( 1, "de" );
    }

    /**
     * Each getter below URL-encodes its field as UTF-8 and returns the text "null" if that
     * encoding is unsupported.
     */
    public String getAppVersion()
    {
        String str = null;

        try
        {
            str = URLEncoder.encode( appVersion, "UTF-8" );
        }
        catch ( final UnsupportedEncodingException e )
        {
            e.printStackTrace();
            str = "null";
        }

        return str;
    }

    public String getApplicationId()
    {
        String str = null;

        try
        {
            str = URLEncoder.encode( applicationId, "UTF-8" );
        }
        catch ( final UnsupportedEncodingException e )
        {
            e.printStackTrace();
            str = "null";
        }

        return str;
    }

    public String getOsVersion()
    {
        String str = null;

        try
        {
            str = URLEncoder.encode( osVersion, "UTF-8" );
        }
        catch ( final UnsupportedEncodingException e )
        {
            e.printStackTrace();
            str = "null";
        }

        return str;
    }

    public String getDeviceVersion()
    {
        String str = null;

        try
        {
            str = URLEncoder.encode( deviceVersion, "UTF-8" );
        }
        catch ( final UnsupportedEncodingException e )
        {
            e.printStackTrace();
            str = "null";
        }

        return str;
    }

    public String getLanguage()
    {
        String str = null;

        try
        {
            str = URLEncoder.encode( language, "UTF-8" );
        }
        catch ( final UnsupportedEncodingException e )
        {
            e.printStackTrace();
            str = "null";
        }

        return str;
    }

    public String getCountry()
    {
        String str = null;

        try
        {
            str = URLEncoder.encode( country, "UTF-8" );
        }
        catch ( final UnsupportedEncodingException e )
        {
            e.printStackTrace();
            str = "null";
        }

        return str;
    }
}
