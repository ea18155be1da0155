package com.sollelor.juniorcollege.ui.screens.reports

import kotlin.Pair

// Formats a (subject, value) pair as "subject value"
internal val subjectMarkLabel: (Pair<String, String>) -> CharSequence =
	{ (sub, v) ->
		"$sub $v"
	}
