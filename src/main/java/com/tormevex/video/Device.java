package com.tormevex.video;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.tormevex.video.utils.MD5;
import com.tormevex.video.utils.PreferencesHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public final class Device {
    protected static int dpi;
    protected static int device_width;
    protected static int device_height;
    protected static boolean sim_state_ready;
    protected static PreferencesHelper helper;

    private static String net_op = "";

    private static String device_sn = "";

    public static String ua;

    protected static JSONObject device;

    private static boolean isInited = false;

    public class NetworkState {
        public final static int NS_UNKNOWN = 0;
        public final static int NS_WIFI = 1;
        public final static int NS_2G = 2;
        public final static int NS_3G = 3;
        public final static int NS_4G = 4;
    }

    /**
     * Builds a user agent by hand. It is used only below API 17, where
     * WebSettings.getDefaultUserAgent is not available.
     */
    private static synchronized String getCurrentUserAgent() {
        final Locale mLocale = Locale.getDefault();
        StringBuffer buffer = new StringBuffer();
        final String version = Build.VERSION.RELEASE;
        if (version.length() > 0) {
            buffer.append("Mozilla/" + version).append(
                    "(Linux; Android " + version);
        } else {
            // This branch runs only when RELEASE is empty, so the appended version is always empty
            // here.
            buffer.append("Mozilla/1.0").append("(Linux; Android " + version);
        }
        buffer.append("; ");
        final String language = mLocale.getLanguage();
        if (language != null) {
            buffer.append(language.toLowerCase());
            final String country = mLocale.getCountry();
            if (country != null) {
                buffer.append("-");
                buffer.append(country.toLowerCase());
            }
        } else {
            buffer.append("en");
        }
        // The model is added only on release builds, where CODENAME is "REL". Preview builds leave
        // it out.
        if ("REL".equals(Build.VERSION.CODENAME)) {
            final String model = Build.MODEL;
            if (model.length() > 0) {
                buffer.append("; ");
                buffer.append(model);
            }
        }
        final String id = Build.ID;
        if (id.length() > 0) {
            // The build id goes after "Build/", then the fixed WebKit and Chrome tokens. This runs
            // only when Build.ID is non-empty.
            buffer.append(" Build/");
            buffer.append(id);
            buffer.append(") AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/45.0.2454.95 Mobile Safari/537.36");
        }
        return buffer.toString();
    }

    /**
     * Returns the cached id, or loads it from preferences, then from the file on external storage.
     * If neither has one, it derives a new one and saves it to both. Any Throwable is swallowed,
     * so the result may be empty but is never an exception.
     */
    public static String getDid(Context context) {
        try {
            if (TextUtils.isEmpty(device_sn)) {
                if (helper == null) {
                    helper = PreferencesHelper.getInstance(context);
                }

                device_sn = helper.getDevice_SN();

                if (TextUtils.isEmpty(device_sn)) {

                    File sn_file = new File(getSdcardPath()
                            + "/Android/.device_sn");

                    String temp_id = readStringFromFile(sn_file);

                    // readStringFromFile returns null on any read failure. The trim then throws,
                    // which is caught here, and device_sn stays as it was.
                    try {
                        device_sn = temp_id.trim();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    if (TextUtils.isEmpty(device_sn)) {
                        WifiManager localWifiManager = (WifiManager) context
                                .getSystemService(Context.WIFI_SERVICE);
                        ArrayList<String> imeis = new Imei().getImei(context);
                        WifiInfo wifiInfo = localWifiManager.getConnectionInfo();
                        String mac = wifiInfo.getMacAddress();
                        String androidId = Settings.Secure.getString(
                                context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        // The id is the MD5 of the first IMEI, the MAC and ANDROID_ID joined with
                        // no separator. When no IMEI is available, ParserTags.defaultString takes
                        // its place.
                        if (imeis.size() >= 1) {
                            device_sn = MD5.getMD5(imeis.get(0) + mac
                                    + androidId);
                        } else {
                            device_sn = MD5.getMD5(ParserTags.defaultString
                                    + mac + androidId);
                        }
                    }

                    // The id is written to both stores, so either one can restore it if the other
                    // is cleared.
                    helper.saveDevice_SN(device_sn);

                    writeStringToFile(sn_file, device_sn);
                }
            }
        } catch (Throwable e) {
        }
        return device_sn;
    }

    /**
     * Returns one of the NetworkState codes. A null context, no active network or an unrecognised
     * type all give NS_UNKNOWN.
     */
    public static int getNetWorkState(final Context context) {
        int type = NetworkState.NS_UNKNOWN;
        if (context == null) {
            return NetworkState.NS_UNKNOWN;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            String netType = info.getTypeName();
            if (netType.equalsIgnoreCase("WIFI")) {
                type = NetworkState.NS_WIFI;
            } else if (netType.equalsIgnoreCase("MOBILE")) {
                type = isFastMobileNetwork(context);
            } else {
                type = NetworkState.NS_UNKNOWN;
            }
        } else {
            type = NetworkState.NS_UNKNOWN;
        }
        return type;
    }

    /**
     * The operator is cached in net_op after the first non-empty result. It stays empty while the
     * SIM is not ready, so later calls retry.
     */
    private static String getOperator(final Context context) {
        if (!TextUtils.isEmpty(net_op)) {
            return net_op;
        }

        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));

        if (telephonyManager != null) {
            // CDMA phones report the serving network operator, while other phone types report the
            // SIM's operator.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    net_op = telephonyManager.getNetworkOperator();
                }
            } else {
                if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    net_op = telephonyManager.getSimOperator();
                }
            }
        }

        return net_op;
    }

    public static String getSdcardPath() {
        File SDCardRoot = Environment.getExternalStorageDirectory();
        return SDCardRoot.getAbsolutePath();
    }

    private static synchronized String getStorageSize(Context context) {
        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        long blockSize = sf.getBlockSize();
        long totalBlocks = sf.getBlockCount();
        long availableBlocks = sf.getAvailableBlocks();
        // Gives total and available bytes joined by "_", for example 1000 blocks of 4096 bytes
        // with 250 free gives "4096000_1024000". The products are taken in long, so large cards do
        // not overflow int.
        String strSize = String.valueOf(totalBlocks * blockSize) + "_"
                + String.valueOf(availableBlocks * blockSize);
        return strSize;
    }

    /**
     * Joins the year and the day of year with no padding, so day 5 of 2024 gives 20245 and day 45
     * gives 202445. Because of this, values from different days are not ordered by date.
     */
    public static int getToday() {
        Calendar cal = Calendar.getInstance();
        String today = cal.get(Calendar.YEAR) + "" + cal.get(Calendar.DAY_OF_YEAR);
        int today_int;

        try {
            today_int = Integer.parseInt(today);
        } catch (Exception e) {
            today_int = cal.get(Calendar.DAY_OF_YEAR);
        }

        return today_int;
    }

    private static synchronized long getavailSize(Context context) {
        File path = Environment.getExternalStorageDirectory();
        StatFs sf = new StatFs(path.getPath());
        long blockSize = sf.getBlockSize();
        long availableBlocks = sf.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Rebuilds the device JSONObject from scratch and refreshes the static fields dpi, size, ua,
     * net_op and device_sn. It must run before initGeoInfo, which writes into device.
     */
    public static void initDeviceInfo(Context context) {
        device = new JSONObject();

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager localWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        ArrayList<String> imeis = new Imei().getImei(context);
        WifiInfo wifiInfo = localWifiManager.getConnectionInfo();
        String mac = wifiInfo.getMacAddress();
        String bssid = wifiInfo.getBSSID();
        // getSSID wraps named networks in double quotes, and these are stripped here.
        String ssid = wifiInfo.getSSID().replaceAll("\"", "");
        String imsi = telephonyManager.getSubscriberId();
        String simsn = telephonyManager.getSimSerialNumber();

        // This null check comes after telephonyManager has already been dereferenced above, so it
        // never guards those calls.
        if (telephonyManager != null
                && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            sim_state_ready = true;
        }

        if (Build.VERSION.SDK_INT >= 17) {
            ua = WebSettings.getDefaultUserAgent(context);
        } else {
            ua = getCurrentUserAgent();
        }

        int cid = 0;
        int lac = 0;

        try {
            CellLocation cellLocation = telephonyManager.getCellLocation();
            // Cell id and lac are read only when the phone type is GSM and the location is a
            // GsmCellLocation. In every other case both stay 0.
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM
                    && cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                cid = gsmCellLocation.getCid();
                // A cid that is not positive or equals 0xffff is treated as unknown. It is reset
                // to 0 and lac is left at 0.
                if (cid > 0 && cid != 0xffff) {
                    lac = gsmCellLocation.getLac();
                } else {
                    cid = 0;
                }
            }
        } catch (Exception exception) {
        }

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        device_width = dm.widthPixels;
        device_height = dm.heightPixels;
        dpi = dm.densityDpi;

        String model = Build.MODEL;
        // Underscores in the model are replaced with "!".
        model = model.replaceAll("_", "!");

        String brand = Build.BRAND;

        int network_type = getNetWorkState(context);

        net_op = getOperator(context);

        String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // This repeats getDid's lookup chain, with the same preference, file and MD5 fallback
        // order, so both paths produce the same id.
        helper = PreferencesHelper.getInstance(context);
        device_sn = helper.getDevice_SN();

        if (TextUtils.isEmpty(device_sn)) {
            File sn_file = new File(getSdcardPath() + "/Android/.device_sn");
            String temp_id = readStringFromFile(sn_file);
            try {
                device_sn = temp_id.trim();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (TextUtils.isEmpty(device_sn)) {
                if (imeis.size() >= 1) {
                    device_sn = MD5.getMD5(imeis.get(0) + mac + androidId);
                } else {
                    device_sn = MD5.getMD5(ParserTags.defaultString + mac
                            + androidId);
                }
            }
            helper.saveDevice_SN(device_sn);
            writeStringToFile(sn_file, device_sn);
        }

        initGeoInfo(context);

        try {
            // A single IMEI fills only imei. Two or more fill imei and imei2, and any beyond the
            // second are ignored.
            if (imeis.size() == 1) {
                device.put(ParserTags.imei, imeis.get(0));
            } else if (imeis.size() >= 2) {
                device.put(ParserTags.imei, imeis.get(0));
                device.put(ParserTags.imei2, imeis.get(1));
            } else {
                device.put(ParserTags.imei, ParserTags.defaultString);
            }
            if (TextUtils.isEmpty(imsi)) {
                device.put(ParserTags.imsi, "");
            } else {
                device.put(ParserTags.imsi, imsi);
            }
            if (TextUtils.isEmpty(simsn)) {
                device.put(ParserTags.simsn, "");
            } else {
                device.put(ParserTags.simsn, simsn);
            }
            if (TextUtils.isEmpty(mac)) {
                device.put(ParserTags.mac, "");
            } else {
                device.put(ParserTags.mac, mac);
            }
            device.put(ParserTags.cid, String.valueOf(cid));
            device.put(ParserTags.lac, String.valueOf(lac));
            device.put(ParserTags.model, model);
            device.put(ParserTags.brand, brand);
            device.put(ParserTags.net_op, net_op);
            device.put(ParserTags.net_type, network_type);
            device.put(ParserTags.device_sn, device_sn);
            device.put(ParserTags.android_id, androidId);
            device.put(ParserTags.ua, ua);
            device.put(ParserTags.bssid, bssid);
            device.put(ParserTags.ssid, ssid);
            // The os field is always "1" here.
            device.put(ParserTags.os, "1");
            device.put(ParserTags.os_vc, Build.VERSION.SDK_INT);
            device.put(ParserTags.os_vn, Build.VERSION.RELEASE);
            device.put(ParserTags.serial, Build.SERIAL);
            device.put(ParserTags.device_width, device_width);
            device.put(ParserTags.device_height, device_height);
            device.put(ParserTags.dpi, dpi);

            final int orient = context.getResources().getConfiguration().orientation;

            // Orientation is 0 only for portrait. Landscape, square and undefined all map to 1.
            if (orient == Configuration.ORIENTATION_PORTRAIT) {
                device.put(ParserTags.orientation, 0);
            } else {
                device.put(ParserTags.orientation, 1);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs its body only once per process, guarded by isInited. Later calls return true without
     * touching device, even if the first attempt failed and fell back to the stored coordinates.
     */
    public static final boolean initGeoInfo(final Context context) {
        if (isInited) {
            return isInited;
        }

        try {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // With enabledOnly set to true, getBestProvider may return null. getLastKnownLocation
            // then throws, and the catch below uses the stored coordinates instead.
            String provider = locationManager.getBestProvider(criteria, true);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                device.put("lon", location.getLongitude());
                device.put("lat", location.getLatitude());
                device.put("address", "");

                // Coordinates are narrowed to float for storage, so values read back from
                // preferences lose precision compared with the doubles put into device.
                PreferencesHelper.getInstance(context).saveLon(Float.parseFloat(String.valueOf(location.getLongitude())));
                PreferencesHelper.getInstance(context).saveLat(Float.parseFloat(String.valueOf(location.getLatitude())));
            } else {
                device.put("lon", PreferencesHelper.getInstance(context).getLon());
                device.put("lat", PreferencesHelper.getInstance(context).getLat());
                device.put("address", "");
            }

            // Asks for GPS updates every 1,200,000 ms, which is 20 minutes, with no minimum
            // distance. The listener is never removed, and each fix overwrites lon and lat in the
            // shared device object.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    1200000L, 0.0f, new LocationListener() {

                        @Override
                        public void onStatusChanged(String s, int i, Bundle b) {

                        }

                        @Override
                        public void onProviderEnabled(String s) {

                        }

                        @Override
                        public void onProviderDisabled(String s) {

                        }

                        @Override
                        public void onLocationChanged(Location location) {
                            try {
                                device.put("lon", location.getLongitude());
                                device.put("lat", location.getLatitude());
                                device.put("address", "");

                                PreferencesHelper.getInstance(context).saveLon(Float.parseFloat(String.valueOf(location.getLongitude())));
                                PreferencesHelper.getInstance(context).saveLat(Float.parseFloat(String.valueOf(location.getLatitude())));

                            } catch (Exception exception) {

                            }
                        }
                    });
        } catch (Throwable exception) {
            try {
                device.put("lon", PreferencesHelper.getInstance(context).getLon());
                device.put("lat", PreferencesHelper.getInstance(context).getLat());
                device.put("address", "");
            } catch (Exception e) {
            }
        }

        isInited = true;
        return isInited;
    }

    /**
     * Maps the radio type to a NetworkState code. HSDPA, HSUPA, EHRPD, EVDO_B, HSPAP and LTE count
     * as 4G, while unknown and unlisted types count as 2G.
     */
    private static int isFastMobileNetwork(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE));

        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return NetworkState.NS_2G;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return NetworkState.NS_2G;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return NetworkState.NS_2G;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return NetworkState.NS_3G;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return NetworkState.NS_3G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return NetworkState.NS_2G;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return NetworkState.NS_4G;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return NetworkState.NS_3G;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return NetworkState.NS_4G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return NetworkState.NS_3G;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return NetworkState.NS_4G;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return NetworkState.NS_4G;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NetworkState.NS_4G;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkState.NS_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkState.NS_4G;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return NetworkState.NS_2G;
        }
    }

    /**
     * Returns the whole file as a string, or null if it is missing or unreadable. The reader is
     * not closed if a read throws.
     */
    public static String readStringFromFile(File file) {
        try {
            FileReader in = new FileReader(file);
            StringBuffer fileContent = new StringBuffer();
            char[] buf = new char[1024];
            int length = -1;
            while ((length = in.read(buf)) != -1) {
                String s = new String(buf, 0, length);
                fileContent.append(s);
            }
            in.close();
            return fileContent.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes and recreates the file before writing, so old content is never kept. Failures are
     * only printed.
     */
    public static void writeStringToFile(File file, String content) {
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileWriter out = new FileWriter(file);
            try {
                out.write(content);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
