/*
 * Builds an outgoing frame from a command byte and payload, then escapes it, and decodeBytes
 * reverses that escaping. The frame is a 0xFF start byte, a two-byte length, the command, the
 * payload and an XOR check byte. The list helpers let bytes be inserted or removed in place.
 */
package com.zenlerex.bleaircleaner.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据格式转化工具
 */

public class DataUtils {


    /**
     * byteArray转数据
     */
    public static byte[] byteArraysToData(byte[] bytes, int cmd) {
        //转化为数据
        byte[] data = new byte[(4 + (bytes == null ? 0 : bytes.length) + 1)];
        // The start byte is skipped by escaping, so it is the only raw 0xFF left in the result.
        data[0] = -1;
        // High byte then low byte of the length, which counts everything except the check byte,
        // e.g. a 3-byte payload gives 7, written as 0x00 0x07.
        data[1] = (byte) (((4 + (bytes == null ? 0 : bytes.length)) & 65535) >> 8);
        data[2] = (byte) ((4 + (bytes == null ? 0 : bytes.length)) & 255);
        data[3] = (byte) cmd;
        // The 255 is overwritten at i == 2, so the check is the XOR of both length bytes, the
        // command and the payload, e.g. 00 05 10 01 gives 0x14.
        int verify = 255;
        for (int i = 0; i < data.length; i++) {
            // A null payload makes this range empty, so bytes is never read.
            if (i > 3 && i < data.length - 1) {
                data[i] = bytes[i - 4];
            }
            if (i == 2) {
                verify = (data[1] ^ data[2]);
            } else if (i > 2 && i < data.length - 1) {
                verify ^= data[i];
            }
        }
        data[data.length - 1] = (byte) verify;
        //转义数据
        List<Byte> dataList = byteArrayToList(data);
        // count holds how many bytes were inserted so far, mapping array index i to list index i +
        // count.
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (i == 0) continue;
            // Escaping runs after the check is computed, so an 0xFF or 0xFD check byte is escaped
            // too.
            if (data[i] == -1) {
                dataList.set(i + count, (byte) 0xFD);
                dataList.add(i + 1 + count, (byte) 0x0F);
                count += 1;
            } else if (data[i] == (byte) 0xFD) {
                dataList.set(i + count, (byte) 0xFD);
                dataList.add(i + 1 + count, (byte) 0x0D);
                count += 1;
            }
        }
        return listToByteArray(dataList);
    }


    /**
     * 解码Bytes
     */
    public static byte[] decodeBytes(byte[] receiveData) {
        List<Byte> dataList = byteArrayToList(receiveData);
        int count = 0;
        // count holds bytes removed so far, mapping index i to i - count; an 0xFD not followed by
        // 0x0F or 0x0D stays as is.
        for (int i = 0; i < receiveData.length; i++) {
            if (i == 0) continue;
            if (receiveData[i] == (byte) 0xFD) {
                if (i + 1 < receiveData.length) {
                    if (receiveData[i + 1] == (byte) 0x0F) {
                        dataList.remove(i + 1 - count);
                        dataList.set(i - count, (byte) 0xFF);
                        count += 1;
                    } else if (receiveData[i + 1] == (byte) 0x0D) {
                        dataList.remove(i + 1 - count);
                        dataList.set(i - count, (byte) 0xFD);
                        count += 1;
                    }
                }
            }
        }
        return listToByteArray(dataList);
    }

    public static List<Byte> byteArrayToList(byte[] bytes) {
        List<Byte> list = new ArrayList<>();
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    public static byte[] listToByteArray(List<Byte> list) {
        int size = list.size();
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }
}
