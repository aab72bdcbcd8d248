package com.sylefen.sharedlib

import com.sylefen.sharedlib.model.KNPinPadResult
import com.sylefen.sharedlib.stubs.PinPadStandIn
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalStdlibApi::class)
class ShareLibCoreTest {
    private val clock = object : Comm.SystemFuncs {
        override val systemTimeInMillis get() = System.currentTimeMillis()
    }
    private val core = ShareLibCore(Comm(PinPadStandIn(), clock, null))
    private val processing = KNPinPadResult(Comm.PP_PROCESSING, "")

    /** The first poll after a start finds the device busy; the next one reads its answer. */
    private fun assertStartThenPoll(start: Int, poll: () -> KNPinPadResult, output: String) {
        assertEquals(0, start)
        assertEquals(processing, poll())
        assertEquals(KNPinPadResult(0, output), poll())
    }

    @Test
    fun openDisplayChangeParameterAndClose() {
        assertEquals(0, core.open())
        assertEquals(0, core.display("HELLO"))
        assertEquals(0, core.changeParameter("01"))
        assertEquals(0, core.close("IDLE"))
    }

    @Test
    fun abortIsAnsweredWithEot() {
        assertEquals(Comm.PP_OK, core.abort())
    }

    @Test
    fun getInfoAndTimeStampReturnTheDeviceOutput() {
        assertEquals(KNPinPadResult(0, "00"), core.getInfo("00"))
        assertEquals(KNPinPadResult(0, "01"), core.getTimeStamp("01"))
    }

    @Test
    fun keyCallsReturnTheDeviceOutput() {
        assertEquals(KNPinPadResult(0, "0112"), core.defineWKPAN("0112"))
        assertEquals(KNPinPadResult(0, "DATA"), core.encryptBuffer("DATA"))
        assertEquals(KNPinPadResult(0, "01"), core.getKSN("01"))
    }

    @Test
    fun startedOperationsArePolledUntilTheAnswer() {
        assertEquals(0, core.startGetKey())
        // getKey returns only a code: PP_PROCESSING on the first poll, then 0.
        assertEquals(Comm.PP_PROCESSING, core.getKey())
        assertEquals(0, core.getKey())
        assertStartThenPoll(core.startGetPIN("0412"), core::getPIN, "0412")
        assertStartThenPoll(core.startCheckEvent("011"), core::checkEvent, "011")
        assertStartThenPoll(core.startChipDirect("00A4"), core::chipDirect, "00A4")
        assertStartThenPoll(core.startGenericCmd("CMD"), core::genericCmd, "CMD")
    }

    @Test
    fun cardIsReadAfterResume() {
        assertEquals(0, core.startGetCard("00"))
        // resumeGetCard makes the empty read, so getCard then gets the echoed 00.
        assertEquals(Comm.PP_PROCESSING, core.resumeGetCard())
        assertEquals(KNPinPadResult(0, "00"), core.getCard())
    }

    @Test
    fun goOnChipThenFinishChip() {
        assertStartThenPoll(core.startGoOnChip("01", "9F26", "9F27"), core::goOnChip, "019F269F27")
        // finishChip returns the echo in one call, without a separate poll.
        assertEquals(KNPinPadResult(0, "009F26"), core.finishChip("00", "9F26"))
    }

    @Test
    fun removeCardPollsUntilDone() {
        assertEquals(0, core.removeCardCallStartFirst("REMOVE CARD"))
    }

    @Test
    fun tableLoad() {
        assertEquals(0, core.tableLoadInit("01"))
        assertEquals(0, core.tableLoadRec("REC"))
        assertEquals(0, core.tableLoadEnd())
    }

    @Test
    fun unsupportedCallsAnswerNoFunc() {
        val noFunc = KNPinPadResult(18, "")
        assertEquals(noFunc, core.getParameter("01"))
        assertEquals(noFunc, core.genTKCertificate())
        assertEquals(18, core.loadIPK("01"))
        assertEquals(noFunc, core.reCipher3DES("01", 1, "0", "A", "B"))
    }
}
