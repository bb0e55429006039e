package app.ui

/** Licence state of this device. validatePremium branches on the ordinal, so the order is fixed. */
enum class AuthStatus { VALID, EXPIRED, NOT_REGISTERED, NETWORK_ERROR }
