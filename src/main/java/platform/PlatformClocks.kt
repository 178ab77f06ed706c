/*
 * Each call builds a new CompatProvider and returns its newHandler() as the Clock.
 */
package platform

import compat.sdk.CompatProvider
import time.Clock

object PlatformClocks {
    fun defaultClock(): Clock = CompatProvider().newHandler()
}
