/*
 * A single method that performs haptic feedback of the given type.
 */
package ui.haptics

interface HapticFeedback {
    fun performHaptic(hapticFeedbackType: HapticType)
}
