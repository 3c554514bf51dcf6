/*
 * Holds one customer record as read from or written to Firestore, with @DocumentId filling id from
 * the document's ID rather than from a stored field. Every property has a default, so Kotlin
 * generates the no-argument constructor that Firestore's object mapping needs.
 */
package com.example.pezekatrack.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId

/**
 * Missing optional fields come back as null, except loanLimit, which falls back to 0.0, and
 * kycStatus, which falls back to "not_submitted".
 */
data class Customer(
    @DocumentId
    val id: String = "",
    val name: String = "",
    val phone: String = "",
    val email: String? = null,
    val idNumber: String? = null,
    val idFrontUrl: String? = null,
    val idBackUrl: String? = null,
    val mpesaStatementUrl: String? = null,
    val accountNumber: String? = null,
    val referredBy: String? = null,
    val referralCode: String? = null,
    val registeredByStaffId: String? = null,
    val registeredByStaffName: String? = null,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null,
    val profilePictureUrl: String? = null,
    val loanLimit: Double = 0.0,
    val kycStatus: String? = "not_submitted",
    val kycSubmittedAt: Timestamp? = null
)
