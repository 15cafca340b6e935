/*
 * Static helpers that pack a Unix time into a 12-byte BLE buffer and read the default time zone,
 * its offset in whole hours and the current hour of day.
 */
package com.norrira.androidutils.utlis;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class M2MTimeUtils {
	private static final int NTP_TIMEOUT = 1500;

	public static byte[] unixTime2BleData(long unix_time) {
		// The appended zeros guarantee at least four bytes; for 0x5F5E1000 the buffer starts 00 10
		// 5E 5F and the other eight bytes stay zero.
		byte[] network_time = M2MStringUtils.hexStringToByteArray(Long.toHexString(unix_time) + "0000000000000000");

		byte[] data_RTC_buffer = new byte[12];
		for (int i = 0; i < 4; i++) {
			data_RTC_buffer[i] = network_time[3 - i];
		}
		return data_RTC_buffer;
	}

	public static TimeZone getDefaultTimeZone() {
		return TimeZone.getDefault();
	}

	public static long getTimeZoneOffset(TimeZone tz) {
		// The conversion truncates, so a raw offset of +5:30 gives 5.
		return TimeUnit.HOURS.convert(tz.getRawOffset(), TimeUnit.MILLISECONDS);
	}

	public static int getCurrHour() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.HOUR_OF_DAY);
	}
}
