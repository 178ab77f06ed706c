package units

/**
 * Velocity holds a pair of x & y velocities. It can represent velocity in space in pixels / second.
 *
 * [Velocity] can be added and subtracted, and can also be multiplied by a [Float].
 */
@JvmInline
value class Velocity(
    private val packedValue: Long
) {

    /**
     * The velocity in the horizontal direction, in pixels per second.
     */
    val x: Float get() = Float.fromBits((packedValue shr 32).toInt())

    /**
     * The velocity in the vertical direction, in pixels per second.
     */
    val y:Float get() = Float.fromBits((packedValue and 0xFFFFFFFFL).toInt())
    /**
     * The horizontal component is stored in the high 32 bits and the vertical one in the low 32
     * bits, each as raw float bits.
     */
    companion object {
        /**
         * A velocity with zero horizontal and vertical components.
         */
        val zero = Velocity(0f, 0f)
    }

    /**
     * Returns a [String] representation of this [Velocity] instance.
     */
    override fun toString() = "($x, $y) px/sec"

    /**
     * Values are immutable, so every operator builds a new instance component by component, e.g.
     * (1, 2) * 3 gives (3, 6).
     */
    fun copy(x: Float = this.x, y: Float = this.y) = Velocity(x, y)
    /**
     * Subtract [other] from this [Velocity].
     */
    operator fun minus(other: Velocity): Velocity = copy(x = x - other.x, y = y - other.y)

    /**
     * Add two [Velocity]s.
     */
    operator fun plus(other: Velocity): Velocity = copy(x = x + other.x, y = y + other.y)

    /**
     * Multiply a [Velocity] by a scalar.
     */
    operator fun times(operand: Float): Velocity = copy(x= x * operand, y = y * operand)

}

fun Velocity(x: Float, y: Float) = Velocity((x.toBits().toLong() shl 32) or (y.toBits().toLong() and 0xFFFFFFFFL))
