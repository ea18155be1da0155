/*
 * Test support for exported files. androidx FileProvider caches its path roots in a static map by
 * authority; Robolectric gives every test a new cache folder while classes (and so that map) live
 * on, so the map is cleared before each test that exports.
 */
package com.sollelor.juniorcollege.util

/** Forgets the FileProvider roots cached by an earlier test. */
fun clearFileProviderRoots() {
    val f = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
    f.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    synchronized(f.get(null)) { (f.get(null) as java.util.HashMap<String, Any>).clear() }
}
