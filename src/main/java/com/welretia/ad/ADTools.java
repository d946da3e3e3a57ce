package com.welretia.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads per-app IDs from the manifest's application meta-data; each getter returns null when the
 * package or meta-data is missing.
 */
public class ADTools {
    public static String TAG="ADTools";
    public static String getKey(Context context) {
        String key=null;
        try {
            // GET_META_DATA is required; without it appInfo.metaData is null and every lookup ends
            // in the NullPointerException branch.
            ApplicationInfo appInfo= context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            key=appInfo.metaData.getString("WELRETIA_ADVIEW_APPID");
            Log.d(TAG,"ADVIEW的key="+key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return key;
    }

    public static String getKeyViedio(Context context) {
        try {
            ApplicationInfo appInfo= context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("WELRETIA_ONEWAY_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return null;
    }



    public static String getDCAppID(Context context){
        String key=null;
        try {
            ApplicationInfo appInfo= context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            key=appInfo.metaData.getString("DC_APPID");
            Log.d("DC_APPID",key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return key;
    }
    public static String getDCChannelID(Context context){
        String key=null;
        try {
            ApplicationInfo appInfo= context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            key=appInfo.metaData.getString("DC_CHANNEL");
            Log.d("DC_APPID",key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Loads GameConfig.properties from the APK assets; returns null if the asset cannot be opened
     * or read.
     */
    public static Properties readProperties(Context context){
        Properties  properties=null;
        InputStream is;
        try {
            is = context.getAssets().open("GameConfig.properties");
            Properties loaded=new Properties();
            try {
                loaded.load(is);
                return loaded;
            } catch (FileNotFoundException e) {
                // a missing file while loading still yields the (partly) loaded properties
                properties=loaded;
                e.printStackTrace();
            } finally {
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
