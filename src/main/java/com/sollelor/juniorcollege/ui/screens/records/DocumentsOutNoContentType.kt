/*
 * Content-type function that returns null for any item.
 */
package com.sollelor.juniorcollege.ui.screens.records

/** Default LazyList content type: null for every item. */
object DocumentsOutNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
