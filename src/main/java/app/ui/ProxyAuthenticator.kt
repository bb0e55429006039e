package app.ui

import java.net.Authenticator
import java.net.PasswordAuthentication

/** Answers the SOCKS proxy's password request. Set process-wide; callers clear it after use. */
class ProxyAuthenticator(private val proxy: ProxyConfig) : Authenticator() {
    override fun getPasswordAuthentication(): PasswordAuthentication =
        PasswordAuthentication(proxy.user, proxy.password.toCharArray())
}
