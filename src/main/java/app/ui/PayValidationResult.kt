/*
 * Groups two validation flags with the set of authorized indices.
 */
package app.ui

data class PayValidationResult(
    val serverTimeValid: Boolean,
    val isTodayFirstUse: Boolean,
    val authorizedIndices: Set<Int>
)
