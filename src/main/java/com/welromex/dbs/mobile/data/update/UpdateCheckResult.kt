/*
 * Models the four outcomes of an update check; optional and mandatory outcomes carry the release
 * found.
 */
package com.welromex.dbs.mobile.data.update

sealed class UpdateCheckResult {
    data object NoUpdate : UpdateCheckResult()
    data class Optional(val release: UpdateRelease) : UpdateCheckResult()
    data class Mandatory(val release: UpdateRelease) : UpdateCheckResult()
    data object CheckFailed : UpdateCheckResult()
}
