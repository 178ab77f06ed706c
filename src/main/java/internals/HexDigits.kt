/*
 * Lower-case hexadecimal digit characters, where index n holds the digit for n.
 */
package internals

internal val HEX_DIGIT_CHARS = "0123456789abcdef".toCharArray()
