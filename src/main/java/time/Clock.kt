package time

import java.io.Serializable
import platform.PlatformClocks

public abstract class Clock {

  /**
   * Current time.
   * 获取当前时间
   */
  public abstract val now: Int

  /** Default clock, delegating to the platform clock. */
  public companion object Default : Clock(), Serializable {

    /**
     * The platform clock is looked up once, when this companion is first initialized.
     */
    private val defaultClock: Clock = PlatformClocks.defaultClock()

    override val now: Int get() = defaultClock.now
  }
}
