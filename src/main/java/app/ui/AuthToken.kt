package app.ui

/** The user's account on the maker's worker/R2 service: its key and the service's base URL. */
data class AuthToken(
    val remoteKey: String,
    val baseUrl: String = AppSettings.serverUrlOr(AuthRepository.PLAYLIST_API),
)
