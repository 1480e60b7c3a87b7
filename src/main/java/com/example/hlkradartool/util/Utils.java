package com.example.hlkradartool.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hex text, version and time helpers.
 */
public class Utils {

    /**
     * True when version (e.g. "2.04.23022511") is at least minVersion, compared part by part as
     * numbers; a missing or non-numeric part counts as 0.
     */
    public static boolean contrastVersion(String minVersion, String version) {
        String[] min = minVersion.split("\\.");
        String[] now = version.split("\\.");
        for (int i = 0; i < min.length; i++) {
            long a = Long.parseLong(min[i]);
            long b = i < now.length && now[i].matches("\\d+") ? Long.parseLong(now[i]) : 0;
            if (a != b) {
                return b > a;
            }
        }
        return true;
    }

    // Texts from the firmware catalogue may be missing: null reads as "".
    public static String replaceString(String str, String target, String replacement) {
        return str == null ? "" : str.replace(target, replacement);
    }

    // Reverses the byte order of a hex text: "0800" -> "0008".
    public static String reversalHex(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length() - 2; i >= 0; i -= 2) {
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    // Firmware version from major (2 bytes) and minor (4 bytes), little-endian: "2.04.23022511".
    public static String versionFromHex(String hex) {
        String major = reversalHex(hex.substring(0, 4));
        return Integer.parseInt(major.substring(0, 2), 16) + "." + major.substring(2, 4) + "." + reversalHex(hex.substring(4, 12));
    }

    public static String getNowSystemTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    // Milliseconds since the epoch as a date.
    public static String dateToStamp(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
