// Stand-in for Zebra EMDK's ProfileConfig (com.symbol.emdk): the callers pass a new, unchanged one
// to ProfileManager.processProfile, so it carries nothing.
package com.symbol.emdk

class ProfileConfig
