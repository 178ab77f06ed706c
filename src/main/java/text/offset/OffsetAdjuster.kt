/*
 * Computes word-wise caret targets to the left and right with a SwipeHandler over the whole text,
 * treating an adjacent punctuation run as one step.
 */
package text.offset

import java.util.Locale

/**
 * lead is 左，trail是右
 */
class OffsetAdjuster(locale: Locale, text: CharSequence) {

    private val breaker = SwipeHandler(text, 0, text.length, locale)

    fun leadingOffset(caret: Int): Int {
        val n = breaker.prevBoundary(caret)
        // Punctuation right before the caret moves it to the start of that punctuation; otherwise
        // the caret moves to the previous word start.
        val leadingOffset =
            if (breaker.isAfterPunctuation(n)) breaker.punctuationStart(caret) else breaker.previousWordStart(caret)
        // A result of -1 means no target, so the caret stays where it is.
        return if (leadingOffset != -1) leadingOffset else caret
    }

    fun trailingOffset(caret: Int): Int {
        val o = breaker.nextBoundary(caret)
        val trailingOffset = if (breaker.isOnPunctuation(o)) breaker.punctuationEnd(caret) else breaker.nextWordEnd(caret)
        return if (trailingOffset != -1) trailingOffset else caret
    }
}
