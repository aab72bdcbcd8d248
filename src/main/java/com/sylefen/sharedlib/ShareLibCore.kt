/*
 * Wraps a Comm link and turns each public method into one device command: a fixed command code
 * plus a list of string parameters, sent through comm.sendCommand. Methods that need the device's
 * output go through sendCmd and return a KNPinPadResult. The rest take only the Int result code.
 * Codes with a leading asterisk start an operation whose unprefixed partner is sent afterwards,
 * and removeCardCallStartFirst shows that order for one pair. Operations the class does not
 * support send nothing and answer with PP_NOFUNC.
 */
package com.sylefen.sharedlib

import com.sylefen.sharedlib.model.KNPinPadResult

/**
 * This class present the core logic to send command to device
 */
@ExperimentalStdlibApi
class ShareLibCore(val comm: Comm) {

    /**
     * Result code for every unsupported operation below, returned either directly as an Int or
     * inside notImplemented.
     */
    val PP_NOFUNC = 18

    /**
     * One shared result with PP_NOFUNC and empty output; each unsupported KNPinPadResult method
     * returns this same instance.
     */
    val notImplemented = KNPinPadResult(
        PP_NOFUNC, ""
    )



    /**
     * Passes 1 as the third argument and copies both resultCode and output of the reply into a new
     * KNPinPadResult.
     */
    private fun sendCmd(command: String, inputParams: List<String>): KNPinPadResult {
        val ret = comm.sendCommand(command, inputParams, 1)
        return KNPinPadResult(ret.resultCode, ret.output)
    }

    /**
     * Same as sendCmdRetInt with an empty parameter list; open is its only caller.
     */
    private fun sendCmdWithoutInputRetInt(command: String): Int {
        val ret = comm.sendCommand(command, arrayListOf(), 0)
        return ret.resultCode
    }

    /**
     * Passes 0 as the third argument and drops the reply's output, keeping only the result code.
     */
    private fun sendCmdRetInt(command: String, inputParams: List<String>): Int {
        val ret = comm.sendCommand(command, inputParams, 0)
        return ret.resultCode
    }

    fun open(): Int {
        return sendCmdWithoutInputRetInt("OPN")
    }

    fun close(psIdleMsg: String): Int {
        return sendCmdRetInt("CLO", arrayListOf(psIdleMsg))
    }

    fun abort(): Int {
        // Bypasses sendCommand entirely; whatever comm.sendCan returns is passed on unchanged.
        return comm.sendCan()
    }

    fun getInfo(psInput: String): KNPinPadResult {
        return sendCmd("GIN", arrayListOf(psInput))
    }

    fun defineWKPAN(psInput: String): KNPinPadResult {
        return sendCmd("DWK", arrayListOf(psInput))
    }

    fun display(psMsg: String): Int {
        return sendCmdRetInt("DSP", arrayListOf(psMsg))
    }

    fun displayEx(psMsg: String): Int {
        // Sends exactly the same DSP command as display, so the two behave identically here.
        return sendCmdRetInt("DSP", arrayListOf(psMsg))
    }

    fun startGetKey(): Int {
        // Starting half of the key pair; getKey sends the matching GKY afterwards.
        return sendCmdRetInt("*GKY", arrayListOf())
    }


    fun startGetPIN(psInput: String): Int {
        return sendCmdRetInt("*GPN", arrayListOf(psInput))
    }

    fun startCheckEvent(psInput: String): Int {
        return sendCmdRetInt("*CKE", arrayListOf(psInput))
    }

    fun checkEvent(): KNPinPadResult {
        return sendCmd("CKE", arrayListOf())
    }

    fun encryptBuffer(psInput: String): KNPinPadResult {
        return sendCmd("ENB", arrayListOf(psInput))
    }
    // Get Key Serial Number using DUKPT
    fun getDUKPT(psInput: String): KNPinPadResult {
        return sendCmd("GDU", arrayListOf(psInput))
    }


