package app.ui

/** The pay-info server's answer for this device, as RegistrationChecker reads it. */
data class AuthCheckResult(
    val status: AuthStatus,
    val expireDate: String? = null,
    val androidId: String? = null,
    val reply: String? = null,
    val lastUseDate: String? = null,
    val firstUseEnabled: Boolean = false,
)
