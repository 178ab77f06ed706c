/*
 * Builds random identifiers from a UUID with its hyphens removed, optionally cut to a maximum
 * length.
 */
package app.diagnostics

import java.util.UUID

class IdGenerator {
    companion object {
        fun randomId(maxLength: Int = Int.MAX_VALUE): String {
            val result = UUID.randomUUID().toString().replace("-", "")
            // For example, maxLength 8 keeps the first 8 of the 32 characters.
            return if (maxLength >= result.length) {
                result
            } else {
                result.substring(0, maxLength).lowercase()
            }
        }
    }
}
