package ui.haptics

/**
 * Haptic types to be performed via [HapticFeedback.performHaptic].
 */
@JvmInline
value class HapticType(val value: Int) {
    companion object {
        /** HapticFeedbackConstants.LONG_PRESS and TEXT_HANDLE_MOVE. */
        val longPress: HapticType get() = HapticType(0)

        val textHandleMove: HapticType get() = HapticType(9)
    }
}
