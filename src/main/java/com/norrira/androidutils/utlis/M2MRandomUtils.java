/*
 * Random-value helpers: a byte array of distinct values, an integer in an inclusive range, and a
 * base-32 string built from secure random bits.
 */
package com.norrira.androidutils.utlis;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class M2MRandomUtils {
    /**
     * 生成不重复的0x00到0xFE随机数值
     *
     * @param size 生成的随机数个数
     * @return 随机数分布数组
     */
    public static byte[] genRandomByteArray(int size) {
        // Non-positive sizes return null, not an empty array.
        if (size <= 0) {
            return null;
        }
        byte[] list = new byte[size];
        int count = 0;
        int i;

        // 用 0xff 标记未填充的位置
        for (i = 0; i < size; i++) {
            // 0xff marks empty slots and can never be generated, because Math.random() is below 1,
            // so the draw below yields 0 to 254.
            list[i] = (byte) 0xff;
        }

        do {
            int num = (int) (Math.random() * 0xff);
            // The scan also covers unfilled slots, but those hold 0xff and never match. Stopping
            // early (i < length) means the value is a duplicate, so it is redrawn.
            for (i = 0; i < size; i++) {
                if (list[i] == (byte) num) {
                    break;
                }
            }
            if (i < list.length)
                continue;
            list[count] = (byte) num;
            count++;
        } while (count < size);

        return list;
    }

    /**
     * 返回一个指定范围内的随机整数
     *
     * @param min 指定返回随机数范围下限值
     * @param max 指定返回随机数范围上限值
     * @return 指定范围内的一个随机整数
     */
    public static int genRandomIntegerInRange(int min, int max) {
        Random rand = new Random();
        // Both bounds are inclusive: min 3, max 5 gives nextInt(3) in 0 to 2, plus 3, so 3 to 5.
        // max must be at least min, or nextInt receives a non-positive bound and throws.
        return rand.nextInt(max - min + 1) + min;
    }

    /**
     * 返回一个最长为指定长度的32进制随机字符串
     *
     * @param len 指定返回随机字符串长度
     * @return 随机字符串，len 不在 0 到 32 之间时返回 null
     */
    public static String genRandomString(int len) {
        if (len >= 0 && len <= 32) {
            SecureRandom rand = new SecureRandom();
            // Each base-32 digit carries 5 bits: len 4 gives a 20-bit value below 32^4, so at most
            // 4 digits. Leading zeros are dropped, so the result can be shorter than len.
            return new BigInteger(len * 5, rand).toString(32);
        } else {
            return null;
        }

    }
}
