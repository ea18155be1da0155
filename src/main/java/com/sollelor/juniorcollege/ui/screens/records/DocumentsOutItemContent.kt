/*
 * Draws one row of the documents-out list as a card. It takes the loan at the given index, looks
 * up its student by id, and works out the loan's state against today. Tapping the card hands the
 * loan to the editing state, and the card body gets the returning state.
 */
package com.sollelor.juniorcollege.ui.screens.records

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.util.DocumentsOut

/**
 * One loan row of the documents-out list: a card that opens the loan in the editor when tapped.
 */
internal class DocumentsOutItemContent(
    private val items: List<DocumentLoanEntity>,
    private val byId: Map<Long, StudentEntity>,
    private val today: String?,
    private val editing: MutableState<DocumentLoanEntity?>,
    private val context: Context,
    private val returning: MutableState<DocumentLoanEntity?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    /**
     * Runs once per visible index. The index must lie within items, and today must be non-null,
     * because it is asserted with !!.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val l = items[index]
        // The student is null when the loan's studentId is missing from byId; the card content
        // still receives that null.
        val s = byId[l.studentId]
        val st = DocumentsOut.state(l, today!!)
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(l) { editLoanClick(l, editing) }),
            content = loanCardContent(s, l, st, context, returning),
        )
    }
}
