/*
 * Receives notice that one named field of a ValdeVioInfo took a new value.
 */
package valdevio

interface ValdeVioInfoCallback {
    fun onInfoChanged(info: ValdeVioInfo, field: String, value: String)
}
