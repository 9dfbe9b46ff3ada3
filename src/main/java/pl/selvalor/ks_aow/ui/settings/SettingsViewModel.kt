/*
 * An empty ViewModel with no state or methods of its own.
 */
package pl.selvalor.ks_aow.ui.settings

import androidx.lifecycle.ViewModel

class SettingsViewModel : ViewModel()
