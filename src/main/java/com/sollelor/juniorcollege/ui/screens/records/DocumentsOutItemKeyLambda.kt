/*
 * Adapts a per-loan key function to the index-based form by looking up `items[index]`.
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity

/**
 * LazyList key for the item at an index.
 */
class DocumentsOutItemKeyLambda(
    private val key: (DocumentLoanEntity) -> Any,
    private val items: List<DocumentLoanEntity>,
) : Function1<Int, Any> {
    /**
     * The index must be within `items`, or `get` throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
