/*
 * Serializable base for lambdas that stores their arity and delegates toString to
 * Reflection.renderLambdaToString.
 */
package runtime

import java.io.Serializable

internal abstract class Lambda<out R>(override val arity: Int) : FunctionBase<R>, Serializable {
    override fun toString(): String = Reflection.renderLambdaToString(this)
}
