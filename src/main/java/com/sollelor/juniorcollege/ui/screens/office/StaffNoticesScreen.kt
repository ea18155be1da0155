package com.sollelor.juniorcollege.ui.screens.office

import android.content.Context
import com.sollelor.juniorcollege.data.local.entity.CollegeDetailsEntity
import com.sollelor.juniorcollege.data.local.entity.StaffNoticeEntity
import com.sollelor.juniorcollege.util.DocPdf

// ===== Staff notices =====
internal fun staffNoticeUri(context: Context, c: CollegeDetailsEntity?, n: StaffNoticeEntity, letterPad: Boolean) =
    DocPdf.staffNotice(
        context,
        DocPdf.StaffNoticePrint(
            c?.name?.takeIf { it.isNotBlank() } ?: "SAMPLE JUNIOR COLLEGE",
            c?.address.orEmpty().ifBlank { "Sample Town, Sample State" },
            c?.phone ?: "", c?.email ?: "",
            n.refNo, n.date, n.audience, n.subject, n.body, n.signerName, n.signerTitle,
        ),
        letterPad
    )
