/*
 * Maps each loan list to whether it holds a paid loan, and each collect call collects the upstream
 * flow again.
 */
package com.example.pezekatrack.ui

import com.example.pezekatrack.data.model.Loan
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HasPaidLoanFlow (
    private val upstream: Flow<List<Loan>>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        return upstream.collect(HasPaidLoanFlowCollector(collector))
    }
}
