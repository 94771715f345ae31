package com.welromex.dbs.mobile.data.update

/**
 * Outcome of handing a downloaded package to the system installer. NeedsPermission means the
 * "install unknown apps" settings screen was opened instead, and the install must be asked again.
 */
enum class InstallPromptResult {
    Launched,
    NeedsPermission,
}
