/*
 * Match result stored by ordinal in MatchedScanRealm.state: OK 0, ERROR 1, WARNING 2.
 */
package pl.selvalor.ks_aow.model

enum class MatchedScanState {
    OK,
    ERROR,
    WARNING
}
