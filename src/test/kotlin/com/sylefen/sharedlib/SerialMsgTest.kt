/*
 * Checks crcHexa against the check value for the digits 123456789, starting at index 1 to skip the
 * leading x, and checks the exact frame buildMsg makes for two parameters.
 */
package com.sylefen.sharedlib

import com.sylefen.sharedlib.util.StringUtils
import com.sylefen.sharedlib.util.crcHexa
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

class SerialMsgTest {
    @Test
    fun crcGivesTheCheckValue() {
        val data = StringUtils.stringToByteArray("x123456789")
        assertEquals(0x31C3, crcHexa(data, 1, data.size - 1))
    }

    @Test
    fun buildMsgFramesTwoParameters() {
        // D8 A7 is the CRC, high byte first.
        val expected = byteArrayOf(Comm.SYN) + StringUtils.stringToByteArray("FNC002AB001C") +
            byteArrayOf(Comm.ETB, 0xD8.toByte(), 0xA7.toByte())
        assertContentEquals(expected, SerialMsg().buildMsg("FNC", listOf("AB", "C")))
    }
}
