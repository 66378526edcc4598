/*
 * Lists installation server paths; uri appends a path to an installation's base URI to form an
 * endpoint.
 */
package com.welroria.coachmeplus

import android.net.Uri

enum class InstallationRouter(val path: String) {

    OAuth2Authorize("oauth2/v1/authorize"),
    OAuth2Token("oauth2/v1/access_token"),
    StartWebSession("oauth2/v1/web_session");

    fun uri(installation: Installation): Uri = Uri.withAppendedPath(installation.baseUri, this.path)

}
