package com.sollelor.juniorcollege.ui.screens.office

import android.content.Context
import com.sollelor.juniorcollege.data.local.entity.CollegeDetailsEntity
import com.sollelor.juniorcollege.util.DocPdf

/** Merit certificates as a PDF, headed with the college's name and address or the defaults. */
internal fun meritCertificatesUri(
  context: Context,
  college: CollegeDetailsEntity?,
  certs: List<DocPdf.MeritCert>,
) = DocPdf.meritCertificates(
  context,
  college?.name ?: "EXAMPLE ACADEMY",
  college?.address ?: "Sampletown, Example State",
  certs,
)
