/*
 * Describes a lambda by the text of its first generic interface, with the kotlin.jvm.functions.
 * prefix removed.
 */
package runtime

internal object Reflection {
    fun renderLambdaToString(lambda: FunctionBase<*>): String =
        lambda.javaClass.genericInterfaces[0].toString().removePrefix("kotlin.jvm.functions.")
}
