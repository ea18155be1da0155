/*
 * One student achievement (a prize, a rank, a selection), keyed by a uid made at creation.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/** An achievement of one student. */
@Entity(tableName = "achievements", indices = [Index("studentId")])
data class AchievementEntity(
    @PrimaryKey val uid: String = UUID.randomUUID().toString(),
    val studentId: Long,
    /** Date of the achievement, yyyy-MM-dd. */
    val date: String = "",
    val title: String = "",
    /** e.g. Sports, Academics, Cultural. */
    val category: String = "",
    /** e.g. College, District, State, National. */
    val level: String = "",
    /** Place or rank won, free text. */
    val position: String = "",
    val notes: String = "",
    /** Name of the user who saved it last. */
    val createdBy: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    val remoteId: String? = null,
)
