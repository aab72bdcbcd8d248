package com.sylefen.sharedlib.util

/**
 * Text and hex conversions for the serial frames: one byte per character (ISO-8859-1), hex in
 * upper case.
 */
object StringUtils {
    fun stringToByteArray(s: String): ByteArray = s.toByteArray(Charsets.ISO_8859_1)

    fun toHexString(s: String): String? = toHexString(stringToByteArray(s))

    fun hexStringToByteArray(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}

fun toHexString(array: ByteArray): String = array.joinToString("") { "%02X".format(it) }

/** The hex of the bytes before the first 0x00. */
fun toHexStringUntil00(array: ByteArray): String = toHexString(untilFirst00(array))

fun toHexStringWithComma(array: ByteArray, length: Int = array.size): String =
    array.take(length).joinToString(",") { "%02X".format(it) }

fun toHexStringWithCommaUntil00(array: ByteArray): String = toHexStringWithComma(untilFirst00(array))

fun convertHexToString(hex: String): String =
    String(StringUtils.hexStringToByteArray(hex), Charsets.ISO_8859_1)

/** True when [array] holds all of [expected] from [offSet] on. */
fun isEquals(expected: ByteArray, array: ByteArray, offSet: Int): Boolean {
    if (offSet + expected.size > array.size) return false
    return expected.indices.all { expected[it] == array[offSet + it] }
}

/**
 * The serial protocol's CRC-16 (polynomial 0x1021, initial value 0, no reflection, no final XOR)
 * of array[offSet..end], both ends included.
 */
fun crcHexa(array: ByteArray, offSet: Int, end: Int): Int {
    var crc = 0
    for (index in offSet..end) {
        crc = crc xor ((array[index].toInt() and 0xFF) shl 8)
        repeat(8) {
            crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
        }
        crc = crc and 0xFFFF
    }
    return crc
}

private fun untilFirst00(array: ByteArray): ByteArray =
    array.indexOf(0x00.toByte()).let { if (it == -1) array else array.copyOf(it) }
