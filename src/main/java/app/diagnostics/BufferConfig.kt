/*
 * Holds two 8192 sizes; bitmap decoding uses bufferSize as its default target dimension.
 */
package app.diagnostics

class BufferConfig {
    companion object {
        val bufferSize: Int = 8192
        const val copyBufferSize: Int = 8192
    }
}
