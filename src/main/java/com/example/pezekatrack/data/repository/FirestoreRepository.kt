package com.example.pezekatrack.data.repository

import com.example.pezekatrack.data.model.Loan
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Loan writes. Each call waits for its write, so a failure reaches the caller's catch.
 */
class FirestoreRepository(private val db: FirebaseFirestore) {

    // A new document of "loans", the collection MainViewModel.getMyLoansRealtime listens to.
    suspend fun addLoan(loan: Loan) {
        // document() picks a fresh random id, so every call adds another loan, even for equal
        // data.
        db.collection("loans").document().set(loan).await()
    }

    // Fails when loans/{loanId} does not exist.
    suspend fun updateLoan(loanId: String, updates: Map<String, Any>) {
        // Only the keys in updates change; every other field of the loan keeps its value.
        db.collection("loans").document(loanId).update(updates).await()
    }
}
