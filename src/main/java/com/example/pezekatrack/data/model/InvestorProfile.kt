/*
 * Describes one investor: contact details, investment type, totals, balance, rate, status,
 * embedded deposit and withdrawal lists, and optional creation and update times.
 */
package com.example.pezekatrack.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

/**
 * Firestore fills id from the document's ID on read, separately from uid.
 */
data class InvestorProfile(
    @DocumentId val id: String = "",
    val uid: String = "",
    val name: String = "",
    val email: String = "",
    val phone: String = "",
    val investmentType: String = "",
    val totalInvestment: Double = 0.0,
    val totalWithdrawn: Double = 0.0,
    val currentBalance: Double = 0.0,
    val interestRate: Double = 0.0,
    val status: String = "",
    val deposits: List<InvestmentDeposit> = emptyList(),
    val withdrawals: List<InvestmentWithdrawal> = emptyList(),
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
