/*
 * Holds the cloud project URL and publishable key (settings read through CloudSettings, with the
 * built-in values as defaults) and reports whether cloud sync is configured.
 */
package com.sollelor.juniorcollege.util

object SupabaseConfig {
    /** The cloud project's base URL. */
    val url: String get() = CloudSettings.get(CloudSettings.CLOUD_URL, "https://your-project.example")

    /** The publishable key sent with every cloud request. */
    val key: String get() = CloudSettings.get(CloudSettings.CLOUD_KEY, "YOUR_SUPABASE_PUBLISHABLE_KEY")

    /** Cloud features need both the project URL and the publishable key. */
    fun isConfigured(): Boolean {
        return url.isNotBlank() && key.isNotBlank()
    }
}
