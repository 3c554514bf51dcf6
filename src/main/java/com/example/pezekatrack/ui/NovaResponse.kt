/*
 * Holds one response record: a message, an action name, an amount, loan details and a confirmation
 * flag.
 */
package com.example.pezekatrack.ui

/**
 * Every field has a default, so any subset may be given, leaving action "NONE" and
 * paymentFrequency "monthly".
 */
data class NovaResponse(
    val message: String = "",
    val action: String = "NONE",
    val amount: Double = 0.0,
    val loanType: String = "",
    val purpose: String = "",
    val instalments: Int = 0,
    val paymentFrequency: String = "monthly",
    val needsConfirmation: Boolean = false
)
