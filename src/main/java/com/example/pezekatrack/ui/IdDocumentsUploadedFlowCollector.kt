/*
 * Emits true only when a customer is present and both idFrontUrl and idBackUrl are non-null, so a
 * null customer gives false.
 */
package com.example.pezekatrack.ui

import com.example.pezekatrack.data.model.Customer
import kotlinx.coroutines.flow.FlowCollector

class IdDocumentsUploadedFlowCollector (
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Customer?> {
    override suspend fun emit(customer: Customer?) {
        return downstream.emit(customer?.idFrontUrl != null && customer?.idBackUrl != null)
    }
}
