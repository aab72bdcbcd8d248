/*
 * Stand-in for the PIN pad device and its serial link, so that the library runs without a PIN pad.
 * It is not the device: it answers every frame with ACK and an answer frame of the same command,
 * return value "000", that echoes the data of the command's parameters.
 */
package com.sylefen.sharedlib.stubs

import com.sylefen.sharedlib.Comm
import com.sylefen.sharedlib.SerialMsg

class PinPadStandIn : Comm.Io {
    private val readable = ArrayDeque<Byte>()

    /** The answer frame, readable only after rec() has once found nothing to read. */
    private var pending = ByteArray(0)

    override fun open() = 0

    override fun close() = 0

    override fun send(toSend: ByteArray, bytesToWrite: Int, offSet: Int): Int {
        when (toSend[offSet]) {
            Comm.CAN -> {
                readable.clear()
                pending = ByteArray(0)
                readable.add(Comm.EOT)
            }
            Comm.SYN -> {
                readable.add(Comm.ACK)
                pending = answer(String(toSend, offSet, bytesToWrite, Charsets.ISO_8859_1))
            }
        }
        return bytesToWrite
    }

    override fun rec(receive: ByteArray, bytesToRead: Int, offSet: Int): Int {
        if (readable.isEmpty()) {
            readable.addAll(pending.asList())
            pending = ByteArray(0)
            return 0
        }
        receive[offSet] = readable.removeFirst()
        return 1
    }

    /** SYN, name, then length-prefixed parameters up to ETB. */
    private fun answer(frame: String): ByteArray {
        var data = ""
        var pos = 4
        while (frame[pos].code.toByte() != Comm.ETB) {
            val length = frame.substring(pos, pos + 3).toInt()
            data += frame.substring(pos + 3, pos + 3 + length)
            pos += 3 + length
        }
        return SerialMsg().buildMsg(frame.substring(1, 4) + "000", if (pos > 4) listOf(data) else listOf())
    }
}
