package app.diagnostics

import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlSerializer

/** XML序列化接口 - 抽象xml序列化行为 */
interface XmlSerializable {

    /**
     * 将对象序列化到XML
     *
     * @param serializer XML序列化器
     * @param relatedItems 可选的附加键值映射
     */
    @Throws(IOException::class)
    fun writeToXml(
        serializer: XmlSerializer,
        relatedItems: Map<String, String> = emptyMap(),
    )

    /**
     * 从XML反序列化对象
     *
     * @param parser XML解析器
     */
    fun readFromXml(parser: XmlPullParser)
}
