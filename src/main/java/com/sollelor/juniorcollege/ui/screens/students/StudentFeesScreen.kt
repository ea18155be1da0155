/*
 * One student's fees, a sub screen (route student_fees/{studentId}): the course fee and other dues
 * (editable), what is paid and what is left, the payments with a receipt (a PDF shared through the
 * share sheet) and a delete for each, and a form for a new payment (bill number, date, amount,
 * note). A repeated bill number is refused with the repository's reason.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.FeePaymentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors
import com.sollelor.juniorcollege.util.ContactActions
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.PdfExporter

/** The fees of [studentId]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentFeesScreen(navController: NavController, studentId: Long) {
    // The Activity context is kept, not only the application, because the receipt share below is
    // started from it.
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // The factory runs only when no view model exists yet for this back stack entry. studentId is
    // fixed at that point.
    val vm: StudentFeesViewModel = viewModel(factory = viewModelFactory {
        initializer { StudentFeesViewModel(app.studentRepository, app.feeRepository, app.masterRepository, studentId) }
    })
    val student by vm.student.collectAsState()
    val ui by vm.ui.collectAsState()
    val payments by vm.payments.collectAsState()
    val college by vm.college.collectAsState()
    val className by vm.className.collectAsState()
    // paymentError is set by the view model, for example when the repository refuses a repeated
    // bill number. clearPaymentError resets it.
    val paymentError by vm.paymentError.collectAsState()

    // Amounts are held as text so the user can type partial input such as "12." before it is
    // parsed.
    var total by remember { mutableStateOf("") }
    var dues by remember { mutableStateOf("") }
    // The fee fields start from the saved fee once it has been read.
    LaunchedEffect(ui.totalFee, ui.dues) {
        // This runs each time the saved fee changes, including right after Save fee, and replaces
        // any unsaved typing. For example, a saved 15000.0 shows as "15000".
        total = money(ui.totalFee)
        dues = money(ui.dues)
    }
    var billNo by remember { mutableStateOf("") }
    // The payment date starts as today and, since the field cannot be cleared, stays set.
    var date by remember { mutableStateOf(ContactActions.todayIso()) }
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var formError by remember { mutableStateOf<String?>(null) }
    // A non-null payment here opens the delete confirmation below. Setting it back to null closes
    // it.
    var deleting by remember { mutableStateOf<FeePaymentEntity?>(null) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Fees · ${student?.studentName.orEmpty()}") },
            navigationIcon = {
                IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            },
            colors = sollelorTopBarColors(),
        )
    }) { p ->
        Column(
            Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SectionCard("Fee") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    NumberField("Course fee", total, Modifier.weight(1f)) { total = it }
                    NumberField("Other dues", dues, Modifier.weight(1f)) { dues = it }
                }
                // Blank or unparseable text is saved as 0. For example, course fee "abc" with dues
                // "500" saves 0.0 and 500.0.
                OutlinedButton(onClick = {
                    vm.saveFee(total.toDoubleOrNull() ?: 0.0, dues.toDoubleOrNull() ?: 0.0)
                }) { Text("Save fee") }
                Text("Paid: ₹${money(ui.paidTotal)}")
                // Red marks any positive balance. Zero, or a negative balance from overpaying,
                // uses the primary colour.
                Text(
                    "Balance: ₹${money(ui.balance)}",
                    fontWeight = FontWeight.Bold,
                    color = if (ui.balance > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
            SectionCard("New payment") {
                OutlinedTextField(billNo, { billNo = it }, label = { Text("Bill no") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                DateField("Date paid", date, { date = it }, Modifier.fillMaxWidth(), clearable = false)
                NumberField("Amount", amount, Modifier.fillMaxWidth()) { amount = it }
                OutlinedTextField(note, { note = it }, label = { Text("Note (cash, UPI…)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                (formError ?: paymentError)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The repository's previous message is cleared first, so only this attempt's
                // errors show. A form error takes precedence over a repository message in the line
                // above.
                Button(onClick = {
                    vm.clearPaymentError()
                    val a = amount.toDoubleOrNull()
                    formError = when {
                        // The checks run in order and the first failure wins. For example, bill
                        // "B12" with amount "0" gives "Enter the amount paid", and so do a
                        // negative amount or unparseable text.
                        billNo.isBlank() -> "Enter the bill number"
                        a == null || a <= 0 -> "Enter the amount paid"
                        date.isBlank() -> "Pick the date paid"
                        else -> null
                    }
                    if (formError == null && a != null) {
                        // The fields are cleared as soon as the payment is sent, without waiting
                        // for the repository. If it then refuses the bill number, its reason
                        // appears but the entry has to be typed again.
                        vm.addPayment(billNo.trim(), date, a, note.trim())
                        billNo = ""; amount = ""; note = ""
                    }
                }) { Text("Add payment") }
            }
            Text("Payments", style = MaterialTheme.typography.titleMedium)
            // This lists the payments in the order the view model supplies them. In a scrolling
            // Column every card is composed at once.
            if (payments.isEmpty()) EmptyState("No payments yet")
            payments.forEach { pay ->
                SectionCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Bill ${pay.billNo}  •  ₹${money(pay.amount)}", fontWeight = FontWeight.SemiBold)
                            // The note is appended only when it has text. For example, "12/03/2024
                            // •  UPI".
                            Text(FlexibleDate.toDisplay(pay.paidDate) + if (pay.note.isNotBlank()) "  •  ${pay.note}" else "",
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // No receipt is made until the student has loaded. The PDF is named from
                        // the admission and bill numbers, for example Receipt_A101_B12.
                        IconButton(onClick = {
                            student?.let { s ->
                                PdfExporter.exportAndShare(context, "Receipt_${s.admissionNo}_${pay.billNo}",
                                    receiptText(college, s, className, pay, ui))
                            }
                        }) { Icon(Icons.Filled.Receipt, "Receipt ${pay.billNo}") }
                        IconButton(onClick = { deleting = pay }) {
                            Icon(Icons.Outlined.Delete, "Delete ${pay.billNo}", tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }
    // The dialog sits outside the Scaffold and draws over the screen. Dismissing, cancelling and
    // deleting all reset deleting, which closes it.
    deleting?.let { pay ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Delete payment?") },
            text = { Text("Bill ${pay.billNo} of ₹${money(pay.amount)} will be removed.") },
            confirmButton = { TextButton(onClick = { vm.deletePayment(pay.id); deleting = null }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
        )
    }
}

/** An amount as written on the screen: whole rupees without decimals. */
private fun money(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else "%.2f".format(v)

/** The text of the receipt for [pay]: college, student, class, payment and the balance left. */
internal fun receiptText(college: Pair<String, String>, s: StudentEntity, className: String, pay: FeePaymentEntity, ui: FeesUiState): String =
    buildString {
        // The college pair is printed as the first two lines of the receipt, first then second.
        appendLine(college.first)
        appendLine(college.second)
        appendLine("FEE RECEIPT")
        appendLine("Bill no: ${pay.billNo}        Date: ${FlexibleDate.toDisplay(pay.paidDate)}")
        appendLine("Student: ${s.studentName}   Adm no: ${s.admissionNo}   Roll: ${s.rollNo}")
        appendLine("Class: $className")
        appendLine("Amount received: Rs ${money(pay.amount)}" + if (pay.note.isNotBlank()) " (${pay.note})" else "")
        // Total fee is the course fee plus other dues, while balance is taken from the state
        // rather than recomputed here. For example, 15000 + 500 prints as "Rs 15500", and a
        // balance of 250.5 prints as "Rs 250.50".
        appendLine("Total fee: Rs ${money(ui.totalFee + ui.dues)}   Paid to date: Rs ${money(ui.paidTotal)}   Balance: Rs ${money(ui.balance)}")
    }

/** A text field for an amount (number keyboard). */
@Composable
private fun NumberField(label: String, value: String, modifier: Modifier, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = modifier,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
}
