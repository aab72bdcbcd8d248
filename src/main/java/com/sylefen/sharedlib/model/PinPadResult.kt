package com.sylefen.sharedlib.model

/**
 * Mutable result of a PinPad command
 */
class PinPadResult(var resultCode: Int, var output: String)
