/*
 * Reports whether any Wi-Fi or mobile network is connected by scanning every network the
 * ConnectivityManager lists.
 */
package app.compat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] netInfos = connMgr.getAllNetworkInfo();
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        // Type names match case-insensitively; networks of any other type are ignored, so a device
        // connected only through another type reports offline.
        for (NetworkInfo netInfo : netInfos) {
            if (netInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (netInfo.isConnected()) wifiConnected = true;
            }
            if (netInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (netInfo.isConnected()) mobileConnected = true;
            }
        }
        return wifiConnected || mobileConnected;
    }

}
