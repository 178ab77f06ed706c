package bytes

import internals.HEX_DIGIT_CHARS

/**
 * Returns true if `a[aOffset..aOffset + byteCount)` equals `b[bOffset..bOffset + byteCount)`.
 * if a[aOffset + i] not equal b[bOffset + i] then return false
 */
internal fun rangeEquals(a: ByteArray, aOffset: Int, b: ByteArray, bOffset: Int, byteCount: Int): Boolean {
  // No bounds check. Callers must keep both ranges inside their arrays.
  for (i in 0 until byteCount) {
    if (a[i + aOffset] != b[i + bOffset]) return false
  }
  return true
}
/**
 * Throws if `offset` or `byteCount` is negative or the range exceeds `size`.
 */
internal fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
  // The infix call binds before "<", so (offset or byteCount) is negative if either is. Comparing
  // size - offset avoids overflowing offset + byteCount.
  if (offset or byteCount < 0 || offset > size || size - offset < byteCount) {
    throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
  }
}

internal infix fun Byte.and(other: Int): Int = toInt() and other

internal fun Byte.toHexString(): String {
  val result = CharArray(2)
  val b = toInt()
  // The mask drops sign extension: byte -1 gives "ff".
  result[0] = HEX_DIGIT_CHARS[b shr 4 and 0xf]//0~15剪掉
  result[1] = HEX_DIGIT_CHARS[b and 0xf]
  return String(result)
}

/**
 * Returns a string containing the characters needed to represent this int in the shortest number
 * of hexadecimal characters (nibbles).
 */
internal fun Int.toHexString(): String {
  // Without this, zero would lose every digit and return an empty string.
  if (this == 0) return "0"
  val result = CharArray(8)
  result[0] = HEX_DIGIT_CHARS[this shr 28 and 0xf]
  result[1] = HEX_DIGIT_CHARS[this shr 24 and 0xf]
  result[2] = HEX_DIGIT_CHARS[this shr 20 and 0xf]
  result[3] = HEX_DIGIT_CHARS[this shr 16 and 0xf]
  result[4] = HEX_DIGIT_CHARS[this shr 12 and 0xf]
  result[5] = HEX_DIGIT_CHARS[this shr 8 and 0xf]
  result[6] = HEX_DIGIT_CHARS[this shr 4 and 0xf]
  result[7] = HEX_DIGIT_CHARS[this and 0xf]

  // Find the first non-zero character.
  var first = 0
  // Strips leading zeros: 0x1a gives "0000001a", then "1a".
  while (first < result.size && result[first] == '0') first++

  return String(result, first, result.size - first)
}

/**
 * Reverses the order of bytes in this.
 */
internal fun Int.reverseBytesInt(): Int {
  // Example: 0x12345678 gives 0x78563412.
  return ((this and 0x000000FF) shl 24) or
          ((this and 0xFFFFFF00.toInt()) ushr 24) or
          ((this and 0x00FF0000) ushr 8) or
          ((this and 0x0000FF00) shl 8)
}

internal fun Short.reverseBytesShort(): Short {
  val s = toInt()
  // Example: 0x1234 gives 0x3412.
  return (s and 0xff shl 8 or (s and 0xff00 ushr 8)).toShort()
}
