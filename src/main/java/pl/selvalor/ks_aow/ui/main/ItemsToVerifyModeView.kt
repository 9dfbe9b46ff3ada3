package pl.selvalor.ks_aow.ui.main

/**
 * Spell checking is turned off for the names in this enum.
 */
@Suppress("SpellCheckingInspection")
enum class ItemsToVerifyModeView {
    /**
     * User selects a document to edit
     */
    ChooseDocument,

    /**
     * User selected a document to edit
     */
    EditDocument
}
