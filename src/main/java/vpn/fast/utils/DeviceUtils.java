/*
 * Produces a per-device identifier and keeps it for reuse. getUniqueIdentifier returns the cached
 * static value if set. Otherwise it uses the value read back from the hidden file, or else a new
 * upper-case MD5 hex digest of a fixed prefix plus ANDROID_ID, which it writes to that file so
 * that later runs read the same value.
 */
package vpn.fast.utils;

import android.provider.Settings;
import android.text.TextUtils;

import com.github.shadowsocks.Core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class DeviceUtils {

    public static String uniqueIdentifier = null;

    /**
     * @return UniqueIdentifier
     */
    public static String getUniqueIdentifier() {
        // An empty value counts as missing, so an empty file body leads to a new identifier. The
        // file is not rewritten, though, because createHideFile returns early when the file
        // exists.
        if (TextUtils.isEmpty(uniqueIdentifier)) {
            String sn = FileUtils.getUniequeIdentifierFromFile();
            if (!TextUtils.isEmpty(sn)) {
                uniqueIdentifier = sn;
            } else {
                uniqueIdentifier = createUniqueIdentifier();
                FileUtils.createHideFile("SN_UNIQUE", uniqueIdentifier);
            }
        }
        return uniqueIdentifier;
    }

    public static String createUniqueIdentifier() {
        String inPre = "zxcv" + Settings.Secure.getString(Core.INSTANCE.getApp().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String re_md5 = inPre;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(inPre.getBytes(), 0, inPre.length());
            byte[] md5Bytes = md5.digest();
            StringBuilder hexValue = new StringBuilder();
            for (byte md5Byte : md5Bytes) {
                // Masking turns a signed byte into 0..255, and values up to 15 get a leading zero
                // so that every byte gives two digits. For example, byte 0x0A gives 10, written
                // "0a", then "0A" after upper-casing, for 32 characters in all.
                int val = md5Byte & 0xff;
                if (val <= 15) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            re_md5 = hexValue.toString().toUpperCase(Locale.US);
        } catch (NoSuchAlgorithmException ignored) {
        }
        // If MD5 is unavailable, the prefixed string itself is returned instead of a digest.
        return re_md5;
    }

}
