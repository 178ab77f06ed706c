package app.diagnostics

import com.google.gson.Gson

/** 将[this]转为json字符串 */
fun Any.toJson2(): String? =
    try { Gson().toJson(this) }
    catch (e: Exception) { logException(e, "toJson() obj=this"); null }

/** 将json字符串转为[T]，失败时为null */
inline fun <reified T> String.fromJson2(): T? =
    try { Gson().fromJson(this, T::class.java) }
    catch (e: Exception) { logException(e, "fromJson() json=$this"); null }
