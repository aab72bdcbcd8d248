/*
 * Tests Comm.sendCommand and Comm.sendCan against a scripted Comm.Io. Bytes queued in toRead come
 * back one per rec call, every send is recorded in sent, and an empty read moves the fake clock on
 * by one second, so waits run out in simulated time. sendResult or recResult, when set, replace
 * what send or rec return.
 */
package com.sylefen.sharedlib

import com.sylefen.sharedlib.model.ShareLibResponse
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalStdlibApi::class)
class CommTest {
    private var now = 0L
    private val toRead = ArrayDeque<Byte>()
    private val sent = mutableListOf<List<Byte>>()
    private var sendResult: Int? = null
    private var recResult: Int? = null

    /** Hands out the queued bytes one at a time; an empty read lets one second pass. */
    private val io = object : Comm.Io {
        override fun open() = 0
        override fun close() = 0
        override fun send(toSend: ByteArray, bytesToWrite: Int, offSet: Int): Int {
            sent.add(toSend.copyOfRange(offSet, offSet + bytesToWrite).toList())
            return sendResult ?: bytesToWrite
        }
        override fun rec(receive: ByteArray, bytesToRead: Int, offSet: Int): Int {
            recResult?.let { return it }
            if (toRead.isEmpty()) {
                now += 1000
                return 0
            }
            receive[offSet] = toRead.removeFirst()
            return 1
        }
    }
    private val clock = object : Comm.SystemFuncs {
        override val systemTimeInMillis get() = now
    }
    private val comm = Comm(io, clock, null)

    /**
     * nameAndRet is the command name, plus a three-digit return value for answers: frame("GIN000",
     * "00") carries GIN000, 002 and 00 between SYN and ETB.
     */
    private fun frame(nameAndRet: String, vararg params: String) = SerialMsg().buildMsg(nameAndRet, params.toList())

    private fun queue(vararg bytes: Byte) = toRead.addAll(bytes.asList())

    private fun getInfo() = comm.sendCommand("GIN", listOf("00"), 1)

    @Test
    fun startIsSentAgainOnNak() {
        val command = frame("GPN", "0412").toList()
        // Three NAKs give -3 after three identical sends, and the frame is built from GPN without
        // the asterisk.
        queue(Comm.NAK, Comm.NAK, Comm.NAK)
        assertEquals(-3, comm.sendCommand("*GPN", listOf("0412"), 0).resultCode)
        assertEquals(List(3) { command }, sent)

        sent.clear()
        queue(Comm.NAK, Comm.ACK)
        assertEquals(0, comm.sendCommand("*GPN", listOf("0412"), 0).resultCode)
        assertEquals(List(2) { command }, sent)
    }

    @Test
    fun wrongCrcIsAnsweredWithNakAndTheCommandAgain() {
        val command = frame("GIN", "00").toList()
        // Flipping the lowest bit of the CRC's low byte makes the frame fail its check.
        val badCrc = frame("GIN000", "00").also { it[it.size - 1] = (it.last().toInt() xor 1).toByte() }
        // The bad answer is met with NAK and the command again; the second ACK and good frame then
        // succeed.
        queue(Comm.ACK, *badCrc, Comm.ACK, *frame("GIN000", "00"))
        assertEquals(ShareLibResponse("GIN", 0, "00"), getInfo())
        assertEquals(listOf(command, listOf(Comm.NAK), command), sent)

        sent.clear()
        // Three bad answers in a row give -7 after six sends.
        repeat(3) { queue(Comm.ACK, *badCrc) }
        assertEquals(-7, getInfo().resultCode)
        assertEquals(6, sent.size)
    }

    @Test
    fun nothingToReadBeforeTheDeadline() {
        assertEquals(-9, getInfo().resultCode)
    }

    @Test
    fun continuePollReportsProcessingOrNotify() {
        // With nothing queued, plain GPN reports PP_PROCESSING; an NTM answer reports PP_NOTIFY
        // with its text, and neither call sends anything.
        assertEquals(ShareLibResponse("GPN", Comm.PP_PROCESSING, ""), comm.sendCommand("GPN", listOf(), 1))
        queue(*frame("NTM000", "INSERT CARD"))
        assertEquals(ShareLibResponse("GPN", Comm.PP_NOTIFY, "INSERT CARD"), comm.sendCommand("GPN", listOf(), 1))
        assertEquals(listOf(), sent)
    }

    @Test
    fun answerLayoutIsChecked() {
        // EOT instead of ACK gives -4, a different command name -8, and a missing parameter -5 for
        // GIN, though not for RMC.
        queue(Comm.EOT, *frame("GIN000", "00"))
        assertEquals(-4, getInfo().resultCode)
        queue(Comm.ACK, *frame("GKY000", "00"))
        assertEquals(-8, getInfo().resultCode)
        queue(Comm.ACK, *frame("GIN000"))
        assertEquals(-5, getInfo().resultCode)
        queue(Comm.ACK, *frame("RMC000"))
        assertEquals(0, comm.sendCommand("RMC", listOf(), 1).resultCode)
        // The answer declares a length of 009 but holds only AB, which gives -6.
        queue(Comm.ACK, *frame("GIN000009AB"))
        assertEquals(-6, getInfo().resultCode)
    }

    @Test
    fun answerWithoutAckAndNonZeroReturnValue() {
        // The answer is taken without a leading ACK, and the three digits after the name become
        // the result code: GIN012 gives 12.
        queue(*frame("GIN000", "00"))
        assertEquals(ShareLibResponse("GIN", 0, "00"), getInfo())
        queue(Comm.ACK, *frame("GIN012"))
        assertEquals(12, getInfo().resultCode)
    }

    @Test
    fun sendErrorIsCommErr() {
        sendResult = Comm.BLUETOOTH_COMUNICATION_ERROR
        assertEquals(Comm.PP_COMMERR, getInfo().resultCode)
    }

    @Test
    fun sendCanWaitsForEot() {
        queue(Comm.EOT)
        assertEquals(Comm.PP_OK, comm.sendCan())
        // Bytes before EOT are skipped, and each call sends one CAN.
        queue(Comm.ACK, Comm.SYN, Comm.EOT)
        assertEquals(Comm.PP_OK, comm.sendCan())
        assertEquals(2, sent.size)

        // With nothing to read, the call sends CAN three times, taking sent from 2 to 5, and
        // returns -9.
        assertEquals(-9, comm.sendCan())
        assertEquals(List(5) { listOf(Comm.CAN) }, sent)

        recResult = -1
        assertEquals(Comm.PP_COMMERR, comm.sendCan())
    }
}
