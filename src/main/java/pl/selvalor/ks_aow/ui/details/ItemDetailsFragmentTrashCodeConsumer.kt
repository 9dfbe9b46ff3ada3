/*
 * Rx consumer of a text stream. The trimmed text is passed to updateCode, then on the main thread
 * the trash quantity field is cleared and focused for the next entry.
 */
package pl.selvalor.ks_aow.ui.details

import android.widget.EditText
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.functions.Consumer
import pl.selvalor.ks_aow.R

class ItemDetailsFragmentTrashCodeConsumer(
    private val fragment: ItemDetailsFragment
): Consumer<CharSequence> {

    override fun accept(
        charSequence: CharSequence
    ) {
        val code = charSequence.toString().trim()
        fragment.updateCode(code)
        // The view changes go through the main executor so that they run on the UI thread
        // whichever thread accept is called on.
        ContextCompat.getMainExecutor(fragment.context!!)
                .execute {
                    fragment.view!!.findViewById<EditText>(R.id.trashQuantityEditText)
                            .setText("")
                    fragment.view!!.findViewById<EditText>(R.id.trashQuantityEditText)
                            .requestFocus()
                }
    }
}
