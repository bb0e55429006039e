package app.ui

import android.content.DialogInterface
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Positive button of the add-sources dialog: every non-blank line is a source URL, added one after
 * another (DownloadJob kind 1); then the switcher re-reads the sources. [kind] is kept from the
 * caller and not used.
 */
class ConfirmAddListener(private val kind: Int, private val input: EditText, private val fragment: MenuFragment) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val urls = input.text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            for (url in urls) {
                val ref = Ref.ObjectRef<String>().apply { element = url }
                DownloadJob(ref, url, fragment.viewModel, fragment).invoke(this)
            }
            withContext(Dispatchers.Main) { fragment.reloadSources() }
        }
    }
}
