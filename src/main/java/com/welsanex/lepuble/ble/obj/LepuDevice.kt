package com.welsanex.lepuble.ble.obj

import java.util.Locale

/**
 * Device information from the GET_INFO reply: hardware version (a letter) at 0, firmware and
 * bootloader versions at 1..4 and 5..8 (little-endian, one byte a digit), branch code at 9..16,
 * file version at 17, device type at 20..21, protocol version at 22..23, device clock at 24..30,
 * serial-number length at 37 and the serial number from 38.
 */
class LepuDevice(content: ByteArray) {
    @Transient private val bytes = content.copyOf(maxOf(content.size, 38))
    val hwV: String = bytes[0].toInt().toChar().toString()
    val fwV: String = version(1)
    val btlV: String = version(5)
    val branchCode: String = ascii(9, 8)
    val fileV: Int = u8(17)
    val deviceType: Int = u8(20) or (u8(21) shl 8)
    val protocolV: String = "${u8(22)}.${u8(23)}"
    val curTime: String = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
        u8(24) or (u8(25) shl 8), u8(26), u8(27), u8(28), u8(29), u8(30))
    val sn: String = ascii(38, minOf(u8(37), bytes.size - 38))

    private fun u8(i: Int) = bytes[i].toInt() and 0xFF
    private fun version(at: Int) = (3 downTo 0).joinToString(".") { u8(at + it).toString() }
    private fun ascii(at: Int, n: Int) = String(bytes, at, n, Charsets.US_ASCII).replace("\u0000", "").trim()
}
