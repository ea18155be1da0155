/*
 * Shared parts of the CSV imports: the per-row error and the summary each import returns, and the
 * reader that turns an uploaded file into rows of cells. The reader accepts what spreadsheets save
 * as "CSV": comma, semicolon or tab separated, with or without a byte-order mark, UTF-8 or UTF-16.
 */
package com.sollelor.juniorcollege.data.repository

import com.opencsv.CSVParserBuilder
import com.opencsv.CSVReaderBuilder
import java.io.InputStream
import java.io.StringReader
import java.nio.charset.Charset

/** A rejected row: its 1-based line in the file (the header is row 1) and why. */
data class CsvRowError(val row: Int, val message: String)

/** What an import did: data rows seen, rows saved, rows rejected and the reasons. */
data class CsvImportSummary(
    val total: Int,
    val imported: Int,
    val failed: Int,
    val errors: List<CsvRowError>,
)

/**
 * Every row of [input] as an array of cells, the header first; empty when the file is empty. The
 * separator is whichever of comma, semicolon and tab occurs most in the first line.
 */
fun readDelimitedRows(input: InputStream): List<Array<String>> {
    val bytes = input.readBytes()
    val text = decode(bytes)
    if (text.isBlank()) return emptyList()
    val firstLine = text.lineSequence().first()
    val separator = listOf(',', ';', '\t').maxBy { sep -> firstLine.count { it == sep } }
    val parser = CSVParserBuilder().withSeparator(separator).build()
    return CSVReaderBuilder(StringReader(text)).withCSVParser(parser).build().use { it.readAll() }
}

/** Same as [readDelimitedRows] (input). */
@JvmName("readDelimitedRowsFrom")
fun InputStream.readDelimitedRows(): List<Array<String>> = readDelimitedRows(this)

/** The file's text: UTF-16 when it starts with a UTF-16 mark, else UTF-8 without its mark. */
private fun decode(bytes: ByteArray): String {
    fun startsWith(vararg b: Int) = bytes.size >= b.size && b.indices.all { bytes[it] == b[it].toByte() }
    return when {
        startsWith(0xFF, 0xFE) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
        startsWith(0xFE, 0xFF) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
        startsWith(0xEF, 0xBB, 0xBF) -> String(bytes, 3, bytes.size - 3, Charset.forName("UTF-8"))
        else -> String(bytes, Charsets.UTF_8)
    }
}
