/*
 * Serializes a panel event and emits it to the room as an "event" message through the net
 * manager's client. The action code decides how obj is encoded: most codes write a binary object
 * or ints into a byte buffer, and some put obj straight into the JSON. The buffer's bytes go in
 * "objects". A second buffer then holds an object count and, for each object, a class name
 * followed by its serialized form, sent as "materials". Nothing is sent when there is no panel
 * manager or the net manager is not in a room.
 */
package com.obtenor.paint.core

import binary.BinaryObject
import binary.ByteArrayOutput
import com.obtenor.paint.action.Action
import com.obtenor.paint.action.EraseMaterialAction
import com.obtenor.paint.action.PenAction
import com.obtenor.paint.drawable.Image
import com.obtenor.paint.drawable.Material
import com.obtenor.paint.drawable.Pen
import com.obtenor.paint.drawable.Text
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.caldavan.paint.drawable.PPTMaterial
import org.caldavan.paint.drawable.PdfMaterial
import org.caldavan.paint.drawable.WordMaterial

class PanelNetManagerOnEventListener(
    val panelManager: PanelManager?,
    val netManager: PanelNetManager
) : PanelManager.OnEventListener {
    override fun onEvent(action: Int, materials: List<BinaryObject>, obj: Any?) {
        if (panelManager == null || !netManager.isInRoom) return
        // data is reassigned below, so the finally block closes whichever buffer is current when
        // the method exits.
        var data = ByteArrayOutput()
        try {
            val jsonData = JSONObject()
            var tmpMaterials = materials
            when (action) {
                // obj's type must match the action code; a wrong type throws ClassCastException,
                // which is not caught here.
                1 -> (obj as PenAction.PenActionInfo).writeObject(data)
                6 -> {
                    (obj as EraseMaterialAction.EventData).writeObject(data)
                }
                7 -> {
                    // obj is an int array of at least two values, written as two 4-byte ints.
                    val size = obj as IntArray
                    data.write(Utils.intToByteArray(size[0]))
                    data.write(Utils.intToByteArray(size[1]))
                }
                8 -> {
                    (obj as Image).writeObject(data)
                }
                10 -> {
                    (obj as ShapeMatrix).writeObject(data)
                }
                11 -> {
                    jsonData.put("info", obj)
                }
                14 -> {
                    data.write(Utils.intToByteArray(obj as Int))
                }
                17 -> {
                    data.write(Utils.intToByteArray(obj as Int))
                }
                19 -> {
                    val view = obj as Int
                    data.write(Utils.intToByteArray(view))
                }
                21 -> {
                    jsonData.put("select", obj)
                }
                22 -> {
                    jsonData.put("fast_draw", obj as Boolean)
                }
                // Selection changes send material ids in JSON instead of serializing the
                // materials. tmpMaterials is emptied, so the object list below carries a count of
                // 0, while data holds the shape matrix.
                23 -> {
                    val intArr = JSONArray()
                    for (m in materials) {
                        intArr.put((m as Material).id)
                    }
                    jsonData.put("selections", intArr)
                    tmpMaterials = arrayListOf()
                    (obj as ShapeMatrix).writeObject(data)
                    jsonData.put("doit", true)
                }
                24 -> {
                    Utils.writeListObject(panelManager, obj as List<*>, data)
                }
                25 -> {
                    jsonData.put("deletes", obj)
                }
                // These codes arrive already encoded: the caller's buffer replaces data and is
                // closed right after its bytes are taken.
                26, 27, 28 ->
                    data = obj as ByteArrayOutput
                29, 42 -> {
                    jsonData.put("info", obj)
                }
                31 -> {
                    (obj as Pen).writeObject(data)
                }
                32 -> {
                    jsonData.put("deletes", obj)
                }
                33 -> {
                    jsonData.put("redraw_rect", obj)
                }
                34 -> {
                    jsonData.put("erase_rects_info", obj)
                }
                36 -> {
                    // Each pen entry is sent as its object's toString text plus its action value.
                    val pens = obj as List<PanelNetManager.NetPenActionData>
                    val penArr = JSONArray()
                    for (pen in pens) {
                        val item = JSONObject()
                        item.put("object", pen.`object`.toString())
                        item.put("action", pen.action)
                        penArr.put(item)
                    }
                    jsonData.put("pens", penArr)
                }
                39 ->
                    (obj as PPTMaterial).writeObject(data)
                40 -> {
                    (obj as PdfMaterial).writeObject(data)
                }
                41 -> {
                    (obj as WordMaterial).writeObject(data)
                }
                43 ->
                    (obj as Text).writeObject(data)
            }

            // Codes not listed above leave data empty, so "objects" is then an empty byte array.
            var bytes = data.toByteArray()
            data.close()
            data = ByteArrayOutput()
            // 添加对象数组
            val version = panelManager.version
            // Before version 4, every object is counted and named by its Java class name. From
            // version 4 on, only Materials and Actions are counted and named through PanelObjects,
            // and other objects are skipped, so the count matches the entries written.
            val count = if (version < 4) tmpMaterials.size
            else tmpMaterials.count { it is Material || it is Action }
            data.write(Utils.intToByteArray(count))
            for (m in tmpMaterials) {
                var className: String
                if (version < 4) {
                    className = m.javaClass.name
                    Utils.writeOutputStreamString(data, className)
                } else {
                    className = when (m) {
                        is Material -> PanelObjects.findDrawableName((m as Material).javaClass)
                        is Action -> PanelObjects.findActionName((m as Action).javaClass)
                        else -> continue
                    }
                    // An empty registry name is not written, though the object's data still
                    // follows.
                    if (className != "") Utils.writeOutputStreamString(data, className)
                }

                val id = if (m is Material)
                    m.id
                else
                    0
                m.writeObject(data)
            }
            val ids = data.toByteArray()


            jsonData.put("action", action)
            jsonData.put("objects", bytes)
            jsonData.put("materials", ids)
            jsonData.put("room", netManager.roomName)
            jsonData.put("id", netManager.id)
            jsonData.put("toAll", false)
            // Each event carries the sender's id and room, with toAll false. client must be set by
            // now, because !! throws otherwise and that error is not caught.
            netManager.client!!.emit("event", jsonData)
        } catch (e: JSONException) {
            XLog.error("emit event: " + Utils.getStackTrace(e))
        } catch (e: IOException) {
            XLog.error("emit event: " + Utils.getStackTrace(e))
        } finally {
            try {
                data.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
