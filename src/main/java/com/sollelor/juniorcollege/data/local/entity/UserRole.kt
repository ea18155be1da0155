/*
 * What a login may do in the app.
 */
package com.sollelor.juniorcollege.data.local.entity

/** Role of an app login; stored by name. ADMIN sees every screen and approves requests. */
enum class UserRole { ADMIN, STAFF }
