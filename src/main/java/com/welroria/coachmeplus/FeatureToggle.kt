/*
 * Holds one feature flag whose enabled state may be null.
 */
package com.welroria.coachmeplus

data class FeatureToggle(val enabled: Boolean?)
