package units

/**
 * Text sizes are defined as either <i>scale-independent pixels</i> (<code>sp</code>),
 * <i>font size-based pixels</i> (<code>em</code>), or the
 * [special value][TextUnit.zero], which means that there is no text size specified.
 */
@JvmInline
value class TextUnit internal constructor(internal val packedValue: Long) {

    companion object {

		/**
		 * Order must match the index stored in bits 32-39: the entry at position i has packedValue
		 * i shl 32.
		 */
		private val units: Array<TextUnitType> = arrayOf(
			TextUnitType.Unspecified,
			TextUnitType.Sp,
			TextUnitType.Em
		)

        /**
         * A [TextUnit] of unspecified type with a NaN value.
         */
        val zero = pack(0L, Float.NaN)
    }


    /**
     * Returns a [String] representation of this [TextUnit] instance.
     */
    override fun toString(): String {
        return describe()
    }

    /**
     * Isolate the bits that represent the unit
     */
	private fun Long.maskUnitType(): Long {
        val mask = 0xFF00000000L
        return this and mask
    }

    /**
     * Get the packed value of the unit type stored in the upper 32 bits
     */
    private val Long.unitType: Long
        get() {
            // Bits 32-39 hold the unit index, e.g. 0x1_0000_0000 or'd with float bits gives index
            // 1, Sp; an index above 2 throws here.
            val unitIndex = (maskUnitType() ushr 32).toInt()
            return units[unitIndex].packedValue
        }

    /**
     * Read the lower 32 bits as a Float
     */
	private fun Long.getFloatValue(): Float = Float.fromBits((this and 0xFFFFFFFFL).toInt())

    /**
     * Describe the [TextUnit], using type and value.
     */
    private fun describe(): String {
        // The unit is compared as its packed Long, not by index.
        return when (packedValue.unitType) {
            TextUnitType.Unspecified.packedValue -> "Unspecified"
            TextUnitType.Sp.packedValue -> "${packedValue.getFloatValue()}.sp"
            TextUnitType.Em.packedValue -> "${packedValue.getFloatValue()}.em"
            else -> "Invalid"
        }
    }
}
