/*
 * Builds and unpacks the byte frames exchanged with the device. byteArraysToData lays out header,
 * length, command, payload and XOR checksum, then escapes reserved bytes, and decodeBytes reverses
 * that escaping. The list helpers convert between byte[] and List<Byte> so bytes can be inserted
 * or removed while escaping.
 */
package com.zenlerex.bleaircleaner.module;

import java.util.ArrayList;
import java.util.List;

public class DataUtils {

    /**
     * 封包
     * <p>
     * 帧头 0xFF，两字节长度（高位在前），命令，数据，异或校验；
     * 帧头之后的 0xFF 转义为 0xFD 0x0F，0xFD 转义为 0xFD 0x0D
     */
    public static byte[] byteArraysToData(byte[] data, int commend) {
        // The frame is the payload plus 5 bytes, and the length field counts every byte after the
        // header (payload plus 4). For data {0x01} and command 0x10 the result is FF 00 05 10 01
        // 14, where 14 = 00^05^10^01.
        byte[] byteArray = new byte[(data == null ? 0 : data.length) + 5];
        byteArray[0] = (byte) 0XFF;
        short frameLength = (short) ((data == null ? 0 : data.length) + 4);
        byteArray[1] = (byte) ((frameLength & 0XFF00) >> 8);
        byteArray[2] = ((byte) (frameLength & 0XFF));
        int xorSum = 0;
        byteArray[3] = (byte) commend;
        for (int i = 0; i < byteArray.length; i++) {
            if (i > 3 && i < byteArray.length - 1) {
                byteArray[i] = data[i - 4];
            }
            // The checksum starts from the two length bytes, then takes in the command and
            // payload; the header and the checksum slot are left out.
            if (i == 2) {
                xorSum = byteArray[1] ^ byteArray[2];
            } else {
                if (i > 2 && i < byteArray.length - 1) {
                    xorSum ^= byteArray[i];
                }

            }
        }
        byteArray[byteArray.length - 1] = (byte) xorSum;
        List<Byte> byteList = byteArrayToList(byteArray);
        // Escaping runs after the checksum, so the checksum covers unescaped bytes. count is the
        // number of bytes inserted so far, which maps original index i to list index i + count.
        int count = 0;
        for (int i = 0; i < byteArray.length; i++) {
            if (i != 0) {
                byte b = byteArray[i];
                if (b == (byte) 0XFF) {
                    byteList.set(i + count, (byte) 0XFD);
                    byteList.add(i + 1 + count, (byte) 0X0F);
                    count++;
                } else if (b == (byte) 0XFD) {
                    byteList.set(i + count, (byte) 0XFD);
                    byteList.add(i + 1 + count, (byte) 0X0D);
                    count++;
                }
            }
        }
        return listToByteArray(byteList);
    }

    /**
     * 解码
     */
    public static byte[] decodeBytes(byte[] bytes) {
        List<Byte> byteList = byteArrayToList(bytes);
        int count = 0;
        // count is the number of pairs already collapsed, so original index i sits at i - count. A
        // trailing 0xFD, or 0xFD before any byte other than 0F or 0D, is kept as is.
        for (int i = 0; i < bytes.length; i++) {
            if (i != 0) {
                byte b = bytes[i];
                if (b == (byte) 0XFD && i + 1 < bytes.length) {
                    byte b1 = bytes[i + 1];
                    if (b1 == (byte) 0X0F) {
                        byteList.remove(i + 1 - count);
                        byteList.set(i - count, (byte) 0XFF);
                        count++;
                    } else if (b1 == (byte) 0X0D) {
                        byteList.remove(i + 1 - count);
                        byteList.set(i - count, (byte) 0XFD);
                        count++;
                    }
                }
            }
        }
        return listToByteArray(byteList);
    }

    /**
     * byte[] 转 List
     */
    public static List<Byte> byteArrayToList(byte[] bytes) {
        List<Byte> byteList = new ArrayList<>();
        for (byte b : bytes) {
            byteList.add(b);
        }
        return byteList;
    }

    /**
     * List 转 byte[]
     */
    public static byte[] listToByteArray(List<Byte> byteList) {
        byte[] bytes = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            bytes[i] = byteList.get(i);
        }
        return bytes;
    }
}
