/*
 * Adapts a per-loan content-type function to the index-based form by passing `items[index]` to it.
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity

/** LazyList content type for the item at an index. */
class DocumentsOutItemContentTypeLambda(
    private val contentType: (DocumentLoanEntity) -> Any?,
    private val items: List<DocumentLoanEntity>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
