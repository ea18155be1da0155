/*
 * Builds the enquiries screen as a function over a LazyListScope. Each call appends, in order, a
 * summary, an optional late-documents banner, a search bar, an optional session filter, a status
 * filter, an empty placeholder and one card per filtered row. All lists and counts arrive already
 * computed, and this class only reads them. The MutableState holders are handed to the child
 * composables, which can change the filters and the query.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus

/** Screen body: header, summary, filters, and the filtered card list. */
internal class EnquiriesListContent(
    private val docsLate: Set<Long>,
    private val sessions: List<String>,
    private val filtered: List<EnquiryRow>,
    private val inSession: List<EnquiryRow>,
    private val inProgress: Int,
    private val enrolled: Int,
    private val navController: NavController,
    private val special: MutableState<String?>,
    private val status: MutableState<String?>,
    private val session: MutableState<String?>,
    private val query: MutableState<String>,
    private val dueCount: Int,
    private val counts: Map<String, Int>,
    private val notMigratedCount: Int,
    private val docsLateCount: Int,
    private val rows: State<List<EnquiryRow>>,
    private val today: String,
    private val isAdmin: Boolean,
    private val context: Context,
    private val viewModel: EnquiriesViewModel,
    private val userName: String,
) : (LazyListScope) -> Unit {

    /**
     * Items show in the order they are added to scope, so reordering these calls reorders the
     * screen.
     */
    override fun invoke(scope: LazyListScope) {
        scope.item { EnquiriesSummary(inSession, inProgress, enrolled, navController) }

        // Banner for enquiries with late documents, hidden while that filter is active.
        if (docsLate.isNotEmpty() && special.value != "docs") {
            scope.item { EnquiriesDocsBanner(special, status, session, docsLate) }
        }

        scope.item { EnquiriesSearchBar(query) }

        // Session scope — only worth a control when there is more than one.
        if (sessions.size > 1) {
            scope.item { EnquiriesSessionFilter(session, sessions) }
        }

        scope.item { EnquiriesStatusFilter(status, special, inSession, dueCount, counts, notMigratedCount, docsLateCount) }

        // When filtered is empty, the items call below adds nothing, so only the placeholder
        // shows. The placeholder gets the full rows state rather than the filtered list.
        if (filtered.isEmpty()) scope.item { EnquiriesEmpty(rows) }

        // Lazy list keys must be unique among items, and duplicates make Compose fail, so
        // enquiryKey must differ for every row.
        scope.items(filtered, key = { enquiryKey(it) }) { r ->
            val e = r.e
            // The due flag is worked out per row against the today string each time the card
            // composes.
            val due = isDue(today, e)
            // The card receives the status after EnquiryStatus.normalize, never the raw stored
            // value.
            val stage = EnquiryStatus.normalize(e.status)
            Card(
                modifier = Modifier.fillMaxWidth().clickable(onClick = enquiryCardClick(navController, e)),
            ) {
                EnquiryCardContent(e, r, isAdmin, stage, due, today, context, viewModel, userName)
            }
        }
    }
}
