/*
 * How the board results' class dropdown reads a class: its name as the label and its id.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import com.sollelor.juniorcollege.data.local.entity.ClassEntity

/** A class's name in the class dropdown. */
internal val ClassDropdownLabel: (Any?) -> String = { (it as? ClassEntity)?.name.orEmpty() }

/** A class's id in the class dropdown (-1 for anything that is not a class). */
internal val ClassDropdownId: (Any?) -> Long = { (it as? ClassEntity)?.id ?: -1L }
