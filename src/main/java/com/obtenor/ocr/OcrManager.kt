/*
 * Runs Paddle Lite text recognition on bitmaps through a Predictor loaded from the app's model and
 * label assets. Callers normally use the companion ocr, which serializes recognition and sets the
 * ocring flag while busy. It either uses the caller's manager or builds a temporary one that it
 * releases afterwards. Raw OcrResultModel output is turned into OcrSingleModel lists, and
 * pointsToRect gives the bounding box of a point list.
 */
package com.obtenor.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import com.baidu.paddle.lite.demo.ocr.OcrResultModel
import com.baidu.paddle.lite.demo.ocr.PaddleUtils
import com.baidu.paddle.lite.demo.ocr.Predictor
import com.obtenor.paint.utils.Utils
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class OcrManager {
    var predictor: Predictor? = null
    private var cpuNumber:Int = 0

    companion object{

        val SERIAL_NUM:String? = null

        /**
         * 创建一个ocr管理类
         */
        fun getOcrManager(context: Context, cpuThreadNum:Int = 4, devMode:Boolean = false): OcrManager? {
            val manager = OcrManager()
            manager.predictor = Predictor()
            manager.predictor?.cpuThreadNum = cpuThreadNum
            manager.cpuNumber = cpuThreadNum
            // A failed model load returns null instead of a half-initialised manager.
            if (!manager.predictor!!.init(context, PaddleUtils.assetModelDirPath, PaddleUtils.assetlabelFilePath)) {
                return null
            }

            return manager
        }


        /**
         * Set before recognition and cleared in the finally, so it returns to false even when
         * recognition throws or no manager can be built.
         */
        private var ocring = AtomicBoolean(false)

        fun isOcring() = ocring.get()

        /***
         * 同步识别
         */
        @Synchronized
        @Throws(IOException::class, Exception::class)
        fun ocr(manager: OcrManager?, context: Context, index: Int, bitmap: Bitmap, score:Float): MutableList<OcrSingleModel>? {
            try {
                val start = System.currentTimeMillis()

                //wait for finish
                val times = 100 //最多等约20s
                // n starts at 100 and the loop breaks once it drops below 0, so at most 101 sleeps
                // of 200 ms, about 20.2 s, after which ocring is set anyway.
                var n = times
                while (isOcring()) {
                    Utils.sleep(200)
                    if (--n < 0) {
                        break
                    }
                }

                ocring.set(true)

                //create manager
                val ocrManager = manager ?: getOcrManager(context)
                if(ocrManager == null) {
                    return null
                }

                //get result
                val ret = try {
                    // Only a manager created here is destroyed; one passed in stays with the
                    // caller and keeps its loaded model.
                    ocrManager.ocr(bitmap, score)
                } finally {
                    //destroy
                    if(manager == null) ocrManager.destory()
                }

                return OcrSingleModel.toOcrResult(index, ret)
            } catch (e: Exception) {
                Log.e("TestInferDetectionTask", "error", e)
            } finally {
                ocring.set(false)
            }
            return null
        }


        //将points转换为矩形
        fun pointsToRect(points: List<Point>): Rect {
           val rect = Rect()

            val point = points.firstOrNull()
            if(point != null) {
                rect.left = point.x
                rect.right = point.x
                rect.top = point.y
                rect.bottom = point.y
            }

            // Starts at index 1 because the first point seeded the box; else-if suffices since a
            // point cannot be both left of left and right of right. An empty list leaves an
            // all-zero rect.
            for (i in 1..points.size-1) {
                val point = points.getOrNull(i) ?: continue

                if(point.x < rect.left) {
                    rect.left = point.x
                } else if(point.x > rect.right) {
                    rect.right = point.x
                }
                if(point.y < rect.top) {
                    rect.top = point.y
                } else if(point.y > rect.bottom) {
                    rect.bottom = point.y
                }
            }

            return rect
        }


        fun releaseManager(manager: OcrManager) {
            // The lock is the same one ocr holds, taken while the model is released.
            synchronized(this) {
                manager.destory()
            }
        }
    }

    fun destory() {
        predictor?.releaseModel()
    }

    /**
     * 识别一张位图
     */
    fun ocr(bitmap: Bitmap, runDetDefault: Float): List<OcrResultModel> {
        // An empty list stands in for a missing predictor or a null result, so this never returns
        // null.
        var results = predictor?.runMode(bitmap, runDetDefault)
        return results ?: mutableListOf()
    }
}
