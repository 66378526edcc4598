/*
 * Holds an installation code and URL, either of which may be null.
 */
package com.welroria.coachmeplus

data class InstallationResponse(
    val code: String?,
    val url: String?
)
