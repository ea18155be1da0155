/*
 * The report screens' common pieces: a sub-screen scaffold with a back arrow, and the sharing of a
 * report as a CSV file from the app's cache exports folder.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.FileNames
import java.io.File

/** A report sub screen: top bar titled [title] with the back arrow and [actions], then [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportScaffold(
    navController: NavController,
    title: String,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(title) }, navigationIcon = { BackNavIcon(navController) }, actions = actions, colors = sollelorTopBarColors())
        },
        content = content,
    )
}

/** Writes [csv] to the cache exports folder as [fileName] and opens the share sheet for it. */
fun shareCsv(context: Context, csv: String, fileName: String) {
    val file = File(File(context.cacheDir, "exports").apply { mkdirs() }, fileName)
    file.writeText(csv)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_STREAM, FileNames.uriFor(context, file))
        putExtra(Intent.EXTRA_SUBJECT, fileName)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, "Share CSV").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
