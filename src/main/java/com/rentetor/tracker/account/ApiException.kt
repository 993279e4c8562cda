/*
 * Exception carrying a numeric status and an optional list of suggestion strings.
 */
package com.rentetor.tracker.account

class ApiException(val status: Int, message: String,
                   val suggestions: List<String> = emptyList()) : Exception(message)
