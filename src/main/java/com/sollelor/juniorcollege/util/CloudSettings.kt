/*
 * The one place where the addresses of the outside services are read: the cloud database's URL and
 * key, and the update manifest's URL. Each is a JVM system property that, when set, wins over the
 * built-in default, so tests and runs on this machine can point the app at a local server.
 */
package com.sollelor.juniorcollege.util

object CloudSettings {
    /** System property naming the cloud project URL (default in [SupabaseConfig.url]). */
    const val CLOUD_URL = "sollelor.cloud.url"

    /** System property naming the cloud publishable key (default in [SupabaseConfig.key]). */
    const val CLOUD_KEY = "sollelor.cloud.key"

    /** System property naming the update manifest URL (default in [UpdateChecker.META_URL]). */
    const val UPDATE_META_URL = "sollelor.update.meta_url"

    /** The value of setting [name]: its system property when set, otherwise [default]. */
    fun get(name: String, default: String): String = System.getProperty(name) ?: default
}
