/*
 * Parses the loyalty_app_config XML resource into a list of MenuItem objects. getIntance builds
 * the parser once and caches it in a static field; later calls ignore their activity argument.
 * parseConfig walks the document and hands each menu element to parseMenu, which hands each item
 * element to parseMenuItem. Each level returns with the parser on its own closing tag, so the
 * caller's next read moves past it.
 */
package com.evvorix.stdlib;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.evvorix.couponclub.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ConfigParser class.
 */
public class ConfigParser
{
//    ConfigParser

    public static ConfigParser getIntance(final Activity activity)
    {
        if (msInstance == null)
            msInstance = new ConfigParser(activity);

        return msInstance;
    }

    public String getProperty(String key)
    {
        return mProperties.getProperty(key);
    }

    /**
     * One menu entry. clickable starts true, and the other fields stay null when their child
     * element is absent.
     */
    public class MenuItem
    {
    //    MenuItem

        public String id;
        public String title;
        public String style;
        public String visibility;
        public boolean clickable;
    }

    public ArrayList<MenuItem> getMenu()
    {
        return mMenu;
    }

//    ConfigParser

    public static final String TAG = "Config";

    private static ConfigParser msInstance = null;

    private Properties mProperties;
    private ArrayList<MenuItem> mMenu;

    private ConfigParser(final Activity activity)
    {
        mProperties = new Properties();
        mMenu = new ArrayList<MenuItem>();

        parseConfig(activity);
    }

    private void parseConfig(final Activity activity)
    {
        XmlResourceParser xml = null;
        try
        {
            xml = activity.getResources().getXml(R.xml.loyalty_app_config);

            int eventType = -1;
            while (eventType != XmlResourceParser.END_DOCUMENT)
            {
                if (eventType != XmlResourceParser.START_DOCUMENT)
                    if (eventType == XmlResourceParser.START_TAG)
                    {
                        String tag = xml.getName();

                        Log.d(TAG, "Config Parsing tag" + xml.getName());

                        if (tag.equals("menu"))
                            parseMenu(activity.getBaseContext(), xml);
                    }

                eventType = xml.next();
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The parser is closed even when parsing throws. Errors are only printed, and any
            // items added before the error stay in the menu.
            if (xml != null)
                xml.close();
        }
    }

    private void parseMenu(Context context, XmlResourceParser xml) throws XmlPullParserException, IOException
    {
        // Starting at -1 skips the menu start tag the parser is positioned on. The loop ends at
        // the first END_TAG it meets; because parseMenuItem returns positioned on each item's
        // closing tag, that is normally the menu's own closing tag.
        int eventType = -1;
        while (eventType != XmlPullParser.END_TAG)
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tag = xml.getName();

                if (tag.equals("item"))
                    parseMenuItem(context, xml);
            }

            eventType = xml.next();
        }
    }

    private void parseMenuItem(Context context, XmlResourceParser xml) throws XmlPullParserException, IOException
    {
        MenuItem menuItem = new MenuItem();

        menuItem.clickable = true;

        // The -1 start keeps the item start tag itself from being treated as a field. For each
        // child, the inner loop stores the TEXT event under the child's name and stops at the
        // child's END_TAG; the outer loop ends at the item's END_TAG. For example,
        // <item><id>a</id><clickable>1</clickable></item> yields id a and clickable true.
        int eventType = -1;

        do
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String tag = xml.getName();

                while (eventType != XmlPullParser.END_TAG)
                {
                    if (eventType == XmlPullParser.TEXT)
                    {
                        if (tag.equals("id"))
                            menuItem.id = xml.getText();
                        else if (tag.equals("title"))
                            menuItem.title = getStringResourceByName(context, xml.getText());
                            else if (tag.equals("style"))
                                     menuItem.style = xml.getText();
                                 else if (tag.equals("visibility"))
                                          menuItem.visibility = xml.getText();
                                     else if (tag.equals("clickable"))
                                              menuItem.clickable = xml.getText().equalsIgnoreCase("true") || xml.getText().equals("1");
                    }

                    eventType = xml.next();
                }
            }

            eventType = xml.next();
        }
        while (eventType != XmlPullParser.END_TAG);

        mMenu.add(menuItem);
    }

    /**
     * Returns the string resource whose name is the given text, or the text itself when
     * getIdentifier reports 0 for no such resource. A title of menu_home becomes the menu_home
     * string if one is defined.
     */
    private String getStringResourceByName(Context context, String aString)
    {
        int resourceID = context.getResources().getIdentifier(aString, "string", context.getPackageName());

        if (0 == resourceID)
        {
            Log.e(TAG, "string: " + aString + " not found");
            return aString;
        }
        else
            return context.getString(resourceID);
    }
}
