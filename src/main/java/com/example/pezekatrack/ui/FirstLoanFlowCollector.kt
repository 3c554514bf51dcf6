/*
 * Forwards the first element of each incoming loan list downstream, so an empty list sends null
 * rather than being skipped.
 */
package com.example.pezekatrack.ui

import com.example.pezekatrack.data.model.Loan
import kotlinx.coroutines.flow.FlowCollector

class FirstLoanFlowCollector (
    private val downstream: FlowCollector<Loan?>
) : FlowCollector<List<Loan>> {
    override suspend fun emit(value: List<Loan>) {
        return downstream.emit(value.firstOrNull())
    }
}
