/*
 * Cleans up fixed-width names decoded from device byte fields.
 */
package app.ble.er1.util

object StringUtils {
    /** A fixed-size device name without its NUL padding and surrounding blanks. */
    fun trimStr(str: String): String = str.replace("\u0000", "").trim()
}
