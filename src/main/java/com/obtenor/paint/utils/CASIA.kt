/*
 * Turns the pen strokes in a list of Material into handwriting data, either as a flat float array
 * of points or as a binary file that starts with the WPTT tag. Both paths keep only Pen items with
 * alpha of at least 250 and sort the strokes before output. The file writer also shifts points
 * against the smallest left and top bounds and scales them by 10.
 */
package com.obtenor.paint.utils

import binary.FileOutput

import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Pen

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Arrays

class CASIA {


    companion object {
        /**
         * Keeps only the low 8 bits of each char, so 'A' gives 0x41 and a char above 0xFF loses
         * its high byte.
         */
        fun chars2bytes(c: CharArray): ByteArray {
            val bytes = ByteArray(c.size)
            for (i in bytes.indices) {
                bytes[i] = c[i].toByte()
            }
            return bytes
        }

        fun test() {
            val ws = "WPTT".toCharArray()
            for (i in ws.indices) {
                XLog.dbg("# %x", ws[i].toInt())
            }
        }

        /**
         * Returns triples of x, y and stroke index, where the index is the stroke's place after
         * sorting rather than its id; if no pen qualifies, the result is an empty array.
         */
        fun toOneLineArray(materials: List<Material>): FloatArray {
            val pen = arrayListOf<Pen>()

            var minTop = Int.MAX_VALUE
            var minLeft = Int.MAX_VALUE
            for (m in materials) {
                if (m is Pen && m.alpha >= 250) {
                    pen.add(m)
                    m.rect().let {
                        if (it.top < minTop) minTop = it.top
                        if (it.left < minLeft) minLeft = it.left
                    }
                }
            }

            val points = arrayListOf<Float>()

            if (pen.isEmpty()) return points.toFloatArray()

            // pen keeps input order, so pen.last() below is the last pen listed, not the one with
            // the highest order; only this copy is sorted.
            val penList = pen.toTypedArray()

            //笔画顺序正常情况下从小到大
            if (pen.last().order > 1) {
                Arrays.sort(penList) { t1, t2 ->
                    if (t1 == null && t2 == null) return@sort 0
                    if (t1.order > t2.order) return@sort 1
                    else if (t1.order < t2.order) return@sort -1
                    return@sort 0
                }
            }
            //顺序信息不可用使用 id 排序
            else {
                Arrays.sort(penList) { t1, t2 ->
                    if (t1 == null && t2 == null) return@sort 0
                    if (t1.id > t2.id) return@sort 1
                    else if (t1.id < t2.id) return@sort -1
                    return@sort 0
                }
            }


            for (p in 0 until penList.size) {
                val penItem = penList[p]

                //点数量
                val pointCount = penItem.pointCount - 1

                if (pointCount >= 0) {
                    // lastX and lastY restart at the origin for every stroke, so a first point
                    // near (0,0) can be dropped as well.
                    var lastX = 0f
                    var lastY = 0f

                    for (i in 0..pointCount) {
                        val pt = penItem.getPoint(i)

                        val distance = Utils.pointDistance(lastX, lastY, pt.x, pt.y)
                        // A point under 2 from the last kept point by Utils.pointDistance is
                        // skipped without moving the reference, so a run of close points thins out
                        // rather than being dropped entirely.
                        if (distance < 2) continue


                        points.add((pt.x - 0) * 1)
                        points.add((pt.y - 0) * 1)
                        points.add((p).toFloat())

                        lastX = pt.x
                        lastY = pt.y
                    }
                }
            }

            return points.toFloatArray()
        }


        /**
         * Writes a fixed header and then the body. The body is built in memory first so that its
         * byte size can be written ahead of it, and the FileOutput is closed even if a write
         * throws.
         */
        @Throws(IOException::class)
        fun toOneLineWPTT(materials: List<Material>, info: String, toPath: String) {

            val pen = arrayListOf<Pen>()

            var minTop = Int.MAX_VALUE
            var minLeft = Int.MAX_VALUE

            for (m in materials) {
                if (m is Pen) {
                    if (m.alpha >= 250) {
                        pen.add(m)
                        m.rect().let {
                            if (it.top < minTop) minTop = it.top
                            if (it.left < minLeft) minLeft = it.left
                        }
                    }
                }
            }

            // Leaves a 10-unit margin, so x 105 with a smallest left of 100 is stored as (105 -
            // 90) * 10 = 150.
            minLeft -= 10
            minTop -= 10

            val os = FileOutput(toPath)
            try {

            val mergeCount = 1


            //文件头
            Utils.writeToStreamLittle(60, os)
            // Fixed-width fields are zero-padded: the 4-char tag fills 8 bytes and "GB" fills 20,
            // while the name gets a single 0 terminator.
            Utils.writeToStream("WPTT".toCharBytes(8), os)
            Utils.writeToStream("Britefen".toCharArray().toBytesWithEnd(), os)
            Utils.writeToStream("GB".toCharBytes(20), os)
            Utils.writeToStreamLittle(2.toShort(), os)
            Utils.writeToStream("short".toCharBytes(20), os)

            //数据
            val outputStream = ByteArrayOutputStream()
            // The body holds the stroke count, then each stroke's point count and points, then one
            // merge group listing every stroke index, then the length of info and its gb18030
            // bytes.
            Utils.writeToStreamLittle(pen.size, outputStream)

            val penList = pen.toTypedArray()

            // Unlike toOneLineArray, this always sorts by id, and the order list written later is
            // simply 0 up to the pen count.
            Arrays.sort(penList) { t1, t2 ->
                if (t1 == null && t2 == null) return@sort 0
                if (t1.id > t2.id) return@sort 1
                else if (t1.id < t2.id) return@sort -1
                return@sort 0
            }


            penList.forEach {
                Utils.writeToStreamLittle(it.pointCount.toShort(), outputStream)

                val pointCount = it.pointCount - 1
                if (pointCount >= 0) {
                    for (i in 0..pointCount) {
                        val pt = it.getPoint(i)
                        // Scaled offsets pass through Int to Short, so they stay exact only up to
                        // 32767, which is an offset of 3276.7 units.
                        Utils.writeToStreamLittle(((pt.x - minLeft) * 10).toInt().toShort(), outputStream)
                        Utils.writeToStreamLittle(((pt.y - minTop) * 10).toInt().toShort(), outputStream)
                    }
                }
            }

            //文字识别结果（笔顺）
            //合并
            Utils.writeToStreamLittle(mergeCount.toShort(), outputStream)
            //合并笔画
            Utils.writeToStreamLittle(pen.size.toShort(), outputStream)
            //笔画顺序
            (0 until pen.size).forEach { Utils.writeToStreamLittle(it.toShort(), outputStream) }
            //字符串
            //字符串长度
            Utils.writeToStreamLittle((Utils.strZhLength(info).toShort()), outputStream)
            //字符串
            Utils.writeStringToStream(info, "gb18030", outputStream)

            //数据长度
            Utils.writeToStreamLittle(outputStream.size(), os)

            //手写点类型 1 散点
            Utils.writeToStreamLittle(1, os)
            Utils.writeToStream(outputStream.toByteArray(), os)

            os.flush()
            } finally {
                os.close()
            }
        }
    }
}
