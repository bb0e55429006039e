package app.account

import app.ui.AuthToken

/** The account in use; null while none is set. */
object ActiveAccount {
    @Volatile
    @JvmStatic
    var current: AuthToken? = null
}
