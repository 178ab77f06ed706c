/*
 * Holds an eraser stroke as data only: a mode, a size, a paint copy and the touched points. It
 * draws nothing, reports empty bounds and ignores transforms. The point list is appended to the
 * base material's serialized form and read back in the same order.
 */
package com.obtenor.paint.drawable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import binary.DataReader;
import binary.DataWriter;
import data.TouchPoint;

import com.obtenor.paint.core.ShapeMatrix;
import com.obtenor.paint.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class Eraser extends Material {
    public int mode;

    public int size;

    public ArrayList<PointF> points = new ArrayList<>();

    public Paint paint;

    public Eraser() {
        super();
    }

    public void addPoint(float x, float y) {
        // TouchPoint is stored in the PointF list, so it must extend PointF.
        points.add(new TouchPoint(x, y));
    }

    /**
     * Returns null when no point has been added.
     */
    public PointF getLastPoint() {
        if (points.size() >= 1) {
            return points.get(points.size() - 1);
        }
        return null;
    }

    public Eraser(int mode, int size, Paint paint) {
        super(null);
        this.mode = mode;
        this.size = size;
        // Copied, so later changes to the caller's Paint do not affect this eraser.
        this.paint = new Paint(paint);
    }

    @Override
    public void doTransform(ShapeMatrix mm) {

    }

    @Override
    public void transform(Matrix m) {
    }

    @Override
    public void transform(ShapeMatrix m) {
    }

    @Override
    public void undoTransform(ShapeMatrix mm) {

    }

    @Override
    public void draw(Canvas canvas, ShapeMatrix matrix) {

    }

    @Override
    public Rect rect() {
        return new Rect(0, 0, 0, 0);
    }

    @Override
    public boolean writeObject(DataWriter stream) throws IOException {
        if (!super.writeObject(stream)) {
            return false;
        }

        // After the base data come a point count, then x and y for each point in list order.
        int size = points.size();
        stream.write(Utils.intToByteArray(size));

        for (int i = 0; i < size; i++) {
            PointF pointF = this.points.get(i);
            stream.write(Utils.floatToByte(pointF.x));
            stream.write(Utils.floatToByte(pointF.y));

        }
        return true;

    }

    @Override
    public boolean readObject(DataReader stream) throws IOException {
        byte[] bytes = new byte[4];

        if (!super.readObject(stream)) {
            return false;
        }

        // Mirrors writeObject: a count, then that many x,y pairs, appended to any points already
        // held. The 4-byte buffer is reused for every value.
        int size = Utils.readInputStreamInt(stream, bytes);

        for (int i = 0; i < size; i++) {
            PointF pointF = new PointF();
            pointF.x = Utils.readInputStreamFloat(stream, bytes);
            pointF.y = Utils.readInputStreamFloat(stream, bytes);
            points.add(pointF);
        }
        return true;
    }
}
