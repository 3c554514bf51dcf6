/*
 * Emits true when any loan's status equals exactly "paid", so the match is case-sensitive and an
 * empty list gives false.
 */
package com.example.pezekatrack.ui

import com.example.pezekatrack.data.model.Loan
import kotlinx.coroutines.flow.FlowCollector

class HasPaidLoanFlowCollector (
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<List<Loan>> {
    override suspend fun emit(value: List<Loan>) {
        return downstream.emit(value.any { it.status == "paid" })
    }
}
