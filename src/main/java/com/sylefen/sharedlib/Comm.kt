/*
 * Runs a request/response exchange with a device over a byte link supplied as Io. sendCommand
 * sorts the command into a CommandType, builds a frame with serialMsg and sends it. It then
 * collects the reply through waitRespBin, which reads one byte at a time until an ETB byte and the
 * two CRC bytes after it have arrived. The reply is checked in order for ACK, NAK, SYN, the echoed
 * command, a notify marker and the CRC, and only then are the return code and an output parameter
 * parsed into a ShareLibResponse. sendCan is separate: it sends CAN and waits for EOT through
 * waitEot.
 */
package com.sylefen.sharedlib

import com.sylefen.sharedlib.model.ShareLibResponse
import com.sylefen.sharedlib.util.StringUtils
import com.sylefen.sharedlib.util.convertHexToString
import com.sylefen.sharedlib.util.crcHexa
import com.sylefen.sharedlib.util.isEquals
import com.sylefen.sharedlib.util.toHexString
import com.sylefen.sharedlib.util.toHexStringUntil00
import com.sylefen.sharedlib.util.toHexStringWithComma
import com.sylefen.sharedlib.util.toHexStringWithCommaUntil00

/**
 * One instance reuses serialMsg for every frame it builds. io and systemFuncs are vars, so the
 * link or the clock can be swapped between calls.
 */
