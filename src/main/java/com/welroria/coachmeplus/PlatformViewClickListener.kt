/*
 * Click handler that logs the attempt and asks PlatformViewActivity to retry loading the platform.
 */
package com.welroria.coachmeplus

import android.view.View

internal class PlatformViewClickListener(private val activity: PlatformViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        PlatformViewActivity.logger.info("Trying to Load Platform")
        activity.tryAndLoadPlatform()
    }
}
