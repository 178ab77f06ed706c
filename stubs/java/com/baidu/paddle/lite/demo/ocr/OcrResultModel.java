// Stand-in for the Paddle-Lite OCR demo's result model (outside code, not served), filled by the OCRPredictorNative stand-in.
package com.baidu.paddle.lite.demo.ocr;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Paddle-Lite OCR demo's result of one text line: its box corners, the label indices of its
 * characters (five candidates per character, -1 = none), label and confidences.
 */
public class OcrResultModel {
    private final List<Point> points = new ArrayList<>();
    private final List<Integer> wordIndex = new ArrayList<>();
    private String label = "";
    private float confidence;
    private float clsIdx = -1;
    private String clsLabel = "";
    private float clsConfidence;

    public void addPoints(int x, int y) {
        points.add(new Point(x, y));
    }

    public void addWordIndex(int index) {
        wordIndex.add(index);
    }

    public List<Point> getPoints() {
        return points;
    }

    public List<Integer> getWordIndex() {
        return wordIndex;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public float getClsIdx() {
        return clsIdx;
    }

    public void setClsIdx(float clsIdx) {
        this.clsIdx = clsIdx;
    }

    public String getClsLabel() {
        return clsLabel;
    }

    public void setClsLabel(String clsLabel) {
        this.clsLabel = clsLabel;
    }

    public float getClsConfidence() {
        return clsConfidence;
    }

    public void setClsConfidence(float clsConfidence) {
        this.clsConfidence = clsConfidence;
    }
}
