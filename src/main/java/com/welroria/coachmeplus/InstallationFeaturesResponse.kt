/*
 * Response body for the mobile features request; the notifications toggle may be absent.
 */
package com.welroria.coachmeplus

data class InstallationFeaturesResponse(
    val notifications: FeatureToggle?
)
