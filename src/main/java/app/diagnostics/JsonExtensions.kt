package app.diagnostics

import com.google.gson.Gson

/** 将[this]转为json字符串 */
fun Any.toJson2(): String? =
    try { Gson().toJson(this) }
    catch (e: Exception) { logException(e, "toJson() obj=this"); null }
