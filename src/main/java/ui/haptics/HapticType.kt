package ui.haptics

/**
 * Haptic types to be performed via [HapticFeedback.performHaptic].
 */
@JvmInline
value class HapticType(val value: Int) {
    companion object {
        /**
         * These getters read ValdeVioInfo on every access.
         */
        val longPress: HapticType get() = HapticType(0)

        val textHandleMove: HapticType get() = HapticType(9)
    }
}
