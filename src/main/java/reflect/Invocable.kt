package reflect

/**
 * 一个可以通过参数调用并获得值的对象.
 */
interface Invocable<out R> {
    /**
     * 用给定的参数调用并返回结果
     */
    fun call(vararg names: Any?): R
}
