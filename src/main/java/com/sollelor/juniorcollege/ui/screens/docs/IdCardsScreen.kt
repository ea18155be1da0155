/*
 * Student ID cards, a sub screen (route id_cards): pick a class and, if wanted, one stream, then
 * Generate; IdCardViewModel writes one card per active student of that class into a PDF and opens
 * the share sheet, and its message is shown here.
 */
package com.sollelor.juniorcollege.ui.screens.docs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.ExposedDropdown
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors

/** ID cards of a class. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdCardsScreen(navController: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    val vm: IdCardViewModel = viewModel(factory = viewModelFactory {
        initializer { IdCardViewModel(app.studentRepository, app.masterRepository) }
    })
    val classes by vm.classes.collectAsState()
    val streams by vm.streams.collectAsState()
    val classId by vm.classId.collectAsState()
    val streamId by vm.streamId.collectAsState()
    val busy by vm.busy.collectAsState()
    val message by vm.message.collectAsState()
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("ID cards") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            },
            colors = sollelorTopBarColors(),
        )
    }) { p ->
        Column(Modifier.padding(p).fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ExposedDropdown("Class", classes.map { it.id to it.name }, classId, { vm.classId.value = it }, Modifier.fillMaxWidth())
            ExposedDropdown("Stream", streams.map { it.id to it.name }, streamId, { vm.streamId.value = it },
                Modifier.fillMaxWidth(), nullLabel = "All streams", nullItem = -1L)
            Button(onClick = { vm.clearMessage(); vm.generate(context) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text("Generate ID cards")
            }
            if (busy) CircularProgressIndicator()
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
    }
}
