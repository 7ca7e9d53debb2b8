package com.welsanex.lepuble.ble.cmd

import app.ble.er1.util.ByteUtils
import app.ble.er1.util.StringUtils

/** Replies of the ER1 protocol, parsed from a checked frame or from its payload. */
object Er1BleResponse {

    /** One frame: cmd at 1, packet type at 3 (1 = accepted), sequence at 4, length at 5..6. */
    class Er1Response(bytes: ByteArray) {
        val cmd: Int = bytes[1].toInt() and 0xFF
        val pkgType: Int = bytes[3].toInt()
        val pkgNo: Int = bytes[4].toInt() and 0xFF
        val len: Int = ByteUtils.littleBytes2Int(bytes.copyOfRange(5, 7))
        val content: ByteArray = bytes.copyOfRange(7, 7 + len)
    }

    /** Real-time data: a 20-byte parameter block, then the ECG wave. */
    class RtData(content: ByteArray) {
        val param = RtParam(content.copyOf(20))
    }

    /** Heart rate in beats per minute, 2 bytes little-endian at 0. */
    class RtParam(bytes: ByteArray) {
        val hr: Int = ByteUtils.littleBytes2Int(bytes.copyOfRange(0, 2))
    }

    class RtRriData(val content: ByteArray)

    /** Count at 0, then that many 16-byte file names. */
    class Er1FileList(content: ByteArray) {
        private val count = if (content.isEmpty()) 0 else minOf(content[0].toInt() and 0xFF, (content.size - 1) / 16)
        val fileList: List<ByteArray> = List(count) { content.copyOfRange(1 + it * 16, 17 + it * 16) }

        override fun toString() = fileList.joinToString(prefix = "[", postfix = "]") {
            StringUtils.trimStr(it.toString(Charsets.UTF_8))
        }
    }

    /** A file being read from the device; [index] is how many bytes have arrived. */
    class Er1File(val fileName: String, val fileSize: Int) {
        val content = ByteArray(fileSize)
        var index = 0
            private set

        fun addContent(bytes: ByteArray) {
            if (index >= fileSize) return
            val n = minOf(bytes.size, fileSize - index)
            System.arraycopy(bytes, 0, content, index, n)
            index += n
        }
    }
}
