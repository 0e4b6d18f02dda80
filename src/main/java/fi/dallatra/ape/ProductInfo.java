/*
 * Static product constants and device lookups: a device id is taken from the telephony device id
 * when phone-state permission is granted and a value is returned, otherwise from the secure
 * Android id; the app's version code comes from the package manager.
 */
package fi.dallatra.ape;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

public class ProductInfo {
    public static final String ProductName = "Android/RahtiAPE";

    public static final String ProductUpdateChannel = "alpha";

    // mahdollisimman yksiloiva tunniste laitteelle jolla sovellusta ajetaan
    public static String getUniqueDeviceId(ContentResolver cr)
    {
        return Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceIMEI(Context context)
    {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE, or when the lookup returns null or throws, the secure
            // Android id is returned instead.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return getUniqueDeviceId(context.getContentResolver());
            }
            if (tm.getDeviceId() != null)
                return tm.getDeviceId();
            else
                return getUniqueDeviceId(context.getContentResolver());
        } catch (Exception ex) {
            return getUniqueDeviceId(context.getContentResolver());
        }
    }

    public static final String RegistrationURL = "http://203.0.113.10/test/android/registration.php";

    public static int getApeVersion(Context context) throws PackageManager.NameNotFoundException {
        // Reads the version code of this app's own package; NameNotFoundException is passed on to
        // the caller.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

}
