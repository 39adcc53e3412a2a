/*
 * Loads six configuration strings from string resources once and exposes them through read-only
 * accessors: the auth and API URLs and versions, the notification sender id and the URL scheme.
 * getInstance builds the single instance on its first call; later calls return that instance and
 * ignore their Context argument.
 */
package com.evvorix.stdlib;

import android.content.Context;

import com.evvorix.couponclub.R;

public class Config
{
//    Config

    public static Config getInstance(Context context)
    {
        if (msInstance == null)
            msInstance = new Config(context);

        return msInstance;
    }

    /**
     * Authorization URL.
     * @return URL
     */
    public String AUTH_URL() { return AUTH_URL; }

    /**
     * Authorization version.
     * @return version
     */
    public String AUTH_VERSION() { return AUTH_VERSION; }

    /**
     * API URL.
     * @return URL
     */
    public String API_URL() { return API_URL; }

    /**
     * API version.
     * @return version
     */
    public String API_VERSION() { return API_VERSION; }

    /**
     * Notification sender id.
     * @return sender id
     */
    public String SENDER_ID() { return SENDER_ID; }

    /**
     * URL scheme.
     * @return scheme
     */
    public String URL_SCHEME() { return URL_SCHEME; }

//    Config

    protected Config(Context context)
    {
        // Every value is read here, once, so the strings stay fixed for the life of the instance.
        AUTH_URL = context.getString(R.string.AUTH_URL);
        AUTH_VERSION = context.getString(R.string.AUTH_VERSION);
        API_URL = context.getString(R.string.API_URL);
        API_VERSION = context.getString(R.string.API_VERSION);
        SENDER_ID = context.getString(R.string.SENDER_ID);
        URL_SCHEME = context.getString(R.string.URL_SCHEME);
    }

//    Config

    private static Config msInstance = null;

    /**
     * Held privately and set only in the constructor, so callers reach them only through the
     * accessors.
     */
    private String AUTH_URL;
    private String AUTH_VERSION;
    private String API_URL;
    private String API_VERSION;
    private String SENDER_ID;
    private String URL_SCHEME;
}
