package bytes

/**
 * Returns a new byte array containing the bytes that represent this character string.
 * 返回一个新的byte[]，以bytes代表这个字符
 *
 * The returned byte array is encoded in UTF-8 format. Unpaired surrogates will be replaced with
 * the placeholder `'?'`. To customize how required and unmappable characters are handled,
 * including which charset is used to encode the string, call [java.nio.charset.CharsetEncoder]
 * directly.
 *
 * UTF-8 format 编码返回byte[]. 包含了替换了'?'. 可以定制当前字符串的编码形式.
 *
 */
fun String.asUtf8ToByteArray() = toByteArray(Charsets.UTF_8)

/**
 * Returns a new string containing the UTF-8 character data in this.
 *
 * If the parsed data contains a `byte order mark (BOM), the returned string will include it. Other
 * 解析的string包含了一个字节的顺序,之后返回的String含有同样的字节.
 * byte order marks in the middle of the data are returned as-is.
 *
 * Unpaired surrogates will be replaced with the placeholder `'?'`.
 *
 * To customize how malformed inputs are handled, call [java.nio.charset.CharsetDecoder]
 * directly.
 * 定制错误的输入Charset
 *
 * Limitations of the UTF-8 Charset implementation:
 *
 *  * It decodes overlong encodings.
 *  * It does not reject encoded surrogates.
 *  * It does not reject code points larger than U+10FFFF.
 */
fun ByteArray.toUtf8String() = String(this, Charsets.UTF_8)
