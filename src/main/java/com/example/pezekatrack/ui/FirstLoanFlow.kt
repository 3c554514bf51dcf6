/*
 * Turns each emitted loan list into its first loan, or null for an empty list, by wrapping the
 * downstream collector in FirstLoanFlowCollector.
 */
package com.example.pezekatrack.ui

import com.example.pezekatrack.data.model.Loan
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FirstLoanFlow (
    private val upstream: Flow<List<Loan>>
) : Flow<Loan?> {
    override suspend fun collect(collector: FlowCollector<Loan?>) {
        return upstream.collect(FirstLoanFlowCollector(collector))
    }
}
