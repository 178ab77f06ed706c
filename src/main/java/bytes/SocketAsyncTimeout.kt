/*
 * Lets the AsyncTimeout watchdog abort a blocked socket operation by closing the socket once the
 * deadline passes. It reports the expiry as a SocketTimeoutException that keeps any original
 * cause.
 */
package bytes

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level
import java.util.logging.Logger
import okio.AsyncTimeout

/**
 * Time out operations by closing the socket.
 * 超时异步，如果异步超时就关闭socket
 */
internal class SocketAsyncTimeout(private val socket: Socket) : AsyncTimeout() {

  private val logger = Logger.getLogger("okio.Okio")

  override fun newTimeoutException(cause: IOException?): IOException {
    val ioe = SocketTimeoutException("timeout")
    if (cause != null) {
      ioe.initCause(cause)
    }
    return ioe
  }

  override fun timedOut() {
    try {
      socket.close()
    } catch (e: Exception) {
      logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
    } catch (e: AssertionError) {
      // An AssertionError is only logged when it has a cause and its message mentions getsockname
      // failed; any other assertion is rethrown.
      if (e.isAndroidGetsocknameError) {
        logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
      } else {
        throw e
      }
    }
  }
}

private val AssertionError.isAndroidGetsocknameError: Boolean
  get() = cause != null && message?.contains("getsockname failed") == true
