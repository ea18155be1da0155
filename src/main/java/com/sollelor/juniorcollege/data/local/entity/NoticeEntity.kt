/*
 * One notice on the college notice board. Rows are soft-deleted.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A notice-board notice. */
@Entity(tableName = "notices", indices = [Index("noticeDate")])
data class NoticeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String = "",
    val body: String = "",
    /** yyyy-MM-dd. */
    val noticeDate: String = "",
    val postedBy: String = "",
    val isDeleted: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
)
