/*
 * Marks the entry as a plain code, stores outer.code, refreshes the view and starts the loader, in
 * that order. It then fetches item information behind a progress dialog, or else opens the notes
 * dialog when notes are due.
 */
package pl.selvalor.ks_aow.ui.details

import pl.selvalor.ks_aow.pojo.ScannedCodeType

class UpdateCodeRunnable(private val outer: UpdateCodeLambda): Runnable {

    override fun run() {
        outer.fragment.viewModel.setCodeType(ScannedCodeType.CODE)
        outer.fragment.setupEditView(true)
        outer.fragment.viewModel.updateScannedCode(code = outer.code)
        outer.fragment.setupView()
        outer.fragment.viewModel.startLoader()

        if (outer.fragment.viewModel.shouldGetItemInformation()) {
            outer.fragment.showProgressDialog()
            outer.fragment.viewModel.getItemInformation()
        }
        else if (outer.fragment.viewModel.shouldFillNotes()) {
            outer.fragment.showNotesDialog()
        }
    }
}
