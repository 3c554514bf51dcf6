package com.example.pezekatrack.data.model

import com.google.firebase.firestore.DocumentId

data class FinanceEntry(
    @DocumentId
    val id: String = "",
    val type: String = "",
    val date: com.google.firebase.Timestamp? = null,
    val amount: Double = 0.0,
    val transactionFee: Double = 0.0,
    val description: String? = null,
    val loanId: String? = null,
    val recordedBy: String? = null,
    val staffId: String? = null,
    val expenseCategory: String? = null,
    val receiptCategory: String? = null,
    val payoutCategory: String? = null,
    val createdAt: com.google.firebase.Timestamp? = null,
    val updatedAt: com.google.firebase.Timestamp? = null
)
