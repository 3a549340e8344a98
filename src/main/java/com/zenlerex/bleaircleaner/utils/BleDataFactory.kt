/*
 * Builds byte-array payloads for BLE commands from a key and a text value. Only the
 * "validPassword" key is handled: its password is padded to eight characters, and the UTF-8 bytes
 * go to DataUtils.byteArraysToData with 1. Any other key yields null.
 */
package com.zenlerex.bleaircleaner.utils

/**
 * Description: byte array factory
 */
object BleDataFactory {

    fun convertData(key: String, data: String): ByteArray? {
        return when (key) {
            "validPassword" -> toPasswordData(data)
            else -> null
        }
    }

    private fun toPasswordData(password: String): ByteArray {
        return DataUtils.byteArraysToData(changePassword(password).toByteArray(), 1);
    }

    // Left-pads passwords shorter than 8 characters with '0'
    private fun changePassword(pwd: String): String {
        val builder = StringBuilder()
        if (pwd.length < 8) {
            for (i in 0 until 8) {
                if (7 - i < pwd.length) {
                    // For "123", steps i = 0..4 append '0' and steps i = 5..7 read indices 0..2,
                    // giving "00000123". A password of eight or more characters is kept whole, not
                    // cut.
                    builder.append(pwd[i - (8 - pwd.length)])
                } else {
                    builder.append("0")
                }
            }
        } else {
            builder.append(pwd)
        }
        return builder.toString()
    }
}
