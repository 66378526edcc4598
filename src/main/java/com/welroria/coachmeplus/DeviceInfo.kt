/*
 * Describes a device. With fewer arguments, the given model, or else Build.MODEL, fills both name
 * and model.
 */
package com.welroria.coachmeplus

import android.os.Build

data class DeviceInfo(val id: String?, val name: String?, val model: String?) {
    constructor(id: String?, model: String): this(id, model, model)
    constructor(id: String?): this(id, Build.MODEL)
}
