/*
 * A short on-screen message for the office screens.
 */
package com.sollelor.juniorcollege.ui.screens.office

import android.content.Context
import android.widget.Toast

/** Shows [msg] briefly. */
fun toast(context: Context, msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
