/*
 * Identifies the reader that produced a scan, or NONE.
 */
package pl.selvalor.ks_aow.pojo

enum class ScannedCodeSource {
    LASER_READER,
    CAMERA_READER,
    NONE
}
