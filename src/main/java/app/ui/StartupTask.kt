/*
 * Runs one startup job as a suspend call, chosen by kind, and takes its inputs from the untyped
 * constructor arguments by casting. Kind 0 fetches by code through AuthRepository and returns the
 * value or null. Kind 1 drives the settings screen to click remoteSettings and then the modal.
 * Kinds 2 and 3 load guide data from XMLTV or JSON into PlaylistViewModel and return true or
 * false. Any other kind checks for an app update through ApkUpdater. Kind 1 and the update check
 * return Unit. A wrongly typed argument throws ClassCastException: kinds 2 and 3 catch it, but the
 * casts in kind 0, kind 1 and the update branch sit outside any try.
 */
package app.ui

import android.content.Context
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.data.GsonProvider
import app.parser.XmltvParser
import com.solvono.yourtv.data.EPG
import com.solvono.yourtv.MainActivity
import com.solvono.yourtv.R
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class StartupTask(
    private val kind: Int,
    private val firstArg: Any? = null,
    private val secondArg: Any? = null,
    private val thirdArg: Any? = null
) {
    suspend operator fun invoke(): Any? {
        when (kind) {
            0 -> {
                // secondArg becomes l and thirdArg becomes t, and fetchByCode receives them as l,
                // then t.
                val a = firstArg as Context
                val t = thirdArg as String
                val l = secondArg as String
                try {
                    val tr = AuthRepository.fetchByCode(a, l, t)
                    // A failure reported through tr and a thrown exception both end as null, so a
                    // caller cannot tell them apart.
                    return tr.getOrNull()
                } catch (e: Exception) {
                    return null
                }
            }
            1 -> {
            val c = secondArg as String
            val a = thirdArg as MainActivity
            val settingsFragment = a.settingFragment
            // Clicks remoteSettings only if that view exists and is enabled. Any exception here
            // shows the modal with c instead.
            delay(500)
            try {
                settingsFragment.view?.findViewById<View>(R.id.remoteSettings)
                    ?.takeIf { it.isEnabled }?.performClick()
                delay(1000)
            } catch (e: Exception) {
                a.showModal(c)
                return Unit
            }
            try {
                val modalFragment = a.supportFragmentManager.findFragmentByTag("ModalFragment")
                // If no visible fragment tagged "ModalFragment" exists after the wait, the modal
                // is shown with c and the task stops.
                if (modalFragment !is ModalFragment || !modalFragment.isVisible) {
                    a.showModal(c)
                    return Unit
                }
                val modal = modalFragment.view?.findViewById<View>(R.id.modal)
                // press the modal's button, then hide both fragments
                if (modal != null && modal.isEnabled) {
                    modal.performClick()
                    // The hide is committed only after the click. With a null or disabled modal
                    // view, both fragments stay as they are and the branch falls through to return
                    // Unit.
                    a.supportFragmentManager.beginTransaction().hide(a.infoFragment).hide(settingsFragment).commit()
                }
            } catch (e: Exception) {
                a.showModal(c)
                return Unit
            }
            }
            2 -> {
                return try {
                    // Parsing runs on the caller's dispatcher, and only load switches to Main. A
                    // parse failure, a load failure or a wrongly typed argument returns false
                    // instead of throwing.
                    val items = XmltvParser().parse(secondArg as InputStream)
                    withContext(Dispatchers.Main) {
                        (thirdArg as PlaylistViewModel).load(items)
                    }
                    true
                } catch (_: Exception) {
                    false
                }
            }
            3 -> {
                return try {
                    val json = secondArg as String
                    val gson = GsonProvider.gson
                    // GsonProvider.mapType lets Gson build a map from each key to a list of EPG
                    // entries. Malformed JSON throws, so the branch returns false.
                    val items: Map<String, List<EPG>> = gson.fromJson(json, GsonProvider.mapType)
                    withContext(Dispatchers.Main) {
                        (thirdArg as PlaylistViewModel).load(items)
                    }
                    true
                } catch (_: Exception) {
                    false
                }
            }
            else -> {
                val u = thirdArg as ApkUpdater
                val ctx = u.context
                // This dialog cannot be cancelled and stays up while the release is fetched.
                val dlg = AlertDialog.Builder(ctx)
                    .setMessage(ctx.getString(R.string.checking_version))
                    .setCancelable(false)
                    .create()
                try {
                    dlg.show()
                    // The width is a third of the screen; for example, 1920 px gives 640. If
                    // showing or styling throws, the dialog is dismissed and the fetch still goes
                    // ahead.
                    dlg.window?.attributes?.let { params ->
                        params.width = ctx.resources.displayMetrics.widthPixels / 3
                        params.gravity = android.view.Gravity.CENTER
                        dlg.window?.attributes = params
                        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
                    }
                } catch (e: Exception) {
                    dlg.dismiss()
                }
                try {
                    // The fetched release is stored on u. The progress dialog is dismissed before
                    // any result dialog opens.
                    u.release = u.fetchRelease()
                    val vCode = u.release?.versionCode
                    val vName = u.release?.versionName
                    dlg.dismiss()
                    if (vCode != null && vName != null) {
                        // The release counts as newer only when its code is strictly greater; for
                        // example, 105 against a current 104. An equal or lower code shows
                        // already_latest.
                        if (vCode > u.currentVersionCode) {
                            u.showDialog(
                                ctx.getString(R.string.latest_version, vName),
                                isCancelable = true,
                                action = ThunkAction(u, 2)
                            )
                        } else {
                            u.showDialog(
                                message = ctx.getString(R.string.already_latest),
                                isCancelable = false,
                                buttonLabel = ctx.getString(R.string.cancel),
                                action = SimpleAction(27)
                            )
                        }
                    } else {
                        // A missing versionCode or versionName is reported as invalid info, not as
                        // up to date.
                        u.showDialog(
                            message = u.context.getString(R.string.invalid_version_info),
                            isCancelable = false,
                            buttonLabel = ctx.getString(R.string.confirm),
                            action = SimpleAction(27)
                        )
                    }
                } catch (e: Exception) {
                    // Any failure while fetching or showing the result dismisses the progress
                    // dialog and reports version_fetch_failed.
                    dlg.dismiss()
                    u.showDialog(
                        message = u.context.getString(R.string.version_fetch_failed),
                        isCancelable = false,
                        buttonLabel = ctx.getString(R.string.confirm),
                        action = SimpleAction(27)
                    )
                }
            }
        }
        return Unit
    }
}
