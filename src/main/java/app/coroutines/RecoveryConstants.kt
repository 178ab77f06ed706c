/*
 * Holds two class names for stack trace recovery; each comes from a guarded lookup that falls back
 * to a fixed fully qualified name if the lookup throws.
 */
package app.coroutines

internal object RecoveryConstants {
    val baseContinuationClassName = runCatching {
        Class.forName("cc.a").canonicalName
    }.fold(
        onSuccess = { it },
        onFailure = { "kotlin.coroutines.jvm.internal.BaseContinuationImpl" }
    )

    val stackTraceRecoveryClassName = runCatching {
        RecoveryConstants::class.java.canonicalName
    }.fold(
        onSuccess = { it },
        onFailure = { "kotlinx.coroutines.internal.StackTraceRecoveryKt" }
    )

    fun <E : Throwable> identity(e: E): E = e
}
