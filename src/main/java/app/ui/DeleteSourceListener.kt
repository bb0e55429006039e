package app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import java.io.File

/**
 * Delete button of the delete-source dialog: removes the source shown on the switcher and its
 * cache file, then lets AppEventReceiver (type 0) drop it and load the source to use next.
 * [kind] is kept from the caller and not used.
 */
class DeleteSourceListener(private val fragment: MenuFragment, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val ctx = fragment.context ?: return
        val id = fragment.sources.keys.elementAtOrNull(fragment.sourceIndex) ?: return
        File(ctx.filesDir, "cache_$id").delete()
        val active = ctx.getSharedPreferences("SourceCache", Context.MODE_PRIVATE).getString("active_source", "") ?: ""
        val intent = Intent("com.sample.yourtv.TEST_CODE_EXPIRED")
            .putStringArrayListExtra("deleted_cache_files", arrayListOf(id))
            .putExtra("active_source", active)
        AppEventReceiver(fragment, 0).onReceive(ctx, intent)
    }
}
