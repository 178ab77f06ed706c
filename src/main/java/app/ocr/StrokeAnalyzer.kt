/*
 * Applies geometric heuristics to the point lists of pen strokes. classifyStroke tests whether a
 * stroke runs nearly straight at about +1.5 or -1.5 radians from its first to its last point, then
 * counts the sampled points whose angle from the anchor strays beyond a tolerance. shouldErase
 * walks a stroke's points and cuts it into straight runs at turns. It labels each run horizontal
 * or vertical using ShapeRecognizer.straightLineAngle and combines the run count, odd turns,
 * stroke count and bounding-box aspect ratio into a yes-or-no scribble-erase decision. Both
 * methods are stateless apart from logging.
 */
package app.ocr

import android.graphics.PointF
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.utils.PathPrediction
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog

class StrokeAnalyzer {

    companion object {

        /**
         * type is 0 for an end-to-end angle near +1.5, 1 near -1.5 and 3 otherwise; length is the
         * straight distance between the endpoints and is left at 0 for type 3.
         */
        class StrokeShape {
            var type = 0
            var length = 0f
            var valid = false
        }

        fun classifyStroke(pen: Pen, tolerance: Float): StrokeShape {
            val count = pen.pointCount
            val shape = StrokeShape()
            shape.valid = false
            // Fewer than three points cannot be checked, so the stroke stays invalid with type 0.
            if (count <= 2) {
                return shape
            }

            val p0 = pen.getPoint(0)
            val pN = pen.getPoint(count - 1)
            var originX = p0.x
            var originY = p0.y
            var slope = Math.atan2((pN.y - originY).toDouble(), (pN.x - originX).toDouble()).toFloat()

            if (slope.isNaN()) {
                slope = 0f
            } else if (slope.isInfinite()) {
                slope = 0f
            }

            shape.type = 3
            // For example, an angle of 1.4 gives |1.4 - 1.5| = 0.1 < 0.3, so type 0; an angle of
            // 0.5 matches neither band, and the stroke returns as type 3 and invalid.
            if (Math.abs(slope - 1.5f) < 0.3f) {
                shape.type = 0
            } else if (Math.abs(slope + 1.5f) < 0.3f) {
                shape.type = 1
            }

            if (shape.type == 3) {
                return shape
            }

            val reverse = shape.type == 1
            shape.length = Utils.pointDistance(p0, pN).toFloat()

            // The allowed number of stray points grows with the stroke, with a floor of 2: 30
            // points gives 4, so up to 3 strays keep the stroke valid.
            var allowance = count / 7
            if (allowance <= 2) {
                allowance = 2
            }

            var preDist = 0.0

            // A type 1 stroke is walked from its last point backwards, and angles are compared
            // against the absolute slope.
            if (reverse) {
                slope = Math.abs(slope)
                originX = pN.x
                originY = pN.y
            }

            // The first two and last two indices are skipped, and points within one unit of the
            // anchor on both axes are ignored.
            val start = 2
            val end = count - 2
            var wrong = 0
            for (i in start until end) {
                val p = if (reverse) pen.getPoint(count - 1 - i) else pen.getPoint(i)
                val dx = Math.abs(p.x - originX)
                val dy = Math.abs(p.y - originY)
                if (dx < 1 && dy < 1) {
                    continue
                }

                // Past the first sampled point, the distance from the anchor must not shrink by
                // more than 5, or the stroke is rejected as invalid. Points still within 10 of the
                // anchor only update that distance and skip the angle test.
                if (i > start) {
                    val d = Utils.pointDistance(p.x, p.y, originX, originY)
                    val diff = d - preDist
                    if (diff < -5.0) {
                        return shape
                    } else if (d < 10.0) {
                        preDist = d
                        continue
                    }
                    preDist = d
                }

                var ag = Math.atan2((p.y - originY).toDouble(), (p.x - originX).toDouble()).toFloat()
                if (ag.isInfinite()) {
                    continue
                } else if (ag.isNaN()) {
                    ag = 0f
                }

                val diff = Math.abs(slope - ag)
                if (diff > tolerance) {
                    wrong++
                }
            }

            shape.valid = wrong < (if (allowance != 0) allowance else 1)
            return shape
        }

        /**
         * Only opaque pens (alpha 0xff) with more than 5 points are considered.
         */
        fun shouldErase(material: Material, strokeCount: Int, strict: Boolean): Boolean {
            if (material !is Pen) {
                return false
            }

            val pen = material
            if (pen.alpha != 0xff) {
                return false
            }

            val pointNum = pen.pointCount
            if (pointNum <= 5) {
                return false
            }

            // 计算转折点数目, H, V 来判断是否是擦除操作
            val start = pen.getPoint(0)
            var p1 = pen.getPoint(0)
            var p2 = pen.getPoint(0)
            var turnPoint = pen.getPoint(0)

            // filter0 = 连接到水平方向的次数
            // filter1 = 连接到竖直方向的次数
            // filter2 = 异常转折的次数
            var turnCount = 0
            var filter0 = 0
            var filter1 = 0
            var filter2 = 0
            var filter3 = 0
            var result = true
            var walkCount = 0

            val ps = ArrayList<PointF>()
            var p0 = start
            // Points within 2 of the last accepted point are skipped. curAngle measures how far
            // the angle at p0, between p1 and p, is from 180; under 25, p extends the current
            // straight run.
            for (i in 3..pointNum - 1) {
                val p = pen.getPoint(i)
                if (Utils.pointDistance(p, p0) > 2) {
                    val curAngle = Math.abs(180 - PathPrediction.angleBetween2Lines(p1, p0, p))
                    if (curAngle < 25) {
                        ps.add(p)
                        turnCount++
                        walkCount = 0
                    } else {
                        // A turn closes any open run. From the second run on, a turn of more than
                        // 45 between the previous turn point and p counts as odd (filter2), and
                        // filter3 counts the runs closed.
                        if (turnCount > 0) {
                            ps.add(p)
                            if (filter3 > 0) {
                                val deltaAngle = PathPrediction.angleBetween2Lines(p2, turnPoint, p)
                                if (deltaAngle > 45) {
                                    filter2++
                                }
                            }
                            filter3++
                            val slope = ShapeRecognizer.straightLineAngle(ps, 0.3f)
                            // Outside strict mode, a run whose straightLineAngle result is below
                            // -100 ends the walk with no erase.
                            if (!strict && slope < -100) {
                                result = false
                                break
                            } else {
                                // A run with |slope| under 0.2 counts as horizontal (filter0), and
                                // one within 0.2 of 1.5 counts as vertical (filter1).
                                val rads = Math.abs(slope)
                                if (rads < 0.2) {
                                    filter0++
                                } else {
                                    val delta = Math.abs(1.5f - rads)
                                    if (delta < 0.2) {
                                        filter1++
                                    }
                                }
                                ps.clear()
                                p2 = turnPoint
                                turnCount = 0
                                turnPoint = p
                            }
                        }
                        // Each fifth consecutive turning point not followed by a straight run also
                        // adds an odd turn.
                        walkCount++
                        if (walkCount > 4) {
                            filter2++
                            walkCount = 0
                        }
                    }
                    p1 = p0
                    p0 = p
                }
            }

            if (strokeCount >= 3 && result) {
                if (filter3 < 5) {
                    val distThreshold = filter3 / 2
                    // 非水平, 非垂直
                    val diffSlope = filter0 < distThreshold && filter1 < distThreshold
                    result = diffSlope
                    val diffTurnCount = filter3 < 6 && filter2 < 1 || filter3 >= 6 && filter2 <= 3
                    result = result && diffTurnCount
                }
            }

            // 拐点太少，说明比较平滑
            if (filter3 < 5) {
                result = false
            }

            // 拐点太多， 超过xx个的话必然是在擦除
            if (filter3 > 12 && filter2 < 3 || filter3 > 16) {
                // This overrides every earlier decision, including the early abort: for instance,
                // 13 runs with 2 odd turns, or any stroke with 17 runs, counts as erase.
                result = true
            }

            // 宽高比较大时视为擦除
            if (!result) {
                val rect = material.rect()
                // A zero-height box divides to infinity and so counts as wide; if width is also
                // zero, the result is NaN, which is not wide.
                val scale = rect.width().toFloat() / rect.height()
                if (scale > 2.5f) {
                    result = true
                }
            }

            if (strict && !result) {
                // In strict mode, two closed runs are enough to treat the stroke as an erase.
                if (filter3 >= 2) {
                    result = true
                }
            }

            val erase = result
            XLog.dbg("erase=$erase, turnCount=$filter3, h=$filter0, v=$filter1, wrong=$filter2")
            return erase
        }
    }
}
