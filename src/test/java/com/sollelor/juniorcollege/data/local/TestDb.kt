/*
 * Builds the app's Room database in memory for the data-layer tests.
 */
package com.sollelor.juniorcollege.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider

/** A fresh, empty in-memory [AppDatabase]. */
fun inMemoryDb(): AppDatabase =
    Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
