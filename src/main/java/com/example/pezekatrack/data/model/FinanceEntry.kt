/*
 * Maps one Firestore finance entry, with id supplied by @DocumentId from the document's ID and
 * every field defaulted so the mapper can build it with no arguments.
 */
package com.example.pezekatrack.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

/**
 * Nothing here ties type to a category field; all three categories are separate nullable strings,
 * and amount and transactionFee default to 0.0.
 */
data class FinanceEntry(
    @DocumentId
    val id: String = "",
    val type: String = "",
    val date: Timestamp? = null,
    val amount: Double = 0.0,
    val transactionFee: Double = 0.0,
    val description: String? = null,
    val loanId: String? = null,
    val recordedBy: String? = null,
    val staffId: String? = null,
    val expenseCategory: String? = null,
    val receiptCategory: String? = null,
    val payoutCategory: String? = null,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
