package com.sylefen.sharedlib

import com.sylefen.sharedlib.util.StringUtils
import com.sylefen.sharedlib.util.crcHexa

/**
 * Builds the frame that Comm sends: SYN, the three-letter command, each parameter as its length in
 * three decimal digits followed by its characters, ETB, then the CRC-16 of everything after SYN up
 * to and including ETB, high byte first.
 */
class SerialMsg {
    fun buildMsg(command: String, inputParams: List<String>): ByteArray {
        val body = command + inputParams.joinToString("") { "%03d".format(it.length) + it }
        val msg = byteArrayOf(Comm.SYN) + StringUtils.stringToByteArray(body) + Comm.ETB
        val crc = crcHexa(msg, 1, msg.size - 1)
        return msg + (crc shr 8).toByte() + crc.toByte()
    }
}
