/*
 * Holds the immutable result code and output text of a ShareLibCore command and prints them as an
 * indented, multi-line block.
 */
package com.sylefen.sharedlib.model

/**
 * Storing for final result of a command
 */
data class KNPinPadResult(val resultCode: Int, val output: String) {

    /**
     * The printed header reads ShareLibResponse, the same as ShareLibResponse.toString.
     */
    override fun toString(): String{
        return buildString {
            append("{\n ShareLibResponse : \n\t{\n")
            append("\t\tresultCode : ").append(resultCode).append(",\n")
            append("\t\toutput : \"").append(output).append("\" \n")
            append("\t}")
            append("\n}")
        }
    }
}
