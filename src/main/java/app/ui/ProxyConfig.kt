package app.ui

/** An authenticated SOCKS proxy for the GitHub calls. */
data class ProxyConfig(val host: String, val port: Int, val user: String = "", val password: String = "")
