package app.ui

/** An authenticated SOCKS proxy for the GitHub calls. */
data class AccountInfo(val host: String, val port: Int, val user: String = "", val password: String = "")
