/*
 * Bundles a switch with its value getter, setter and optional listener.
 */
package app.ui

import androidx.appcompat.widget.SwitchCompat

data class SwitchConfig(val switchView: SwitchCompat?, val getValue: () -> Boolean, val setValue: (Boolean) -> Unit, val listener: ((Boolean) -> Unit)?)
