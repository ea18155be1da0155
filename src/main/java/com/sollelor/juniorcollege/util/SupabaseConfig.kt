/*
 * Reports whether cloud sync is configured by checking that two fixed string literals are
 * non-blank.
 */
package com.sollelor.juniorcollege.util

object SupabaseConfig {
    /** Cloud features need both the project URL and the publishable key. */
    fun isConfigured(): Boolean {
        return "https://your-project.example".isNotBlank() && "YOUR_SUPABASE_PUBLISHABLE_KEY".isNotBlank()
    }
}