    fun startChipDirect(input: String): Int {
        return sendCmdRetInt("*CHP", arrayListOf(input))
    }

    fun chipDirect(): KNPinPadResult {
        return sendCmd("CHP", arrayListOf())
    }

    fun startRemoveCard(psInput: String): Int {
        return sendCmdRetInt("*RMC", arrayListOf(psInput))
    }

    fun removeCard(): Int {
        return sendCmdRetInt("RMC", arrayListOf())
    }

    fun removeCardCallStartFirst(psMsg: String): Int {
        // If the start command does not answer Comm.PP_OK, its code is returned at once and RMC is
        // never sent.
        val start = startRemoveCard(psMsg)
        if (start != Comm.PP_OK) return start

        var res: Int
        // Resends RMC with no pause for as long as it answers Comm.PP_PROCESSING, blocking the
        // caller. Example: PP_PROCESSING, PP_PROCESSING, then another code, which is returned.
        do {
            res = removeCard()
        } while (res == Comm.PP_PROCESSING)

        return res
    }

    fun startGenericCmd(psInput: String): Int {
        return sendCmdRetInt("*GEN", arrayListOf(psInput))
    }


    fun genericCmd(): KNPinPadResult {
        return sendCmd("GEN", arrayListOf())
    }

    fun startGetCard(psInput: String): Int {
        return sendCmdRetInt("*GCR", arrayListOf(psInput))
    }

    fun getCard(): KNPinPadResult {
        return sendCmd("GCR", arrayListOf())
    }

    fun resumeGetCard(): Int {
        // Sends the same GCR as getCard but discards the device output, returning only the code.
        return sendCmdRetInt("GCR", arrayListOf())
    }

    fun changeParameter(input: String): Int {
        return sendCmdRetInt("CNG", arrayListOf(input))
    }

    fun getKey(): Int {
        return sendCmdRetInt("GKY", arrayListOf())
    }

    fun getPIN(): KNPinPadResult {
        return sendCmd("GPN", arrayListOf())
    }

    fun startGoOnChip(psInput: String, psTags: String, psOptTags: String): Int {
        // The three strings are sent as parameters in this order: input, mandatory tags, optional
        // tags.
        return sendCmdRetInt("*GOC", arrayListOf(psInput, psTags, psOptTags))
    }

    fun goOnChip(): KNPinPadResult {
        return sendCmd("GOC", arrayListOf())
    }


    fun finishChip(psInput: String, psTags: String): KNPinPadResult {
        return sendCmd("FNC", arrayListOf(psInput, psTags))
    }

    fun tableLoadInit(psInput: String): Int {
        // TLI, TLR and TLE each return only their own code; nothing here tracks the sequence, so
        // the caller checks each step itself.
        return sendCmdRetInt("TLI", arrayListOf(psInput))
    }

    fun tableLoadRec(psInput: String): Int {
        return sendCmdRetInt("TLR", arrayListOf(psInput))
    }

    fun tableLoadEnd(): Int {
        return sendCmdRetInt("TLE", arrayListOf())
    }

    fun getTimeStamp(psInput: String): KNPinPadResult {
        return sendCmd("GTS", arrayListOf(psInput))
    }


    // Unsupported operations: these report PP_NOFUNC


    fun getParameter(input: String): KNPinPadResult {
        // The input is ignored; the shared notImplemented result is returned.
        return notImplemented
    }

    fun getKSN(psMsg: String): KNPinPadResult {
        // Unlike its neighbours it does reach the device, forwarding to getDUKPT and so sending
        // GDU.
        return getDUKPT(psMsg)
    }

    fun genTKCertificate(): KNPinPadResult {
        return notImplemented
    }

    fun loadIPK(psInput: String): Int {
        // Sends nothing and returns the code as a bare Int.
        return PP_NOFUNC
    }

    fun reCipher3DES(input: String, slot: Int, mode: String, wkOld: String, wkNew: String): KNPinPadResult {
        return notImplemented
    }

}
