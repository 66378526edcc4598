/*
 * Wraps a JSON element so that Gson writes it under the key "detail".
 */
package com.welroria.coachmeplus

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

class CmpNotificationResponse(appView: JsonElement) {
    @SerializedName("detail")
    private val detail: JsonElement = appView
}
