/*
 * Holds a payment's amount and optional time; every field has a default.
 */
package com.example.pezekatrack.data.model

import com.google.firebase.Timestamp

data class Payment(
    val amount: Double = 0.0,
    val date: Timestamp? = null
)
