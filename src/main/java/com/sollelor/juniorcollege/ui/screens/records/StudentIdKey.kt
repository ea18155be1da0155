package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

// Keys list items by student id.
private val studentIdKey: (StudentEntity) -> Long = { it.id }
