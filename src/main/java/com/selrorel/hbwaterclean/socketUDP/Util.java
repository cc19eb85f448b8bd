/*
 * Byte helpers that split an int into its low and high bytes and read bytes back as unsigned ints,
 * plus a converter from a hex-encoded timestamp to display text and a reader for the current hour
 * of day.
 */
package com.selrorel.hbwaterclean.socketUDP;

import java.util.Calendar;

public class Util {

    public static byte getLow(int value) {
        byte low = (byte) (0xFF & value);
        return low;
    }

    public static byte getHigh(int value) {
        // Only bits 8 to 15 are kept, so 300 splits into low 0x2C and high 0x01, and anything
        // above 0xFFFF is lost.
        byte h = (byte) (0xFF & (value >> 8));
        return h;
    }

    public static int getInt(byte b) {
        return (int) ((b) & 0xFF);
    }

    public static int getInt(byte high, byte low) {
        // Big-endian: high 0x01 and low 0x2C give 1*256 + 44 = 300.
        return (((int) (high) & 0xFF) * 256 + ((int) (low) & 0xFF));
    }


    public static int getHourOfDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /*
     * 转成时间
     */
    public static String HexStringToTimeString(String Time) {
        // Time needs at least 14 hex characters: four for the year and two for each later field;
        // shorter text throws StringIndexOutOfBoundsException.
        String year = Time.substring(0, 4);
        String month = Time.substring(4, 6);
        String day = Time.substring(6, 8);
        String hour = Time.substring(8, 10);
        String minute = Time.substring(10, 12);
        String second = Time.substring(12, 14);

        int y = HexStringToInt(year);
        int M = HexStringToInt(month);
        int d = HexStringToInt(day);
        // Day, hour, minute and second get a leading zero below 10; year and month are left
        // unpadded.
        if (d < 10) {
            day = "0" + d;
        } else {
            day = "" + d;
        }
        int h = HexStringToInt(hour);
        if (h < 10) {
            hour = "0" + h;
        } else {
            hour = "" + h;
        }
        int m = HexStringToInt(minute);
        if (m < 10) {
            minute = "0" + m;
        } else {
            minute = "" + m;
        }
        int s = HexStringToInt(second);
        if (s < 10) {
            second = "0" + s;
        } else {
            second = "" + s;
        }
        String time = y + "/" + M + "/" + day + " " + hour + ":" + minute
                + ":" + second;
        return time;
    }


    public static int HexStringToInt(String hexString) {
        // Throws NumberFormatException on text that is not hex.
        return Integer.parseInt(hexString, 16);
    }
}
