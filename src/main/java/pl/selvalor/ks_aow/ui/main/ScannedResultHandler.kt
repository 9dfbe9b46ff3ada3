package pl.selvalor.ks_aow.ui.main

/**
 * Handles a scanned code on the main list (ScannedCodeObserver); the actions it hands out, such as
 * ScannedResultReloadAction, reach the list fragment through it.
 */
interface ScannedResultHandler {
    val fragment: ItemsToVerifyFragment
}
