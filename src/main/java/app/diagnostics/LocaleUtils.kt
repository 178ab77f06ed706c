/*
 * Reads the country and language of the first configured locale and caches them in companion
 * fields. Both flags stay true until updateLocaleState runs.
 */
package app.diagnostics

import android.content.Context
import java.util.Locale

/** 本地化工具类 */
class LocaleUtils {

    companion object {

        /** 当前语言环境 - 用于缓存 */
        var currentLocale: Locale? = null

        /** 是否为中国 - 用于缓存 */
        var isCnCountry = true

        /** 是否为中文语系 - 用于缓存 */
        var isChineseLanguage = true


        ///// Public Methods /////

        /** 检测是否为中国 */
        fun checkCnCountry(context: Context): Boolean =
            "CN" == context.resources.configuration.locales[0].country

        /** 检测是否系统语言为中文 */
        fun checkChineseLanguage(context: Context): Boolean =
            context.resources.configuration.locales[0].language.startsWith("zh")

        /** 更新本地化状态 */
        fun updateLocaleState(context: Context) {
            // All three caches are refreshed together from locales[0]. After a configuration
            // change, call this again or readers will see the old values.
            currentLocale = context.resources.configuration.locales[0]
            isCnCountry = checkCnCountry(context)
            isChineseLanguage = checkChineseLanguage(context)
        }
    }
}
