package bytes

import java.io.Closeable
import java.io.IOException
import okio.Buffer
import okio.Timeout

/**
 * 定义吃掉bytes单位的接口
 * Supplies a stream of bytes.
 */
interface Source : Closeable {

  /**
   * 从当前Source 里面读取 byteCount个bytes 返回存入到sink中
   * Removes at least 1, and up to `byteCount` bytes from this source and appends them to `sink`.
   *
   * @return the number of bytes read, or -1 if this source is exhausted.
   */
  @Throws(IOException::class)
  fun read(sink: Buffer, byteCount: Long): Long

  /** Returns the timeout for this source. */
  fun timeout(): Timeout // 返回超时相关

  /**
   * Closes this source and releases the resources held by this source.
   * 关闭source，来自这个源的资源释放。
   */
  @Throws(IOException::class)
  override fun close()
}
