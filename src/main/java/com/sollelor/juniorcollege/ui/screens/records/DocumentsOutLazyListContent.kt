/*
 * Fills a lazy column with three parts in order: a header item, then one keyed card per loan in
 * shown, then a footer item. The header gets the shown and out lists, the overdue count and the
 * shared toggle, query, adding and loans states. Each card gets the student map, today, and the
 * editing and returning states through DocumentsOutItemContent.
 */
package com.sollelor.juniorcollege.ui.screens.records

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity

/**
 * Content of the documents-out list: a header, one card per shown loan, and a footer.
 */
internal class DocumentsOutLazyListContent(
    private val shown: List<DocumentLoanEntity>,
    private val out: List<DocumentLoanEntity>,
    private val overdue: Int,
    private val showDelegate: MutableState<String>,
    private val queryDelegate: MutableState<String>,
    private val addingDelegate: MutableState<Boolean>,
    private val loansDelegate: State<List<DocumentLoanEntity>>,
    private val byId: Map<Long, StudentEntity>,
    private val today: String?,
    private val editingDelegate: MutableState<DocumentLoanEntity?>,
    private val context: Context,
    private val returningDelegate: MutableState<DocumentLoanEntity?>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // The header gets both shown and out, so it can relate what is visible to everything that
        // is out.
        lazyColumn.item { documentsOutHeader(shown, out, overdue, showDelegate, queryDelegate, addingDelegate, loansDelegate) }
        // Keys come from documentsOutKey of each shown loan, so rows keep their identity when the
        // list is reordered or filtered. A null contentType puts every card in one reuse group.
        lazyColumn.items(count = shown.size, key = { documentsOutKey(shown[it]) }, contentType = { null }, itemContent = DocumentsOutItemContent(shown, byId, today, editingDelegate, context, returningDelegate))
        // Added last, so this item always follows the final card.
        lazyColumn.item { documentsOutFooter() }
    }
}
