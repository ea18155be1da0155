/*
 * What the signed-in user is allowed to do, handed down the composition: whether they are an
 * administrator, and the module keys their role has. The app's root provides both after sign-in;
 * screens read them to hide buttons, cards and routes the user may not use.
 */
package com.sollelor.juniorcollege.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import com.sollelor.juniorcollege.util.Modules

/** True when the signed-in user is an administrator. False until the root says otherwise. */
val LocalIsAdmin = compositionLocalOf { false }

/** The module keys the signed-in user's role has (see [Modules]). Empty until the root provides them. */
val LocalModules = compositionLocalOf<Set<String>> { emptySet() }

/** True when the user is an administrator or their role has at least one of the module [keys]. */
@Composable
@ReadOnlyComposable
fun canUse(vararg keys: String): Boolean =
    LocalIsAdmin.current || keys.any { it in LocalModules.current }

/** True when the user may open [route] (see [Modules.allowedRoute]). */
@Composable
@ReadOnlyComposable
fun canOpen(route: String): Boolean =
    Modules.allowedRoute(route, LocalIsAdmin.current, LocalModules.current)
