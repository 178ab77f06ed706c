package time

/** A [Clock] read from a java.util.Random. */
abstract class RandomBase : Clock() {
    abstract fun impl(): java.util.Random

    override val now: Int get() = impl().nextInt()
}
