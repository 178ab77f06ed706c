package app.diagnostics

/** 访问检查器接口 */
interface AccessChecker {

    /** 检查可以访问 */
    fun isAllowed(): Boolean

    /** 检查不允许访问 */
    fun isRestricted(): Boolean
}
