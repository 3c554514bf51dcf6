/*
 * Records one deposit as an amount with an optional timestamp and status.
 */
package com.example.pezekatrack.data.model

import com.google.firebase.Timestamp

data class InvestmentDeposit(
    val depositId: String = "",
    val amount: Double = 0.0,
    val date: Timestamp? = null,
    val status: String = ""
)
