/*
 * Maps each customer value to whether both ID images are set, handing the check to
 * IdDocumentsUploadedFlowCollector on collect.
 */
package com.example.pezekatrack.ui

import com.example.pezekatrack.data.model.Customer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IdDocumentsUploadedFlow (
    private val upstream: Flow<Customer?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        return upstream.collect(IdDocumentsUploadedFlowCollector(collector))
    }
}
