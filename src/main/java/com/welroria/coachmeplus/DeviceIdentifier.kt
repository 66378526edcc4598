/*
 * Holds a device identifier, which may be null.
 */
package com.welroria.coachmeplus

data class DeviceIdentifier(val id: String?)
