/*
 * Predicate that is true only for students whose status is exactly EX_REGULAR.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus

internal val ExRegularFlag: (StudentEntity) -> Boolean = { it.status == StudentStatus.EX_REGULAR }