class Comm(
    var io: Io,
    var systemFuncs: SystemFuncs,
    val logIterface: Log? =null
) {
    val serialMsg = SerialMsg()
    interface Log {
        fun log(log: String)
    }

    /**
     * send and rec return a byte count. waitRespBin treats a rec result of 0 as "nothing yet" and
     * any result other than 0 or 1 as a read error. A send result equal to
     * BLUETOOTH_COMUNICATION_ERROR ends sendCommand with PP_COMMERR.
     */
    interface Io {
        fun open(): Int
        fun send(toSend: ByteArray, bytesToWrite: Int, offSet: Int): Int
        fun rec(receive: ByteArray, bytesToRead: Int, offSet: Int): Int
        fun close(): Int
    }

    interface SystemFuncs {
        val systemTimeInMillis: Long
    }

    /**
     * etbPos is -1 when no ETB was seen. It is a var because the SYN handling in sendCommand
     * shifts the frame right by one and moves etbPos with it.
     */
    data class SerialResponse(var etbPos: Int, val nRead: Int, var rc: Int)

    /**
     * START is chosen for any command with a leading '*'. CONTINUE is chosen for a bare name in
     * the stc list, and NO_STATE for everything else.
     */
    enum class CommandType {
        START, // *GPN, *DPN,...
        CONTINUE,
        NO_STATE
    }

    private fun printLog(logToPrint: String) {
        logIterface?.log(logToPrint)
    }

    /**
     * Ends with rc -9 on timeout, -12 on a bad read, PP_PROCESSING when a CONTINUE read returns
     * nothing, or 0. If maxBytesToRead is reached with no ETB, rc is 0 and etbPos stays -1.
     */
    fun waitRespBin(outBuffer: ByteArray, maxBytesToRead: Int, cmdType: CommandType, timeToWait: Int, startTime: Long): SerialResponse {
        var etbPos = -1
        var nRead = 0 // number of bytes read so far
        var rc = 0

        // startTime is the caller's, so time spent on earlier attempts counts against this wait
        // too.
        while (nRead < maxBytesToRead) {
            // check if we are out of reading time
            if (hasTimedOut(timeToWait, startTime)) {
                rc = -9
                break
            }
            val retVal = io.rec(outBuffer, 1, nRead)
            if (retVal != 0 && 1 != retVal) {
                rc = -12
                break
            }
            // Only the first ETB is recorded, so ETB bytes inside the CRC do not move etbPos.
            if (1 == retVal && -1 == etbPos && ETB == outBuffer[nRead]) etbPos = nRead
            nRead += retVal
            // A CONTINUE command sends nothing. If its first read returns no byte, the call
            // returns PP_PROCESSING at once and does not wait for the timeout.
            if (nRead == 0 && cmdType === CommandType.CONTINUE) {
                rc = PP_PROCESSING
                break
            }
            // Stops once the two bytes after ETB are read. Example: ETB at index 20 stops at nRead
            // 23, with the CRC in bytes 21 and 22.
            if (-1 != etbPos && nRead == etbPos + 3) {
                rc = 0
                break
            }
        }
        return SerialResponse(etbPos, nRead, rc)
    }

    /**
     * Elapsed time is computed as a Long, so the Int.MAX_VALUE limit used for RMC cannot overflow
     * here.
     */
    private fun hasTimedOut(timeWait: Int, startTime: Long): Boolean {
        val now = systemFuncs.systemTimeInMillis
        val diffTime = now  - startTime

        return diffTime -timeWait >= 0
    }

    /**
     * The match is on the full string as passed in, so "*RMC" falls through to the 30000 default.
     */
    private fun timeoutOfCommand(command: String?): Int  {
        return if (command == "RMC") Int.MAX_VALUE
        else if (command == "*CKE") 10000 else 30000
    }

    @ExperimentalStdlibApi
    fun sendCommand(command: String, inputParams: List<String>, nOutput: Int): ShareLibResponse {

        var nakCounter = 0

        val outBuffer = ByteArray(1024)


        var rc: Int = PP_OK
        var nWritten = 0

        var respCrcErrorCounter = 0

        val stc: List<String> = listOf("GKY", "GPN", "RMC", "CKE", "GCR", "GOC", "CHP", "GEN")
        val opc: List<String> = listOf("RMC")
        // Example: "*GPN" gives START and auxCmd "GPN", "GPN" gives CONTINUE, and "XYZ" gives
        // NO_STATE. An empty command throws inside getState.
        val cmdType = getState(command, stc)
        val auxCmd: String
        if (cmdType == CommandType.START) { // if true it's one of these *GPN,*DPN,...
            auxCmd = command.substring(1)
        } else {
            auxCmd = command
        }

        val cmdArray = StringUtils.stringToByteArray(auxCmd)

        var bytesToSend = serialMsg.buildMsg(auxCmd, inputParams)
        // CONTINUE commands only read, so a reply from an earlier command is fetched without
        // sending anything.
        var tx = !isContinueCmd(cmdType)
        val timeToWait = timeoutOfCommand(command)

        val startTime = systemFuncs.systemTimeInMillis
        var bytesToRead = 0
        val outputList = mutableListOf<ByteArray>()
        OCM_LOOP@ while (true) {
            if (hasTimedOut(timeToWait, startTime)) {
                rc = -9
                break
            }
            if (tx) {
                nWritten = io.send(bytesToSend, bytesToSend.size, 0)
            }
            if (nWritten == BLUETOOTH_COMUNICATION_ERROR) {
                rc = PP_COMMERR
                break
            }
            if (nWritten > 0 && nWritten == bytesToSend.size) printLog(
                "send ==> {" + toHexStringWithComma(
                    bytesToSend
                ) + "}\n{" +
                        convertHexToString(toHexStringUntil00(bytesToSend)) + "}"
            )

            // A START command first expects only the one-byte ACK, so a single byte is read.
            bytesToRead = if (isStartCmd(cmdType)) 1 else outBuffer.size
            val response = waitRespBin(outBuffer, bytesToRead, cmdType, timeToWait, startTime)

            if (response.rc != 0) {
                rc = response.rc
                break  // exit ocm loop
            }
            if (response.nRead != 0) {
                val sM = toHexStringWithComma(
                    outBuffer,
                    response.nRead
                )
                val messageInString = convertHexToString(toHexStringUntil00(outBuffer))
                printLog(
                    "read <== {" + sM + "}\n{" + messageInString
                )
            } else {
                printLog("nRead == 0")
            }
            // A START exchange succeeds as soon as the ACK arrives, and nothing is parsed from the
            // buffer.
            if (outBuffer[0] == ACK && cmdType == CommandType.START) {
                if (response.nRead != 1) {
                    throw Exception("nReadd != 1")
                }
                printLog("outBuffer[0]==ACK {" + toHexStringWithCommaUntil00(outBuffer) + "}")
                rc = PP_OK
                break
            }
            // A NAK repeats the loop, and the frame is resent while tx is true. The third NAK
            // gives -3.
            if (outBuffer[0] == NAK && outBuffer[1] == 0x00.toByte()) { /* HOST command error */
                nakCounter++
                if (3 > nakCounter) continue  // goto OCM_LOOP
                printLog("nakCounter>=3: " + toHexStringWithComma(outBuffer))
                rc = -3
                break // exit of loop at OCM_LOOP
            }
            // A frame that starts with SYN gets an ACK placed in front of it. It then has the same
            // layout as an ACK-led reply, so the offsets below still hold.
            if (SYN == outBuffer[0] && response.etbPos != -1) {
                val end = response.etbPos + 3
                // copyInto is used on the same array here, and Kotlin's copyInto copies
                // overlapping ranges correctly.
                outBuffer.copyInto(outBuffer, 1, 0, end)
                response.etbPos = response.etbPos + 1
                outBuffer[0] = ACK
            }
            if (ACK != outBuffer[0]) { /* given that this is shid to host situation any answer different from ACK is an error */
                printLog("b[0]!=ACK: " + toHexStringWithComma(outBuffer) + " ")
                rc = -4
                break // exit of loop at OCM_LOOP
            }
            // The echoed command is expected at offset 2. A mismatch is accepted only for CONTINUE
            // when the notify marker is at offset 2.
            if (!isEquals(
                    cmdArray,
                    outBuffer,
                    2
                )
                && (cmdType != CommandType.CONTINUE || !isNotifyMsg(
                    outBuffer,
                    2
                ) )
            )
            {
                // If the notify marker is at offset 3, the loop only reads again and sends
                // nothing.
                if ((cmdType != CommandType.NO_STATE) && (isNotifyMsg(outBuffer, 3))) {
                    tx = false
                    continue
                }
                printLog(
                    "Unexpected format in answer: [" + toHexStringWithComma(
                        outBuffer
                    ) + "]"
                )
                rc = -8
                break
            }
            // The CRC covers the data from offset 2 up to etbPos. A frame without an ETB always
            // fails this check.
            if (isCrcOk(outBuffer, 2, response.etbPos)) {
                val retpos = 2 + 3
                val beginparpos = retpos + 3
                // The layout assumed here is: offsets 5 to 7 hold the return code, offsets 8 to 10
                // hold the parameter length, and the parameter data starts at offset 11.
                val returnValue = getThreePosInt(outBuffer, retpos)
                for (index in 0 until nOutput) {
                    val shareLibOutput = ByteArray(1024)
                    // beginparpos never changes, so every pass of this loop reads the parameter at
                    // offset 11.
                    val offSet = beginparpos + 3
                    if (offSet > response.etbPos) {
                        if (returnValue == 0 && !isOptionalParameter(cmdArray, opc)) {
                            printLog("faltam parametros de saída")
                            rc = -5
                            break@OCM_LOOP
                        }
                    } else {
                        // Example: length "004" gives paramEnd 15, so the data is in bytes 11 to
                        // 14 and ETB must be at index 15 or later.
                        val paramLen = getThreePosInt(outBuffer, beginparpos)
                        val paramEnd = beginparpos + paramLen + 3/* offest */
                        if (paramEnd > response.etbPos) {
                            printLog("mal formatada " + toHexStringWithComma(outBuffer))
                            rc = -6
                            break@OCM_LOOP
                        }
                        outBuffer.copyInto(shareLibOutput, 0, offSet, offSet + paramLen)
                        outputList.add(shareLibOutput)
                    }
                }
                // A reply carrying the notify marker reports PP_NOTIFY instead of its return code.
                if (isNotifyMsg(outBuffer, 2)) {
                    rc =
                        (PP_NOTIFY)
                } else rc = returnValue
                break
            } else {
                // A bad CRC is answered with NAK and the frame is sent again with tx forced true,
                // even for CONTINUE. The third failure gives -7.
                val nackArray = byteArrayOf(NAK)
                nWritten = io.send(nackArray, nackArray.size, 0 )
                    if (nWritten != 0) {
                        printLog("[mob] => [d200] : %s \\x15")
                        printLog("                 " + toHexStringWithComma(nackArray))
                    }
                    respCrcErrorCounter++
                    if (3 > respCrcErrorCounter) {
                        /* goto OCM_LOOP */
                        tx = true
                        continue
                    } else {
                        printLog("Errou 2x o CRC16: " + toHexStringWithComma(outBuffer))
                    }
                    rc = -7
                    break // exit of loop at OCM_LOOP
                }
            }
            var outputString = ""
            if (0 > nOutput || 1 < nOutput)
                printLog("need to add possibility to return more outputs")
            // Text is produced only when exactly one parameter was collected and nOutput is 1. The
            // 1024-byte buffer is zero-padded, so the until-00 conversion stops at the end of the
            // data.
            if (outputList.size == 1) {
                if (nOutput == 1) {
                    // TODO: add one more forloop here to iterate outputList
                    outputString = convertHexToString(
                        toHexStringUntil00(
                            outputList[0]
                        )
                    )
                } else {
                    printLog("outputList.size != nOutput")
                }
            }

            return ShareLibResponse(auxCmd, rc, outputString)
    }

    /**
     * Makes up to three attempts and stops at the first EOT. Otherwise it returns the last waitEot
     * result, which is -9 or PP_COMMERR.
     */
    fun sendCan(): Int {
        var rc = PP_INTERR
        printLog("<sendCan>")
        for (index in 1..3) {
            val array = byteArrayOf(CAN)
            val nWritten = io.send(array, array.size, 0)
            if (nWritten != 0) {
                printLog("  <sendCan => {" + toHexStringWithComma(array) + "}>")
            }
            rc = waitEot()
            if (rc == PP_OK) {
                printLog("  <sendCan rc == PP_OK>")
                break
            }
        }
        printLog("</sendCan rc=" + rc + ">")
        return rc
    }

    /**
     * Waits up to 2000 ms for EOT, one byte at a time. A negative read or a full buffer gives
     * PP_COMMERR, and a timeout gives -9.
     */
    private fun waitEot(): Int {
        var rc = PP_COMMERR
        val outBuffer = ByteArray(1024)
        var nRead = 0 // number of bytes read so far
        val timeToWait = 2000
        var nRec: Int
        val startTime = systemFuncs.systemTimeInMillis
        printLog("<waitEot>")
        while (nRead < outBuffer.size) {
            // check if we are out of reading time
            if (hasTimedOut(timeToWait, startTime)) {
                rc = -9
                break
            }
            nRec = io.rec(outBuffer, 1, nRead)
            // A read error ends the wait with PP_COMMERR.
            if (nRec < 0) break
            // The byte at nRead is checked before nRead advances, so an EOT is caught in the same
            // pass that receives it.
            if (outBuffer[nRead] == EOT) {
                printLog(
                    "  <waitEot outBuffer[nRead] == EOT {"
                            + toHexStringWithCommaUntil00(outBuffer) + "}>"
                )
                rc = PP_OK
                break
            }
            nRead += nRec
        }
        printLog("<waitEot rc=$rc")
        return rc
    }

    /**
     * The '*' test comes first, so a starred command is START even if it is not listed. The stc
     * entries are bare names.
     */
    private fun getState(command: String, stc: List<String>): CommandType  {
        if (command[0] == '*') return CommandType.START
        for (s in stc) {
            if (s == command) return CommandType.CONTINUE
        }
        return CommandType.NO_STATE
    }

    private fun isStartCmd(cmdType: CommandType): Boolean {
        if (cmdType == CommandType.START) return true
        return false
    }

    private fun isContinueCmd(cmdType: CommandType): Boolean {
        if (cmdType == CommandType.CONTINUE) return true
        return false
    }

    /**
     * Each option string is turned into bytes via a hex round trip and compared from offset 0 of
     * the command bytes.
     */
    @ExperimentalStdlibApi
    private fun isOptionalParameter(command: ByteArray, optsList: List<String>): Boolean {
        // TODO: lista de comando sem campos de saida.
        for (opt in optsList) {
            val hexArray = StringUtils.hexStringToByteArray(StringUtils.toHexString(opt)!!)
            if (isEquals(hexArray, command, 0)) return true
        }
        return false
    }

    /**
     * Reads three bytes as decimal digit characters, so "042" gives 42. Text that does not parse
     * is logged and yields 0.
     */
    private fun getThreePosInt(array: ByteArray, offSet: Int): Int {
        val arrayByte = ByteArray(3)
        array.copyInto(arrayByte, 0, offSet, offSet + 3)
        var rc = 0
        try {
            val s = convertHexToString(
                toHexString(
                    arrayByte
                )
            )
            rc = s.toInt()
        } catch (e: Exception) {
            printLog(e.toString());
        }
        return rc
    }

    /**
     * Compares three fixed bytes at the given offset.
     */
    private fun isNotifyMsg(array: ByteArray, offSet: Int): Boolean {
        val ntmByteArray = byteArrayOf(0x4E.toByte(), 0x54.toByte(), 0x4D.toByte())
        return isEquals(ntmByteArray, array, offSet)
    }

    /**
     * The two bytes after ETB are compared with the computed CRC, high byte first.
     */
    private fun isCrcOk(array: ByteArray, offSet: Int, etbPos: Int): Boolean {
        if (etbPos == -1) return false
        val check = crcHexa(array, offSet, etbPos)
        val b = array[etbPos + 1]
        return b == ((check and 0xFF00) shr 8).toByte()
                && array[etbPos + 2]== (check and 0xFF).toByte()
    }

    /**
     * The negative codes set in sendCommand mean: -3 for three NAKs, -4 for no ACK, -5 for missing
     * outputs, -6 for an overlong parameter, -7 for CRC retries used up, -8 for an unexpected
     * echo, -9 for a timeout, and -12 for a read error.
     */
    companion object {
        val BLUETOOTH_COMUNICATION_ERROR  = -2
        val PP_OK = 0
        val PP_COMMERR = 31
        val PP_INTERR = 40
        val PP_PROCESSING = 1
        val PP_NOTIFY = 2
        val ACK = 0x06.toByte()
        val NAK = 0x15.toByte()
        val SYN = 0x16.toByte()
        val ETB = 0x17.toByte()
        val CAN = 0x18.toByte()
        val EOT = 0x04.toByte()
    }
}
