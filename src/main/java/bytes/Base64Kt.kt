/*
 * Encodes bytes as Base64 text. Each 3 input bytes become 4 symbols looked up in a 64-entry
 * alphabet, and 1 or 2 leftover bytes become 2 or 3 symbols padded with '=' to 4. The output byte
 * array is filled in place and then turned into a String by toUtf8String.
 */
package bytes

import okio.ByteString.Companion.encodeUtf8

internal val STANDARD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".encodeUtf8().toByteArray()

internal val URL_SAFE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".encodeUtf8().toByteArray()

/**
 * Encode a byte array as a base 64 string.
 * 将字节数组编码成base 64字符串
 */
fun ByteArray.encodeBase64(map: ByteArray = STANDARD_ALPHABET): String {
  // Output length rounds up to whole 4-symbol groups, so 4 input bytes give (4+2)/3*4 = 8 symbols.
  val base64 = ByteArray(size = (size + 2) / 3 * 4)
  val remainder = size % 3
  val length = size - remainder
  var j = 0 // Input array read offset.
  var i = 0 // Output array write offset.
  while (j < length) {
    val byte0 = (this[j++] and 0xff)
    val byte1 = (this[j++] and 0xff)
    val byte2 = (this[j++] and 0xff)
    base64[i++] = map[byte0 shr 2]//3字节的24比特分为4组
    // The low 2 bits of byte0 become the top of this 6-bit index, joined with the high 4 bits of
    // byte1.
    base64[i++] = map[(byte0 and 0x3 shl 4) or (byte1 shr 4)] // 第二组，
    base64[i++] = map[(byte1 and 0xf shl 2) or (byte2 shr 6)] // 第三组
    base64[i++] = map[byte2 and 0x3f] // 第四组
  }
  when (remainder) {
    1 -> {
      val byte0 = this[j++] and 0xff
      base64[i++] = map[byte0 shr 2]
      base64[i++] = map[byte0 and 0x3 shl 4]
      base64[i++] = '='.code.toByte()
      base64[i] = '='.code.toByte()
    }
    2 -> {
      val byte0 = this[j++] and 0xff
      val byte1 = this[j] and 0xff
      base64[i++] = map[byte0 shr 2]
      base64[i++] = map[(byte0 and 0x3 shl 4) or (byte1 shr 4)]
      base64[i++] = map[byte1 and 0xf shl 2]
      base64[i] = '='.code.toByte()
    }
  }

  return base64.toUtf8String()
}
