package units

@JvmInline
value class TextUnitType(internal val packedValue: Long) {
    /**
     * The unit index sits above the 32 bits used for the float value, so each type's packedValue
     * is its index shifted left by 32.
     */
    companion object {
        /**
         * Non-specified value.
         */
        val Unspecified = TextUnitType(0L)

        /**
         * The sp unit.
         */
        val Sp = TextUnitType(0x100000000L)

        /**
         * The em unit.
         */
        val Em = TextUnitType(0x200000000L)
    }

    /**
     * Returns a [String] representation of this [TextUnitType] instance.
     */
    override fun toString(): String = describe()

    /**
     * Describe the [TextUnitType] by name.
     */
    private fun describe(): String {
        // Any packedValue other than the three constants reads as Invalid.
        return when (packedValue) {
            TextUnitType.Unspecified.packedValue -> "Unspecified"
            TextUnitType.Sp.packedValue -> "Sp"
            TextUnitType.Em.packedValue -> "Em"
            else -> "Invalid"
        }
    }
}
