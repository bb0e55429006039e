package app.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AppCompatActivity

/**
 * Whether this instance is in Picture-in-picture (PiP) mode.
 */
inline val Context.isInPictureInPictureMode: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && this is AppCompatActivity
            && this.isInPictureInPictureMode

/**
 * Whether this instance is in Picture-in-picture (PiP) mode.
 */
inline val Fragment.isInPictureInPictureMode: Boolean
    get() = this.requireContext().isInPictureInPictureMode

/**
 * Whether the device has a touchscreen and is not in TV UI mode.
 */
val Context.isTouchscreenPhone: Boolean
    get() {
        val pm = packageManager
        // The safe cast yields null instead of throwing, and a null manager means the device is
        // not treated as TV mode.
        val um = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTVUI = um != null
                && um.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        // A TV-mode device with a touchscreen still returns false, and so does a device without a
        // touchscreen.
        return pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) && !isTVUI
    }

/**
 * Whether the device has a touchscreen and is not in TV UI mode.
 */
val Fragment.isTouchscreenPhone: Boolean
    get() = this.requireContext().isTouchscreenPhone

object DeviceUtils {
    /** Whether the player fragment is shown and its player is playing. */
    @JvmStatic
    fun isPlayerActive(fragment: PlayerFragment): Boolean = fragment.isAdded && fragment.player.isPlaying
}
