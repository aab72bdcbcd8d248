/*
 * Records one PinPad response with its command code, result code and output text, and prints them
 * as an indented block.
 */
package com.sylefen.sharedlib.model

/**
 * The model of PinPad's running response
 */
data class ShareLibResponse(val command: String, val resultCode: Int, val output: String) {

    /**
     * Uses the same layout as KNPinPadResult.toString, with an added quoted command line before
     * resultCode.
     */
    override fun toString(): String{
        return buildString {
            append("{\n ShareLibResponse : \n\t{\n")
            append("\t\tcommand : \"").append(command).append("\",\n")
            append("\t\tresultCode : ").append(resultCode).append(",\n")
            append("\t\toutput : \"").append(output).append("\" \n")
            append("\t}")
            append("\n}")
        }
    }

}
