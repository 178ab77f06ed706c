package app.diagnostics

import x7.f_2

/** 将[this]转为json字符串 */
fun Any.toJson2(): String? =
    try { f_2().q(this) }
    catch (e: Exception) { e.logException("toJson() obj=this"); null }
