/*
 * Drives one session through ShareLibCore against PinPadStandIn and prints each result: open,
 * getInfo, display of the first argument, start of PIN entry, getPIN repeated until its code is no
 * longer PP_PROCESSING, card removal, then close.
 */
package com.sylefen.sharedlib.example

import com.sylefen.sharedlib.Comm
import com.sylefen.sharedlib.ShareLibCore
import com.sylefen.sharedlib.model.KNPinPadResult
import com.sylefen.sharedlib.stubs.PinPadStandIn

/** Does the caller's part against the PIN pad stand-in and prints the result of each call. */
@OptIn(ExperimentalStdlibApi::class)
fun main(args: Array<String>) {
    val clock = object : Comm.SystemFuncs {
        override val systemTimeInMillis get() = System.currentTimeMillis()
    }
    val log = object : Comm.Log {
        override fun log(log: String) = println(log)
    }
    val core = ShareLibCore(Comm(PinPadStandIn(), clock, log))
    println("open: " + core.open())
    println("getInfo: " + core.getInfo("00"))
    println("display: " + core.display(args.firstOrNull().orEmpty()))
    println("startGetPIN: " + core.startGetPIN("0412"))
    var pin: KNPinPadResult
    do {
        pin = core.getPIN()
    } while (pin.resultCode == Comm.PP_PROCESSING)
    println("getPIN: $pin")
    println("removeCardCallStartFirst: " + core.removeCardCallStartFirst("REMOVE CARD"))
    println("close: " + core.close("IDLE"))
}
