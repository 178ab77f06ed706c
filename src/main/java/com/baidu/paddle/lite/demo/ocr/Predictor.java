/*
 * Runs OCR on an Android bitmap through a native predictor and turns its output into labelled,
 * ordered text boxes. loadModel copies the model assets into the cache directory and builds
 * OCRPredictorNative from three model files, loadLabel fills wordLabels, and init chains the two
 * and sets isLoaded. runModel does warm-up passes, then one timed inference, then postprocess,
 * which builds each box's label from groups of candidate indices and sorts boxes into reading
 * order. Static state (warm-up bitmaps, the last copied model directory, a one-time setup flag) is
 * shared by every instance, while each instance keeps its own public fields.
 */
package com.baidu.paddle.lite.demo.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import ub.a_2;

public class Predictor {
    private static final String TAG = Predictor.class.getSimpleName();
    /**
     * Set by the init methods; isLoaded() also requires paddlePredictor to be non-null.
     */
    public boolean isLoaded = false;
    /**
     * Count for runModel's warm-up loop; runModel sets it to 0 afterwards, so only the first call
     * on an instance warms up.
     */
    public int warmupIterNum = 1;
    public int inferIterNum = 1;
    public int cpuThreadNum = 4;
    public String cpuPowerMode = "LITE_POWER_HIGH";
    public String modelPath = "";
    public String modelName = "";
    public OCRPredictorNative paddlePredictor = null;
    /**
     * Milliseconds of the last inference divided by inferIterNum.
     */
    public float inferenceTime = 0;
    /**
     * Index 0 holds "black", then one entry per label-file line, then " " last; only the first
     * char of an entry is used.
     */
    public Vector<String> wordLabels = new Vector<String>();
    /**
     * runModel overwrites this with the input's longest side, raised to at least 960.
     */
    public int detLongSize = 1920;
    public float scoreThreshold = 0.1f;

    public Bitmap inputImage = null, outputImage = null;
    /**
     * Written by drawResults as numbered lines of box points, label and class.
     */
    public volatile String outputResult = "";
    public float postprocessTime = 0;

    /**
     * Built once, lazily, under the Predictor.class lock; 200x600 and shared by all instances.
     */
    private static Bitmap warmupBitmap;

    /**
     * 200x150 variant, used for warm-up when the input is shorter than 150 px.
     */
    private static Bitmap littleWarmupBitmap;

    /**
     * Relative asset directory most recently copied to the cache; loading the same directory again
     * skips the copy.
     */
    private static String lastModel = "";

    /**
     * Read and written only inside synchronized(jiebaLock), so a_2.f(ctx) runs once per process.
     */
    private static Boolean loadedJieba = false;

    /**
     * Used only as a monitor object for the one-time setup in loadModel.
     */
    private static Predictor jiebaLock = new Predictor();


    /**
     * Draws on inputImage itself, since outputImage is the same bitmap, so the input must be
     * mutable (setInputImage makes such a copy).
     */
    private void drawResults(ArrayList<OcrResultModel> results) {
        StringBuffer outputResultSb = new StringBuffer("");
        for (int i = 0; i < results.size(); i++) {
            OcrResultModel result = results.get(i);

            StringBuilder sb = new StringBuilder("");
            if (result.getPoints().size() > 0) {
                sb.append("Det: ");
                for (Point p : result.getPoints()) {
                    sb.append("(").append(p.x).append(",").append(p.y).append(") ");
                }
            }
            if (result.getLabel().length() > 0) {
                sb.append("\n Rec: ").append(result.getLabel()).append(",").append(result.getConfidence());
            }
            if (result.getClsIdx() != -1) {
                sb.append(" Cls: ").append(result.getClsLabel()).append(",").append(result.getClsConfidence());
            }
            outputResultSb.append(i + 1).append(": ").append(sb.toString()).append("\n");
        }
        outputResult = outputResultSb.toString();

        // draw bitmap
        outputImage = inputImage;
        // Canvas(Bitmap) throws IllegalStateException for an immutable bitmap.
        Canvas canvas = new Canvas(outputImage);
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#3B85F5"));
        // Alpha 50 of 255 keeps the fill translucent over the text, while the stroke stays opaque.
        fillPaint.setAlpha(50);
        Paint boundPaint = new Paint();
        boundPaint.setColor(Color.parseColor("#3B85F5"));
        boundPaint.setStrokeWidth(5);
        boundPaint.setStyle(Paint.Style.STROKE);
        for (OcrResultModel result : results) {
            Path path = new Path();
            List<Point> points = result.getPoints();
            if (points.size() == 0) {
                continue;
            }
            // The path starts at point 0 and walks the points in reverse down to point 0 again,
            // closing the polygon: for p0..p3 it goes p0, p3, p2, p1, p0.
            path.moveTo(points.get(0).x, points.get(0).y);
            for (int i = points.size() - 1; i >= 0; i--) {
                Point p = points.get(i);
                path.lineTo(p.x, p.y);
            }
            canvas.drawPath(path, boundPaint);
            canvas.drawPath(path, fillPaint);
        }
    }


    /**
     * Axis-aligned bounding box of the points; an empty list gives an all-zero Rect. Example:
     * (10,20), (30,5), (15,40) give left 10, top 5, right 30, bottom 40.
     */
    public static Rect pointsToRect(List<Point> points) {
        Rect rect = new Rect();
        if (points.size() <= 0) {
            return rect;
        }
        Point p0 = points.get(0);
        rect.left = p0.x;
        rect.right = p0.x;
        rect.top = p0.y;
        rect.bottom = p0.y;
        for (Point p : points) {
            if (rect.left > p.x) {
                rect.left = p.x;
            }
            if (rect.right < p.x) {
                rect.right = p.x;
            }
            if (rect.top > p.y) {
                rect.top = p.y;
            }
            if (rect.bottom < p.y) {
                rect.bottom = p.y;
            }
        }
        return rect;
    }
    /**
     * Stable insertion sort: the line tolerance makes the comparators non-transitive, which
     * Collections.sort may reject with "Comparison method violates its general contract".
     */
    private static void sortInOrder(List<OcrResultModel> list, Comparator<OcrResultModel> c) {
        // Each element moves left past earlier ones only while the comparator returns > 0, so its
        // result depends only on pairwise compare calls; O(n²).
        for (int i = 1; i < list.size(); i++) {
            OcrResultModel m = list.get(i);
            int j = i - 1;
            for (; j >= 0 && c.compare(list.get(j), m) > 0; j--) {
                list.set(j + 1, list.get(j));
            }
            list.set(j + 1, m);
        }
    }

    /**
     * Each result's word index list is read in steps of five. The first valid group seeds one
     * string with its first candidate's char. For each later group, if its second slot is not -1,
     * every current string branches into five strings, one per candidate; otherwise only the first
     * candidate's char is appended. Once strings reach length two, the list is pruned to one
     * string before branching. Example: group one gives ["x"], group two five strings of length 2,
     * group three first prunes them to one, then branches again to five.
     */
    private ArrayList<OcrResultModel> postprocess(ArrayList<OcrResultModel> results, float scoreThreshold) {
        for (OcrResultModel result : results) {
            List rar = result.getWordIndex();
            ArrayList<StringBuffer> a_wordList = new ArrayList<>();
            int charNum = 0;
            // word indices come in groups of five candidates per character
            for (int wordIndex1=0;wordIndex1<rar.size();) {
                int wordIndex2 = (int) rar.get(wordIndex1);
                // An out-of-range first index skips the whole group of five.
                if (wordIndex2 < 0 || wordIndex2 >= wordLabels.size()) {
                    Log.e(TAG, "Word index is not in label list:" + wordIndex2);
                } else {
                    if (a_wordList.isEmpty()) {
                        a_wordList.add(new StringBuffer(""));
                        a_wordList.get(0).append(wordLabels.get(wordIndex2).charAt(0));

                    } else {
                        int index=0;
                        int minWd=99999;
                        // charNum stays 0, so the length of the first string is tested; all
                        // strings in the list grow together and share one length.
                        if (a_wordList.get(charNum).toString().length()>=2){
                            // keep only the candidate that segments into the fewest single characters
                            ArrayList<String> a_wordList_bk = new ArrayList<>();
                            for (int i=0;i<a_wordList.size();i++) {
                                // The list returned by a_2.e().d is cut down to its single-char
                                // items; the string with the fewest such items wins, ties keep the
                                // earlier one, and a string whose count equals its own length is
                                // never picked; with no pick, index stays 0.
                                a_wordList_bk = a_2.e().d(a_wordList.get(i).toString());
                                a_wordList_bk.removeIf(s -> s.length() > 1);
                                if (minWd>a_wordList_bk.size()) {
                                    if (a_wordList_bk.size()!=a_wordList.get(i).toString().length()){
                                        minWd=a_wordList_bk.size();
                                        index=i;
                                    }

                                }
                            }
                            if (index!=99999){
                                StringBuffer saver=a_wordList.get(index);
                                // After this the list holds only the chosen string.
                                a_wordList.removeAll(a_wordList);
                                a_wordList.add(saver);
                            }

                        }
                        ArrayList<StringBuffer> a_wordList_new = new ArrayList<>();
                        // Reads the group's second slot and, when branching, all five slots, so
                        // each group needs all five entries present.
                        if ((int) rar.get(wordIndex1 + 1) != -1) {

                            for (int j = 0; j < a_wordList.size(); j++) {
                                for (int i = 0; i < 5; i++) {
                                    a_wordList_new.add(new StringBuffer(a_wordList.get(j).toString()).append(wordLabels.get((int) rar.get(wordIndex1+i)).charAt(0)));
                                }
                            }
                            a_wordList.removeAll(a_wordList);
                            a_wordList=a_wordList_new;
                        } else {
                            for (int j = 0; j < a_wordList.size(); j++) {
                                a_wordList.get(j).append(wordLabels.get(wordIndex2).charAt(0));
                            }
                        }
                    }


                }
                // Advances one group of five whether or not the group was used.
                wordIndex1=wordIndex1+5;
            }
            // Final choice uses the same fewest-single-char count, without the length exclusion.
            ArrayList<String> a_wordList_bk = new ArrayList<>();
            int minWd=99999;
            int index=0;
            for (int i=0;i<a_wordList.size();i++) {
                a_wordList_bk = a_2.e().d(a_wordList.get(i).toString());
                a_wordList_bk.removeIf(s -> s.length() > 1);
                if (minWd>a_wordList_bk.size()) {
                    minWd=a_wordList_bk.size();
                    index=i;
                }
            }
            // The list is still empty when no group had a valid first index.
            if (a_wordList.isEmpty()){
                result.setLabel("");
            }else{
                result.setLabel(a_wordList.get(index).toString());
            }

            // Class index 1 becomes label "180"; any other value becomes "0".
            result.setClsLabel(result.getClsIdx()==1.f ? "180" : "0");
        }
        if (!results.isEmpty()) {
            // Boxes whose vertical centres differ by at most a quarter of the taller box height
            // are one line and ordered by left edge. Example: heights 40 and 30 give tolerance
            // max(20,15)/2 = 10; centres 100 and 108 are one line, centres 100 and 115 are not.
            sortInOrder(results, new Comparator<OcrResultModel>() {
                public int compare(OcrResultModel o1, OcrResultModel o2) {
                    Rect rect1 = pointsToRect(o1.getPoints());
                    Rect rect2 = pointsToRect(o2.getPoints());
                    int linePixelError = Math.max(rect1.height()/2, rect2.height()/2)/2;
                    int line1 = (rect1.top + rect1.bottom)/2;
                    int line2 = (rect2.top + rect2.bottom)/2;
                    if (line1 - line2 > linePixelError) {
                        return 1;
                    } else if (line2 - line1 > linePixelError) {
                        return -1;
                    } else if (rect1.left > rect2.left) {
                        return 1;
                    }
                    return -1;
                }

            });
        }
        return results;
    }

    /**
     * Drops results below scoreThreshold or with NaN confidence, maps each word index to its
     * label's first char (a space when out of range), and sorts by vertical line with the same
     * tolerance as postprocess.
     */
    private ArrayList<OcrResultModel> postprocess_bk(ArrayList<OcrResultModel> results, float scoreThreshold) {
        ArrayList<OcrResultModel> filterResults = new ArrayList<OcrResultModel>();
        XLog.dbg("postprocess: " + results.size());
        for (OcrResultModel r : results) {
            if (r.getConfidence() < scoreThreshold || Float.isNaN(r.getConfidence())) {
                continue;
            }
            filterResults.add(r);
            StringBuffer word = new StringBuffer();
            for (int index : r.getWordIndex()) {
                if (index >= 0 && index < wordLabels.size()) {
                    word.append(wordLabels.get(index).charAt(0));
                } else {
                    word.append(" ");
                }
            }
            XLog.dbg("# " + word.toString() + ", " + r.getConfidence());
            r.setLabel(word.toString());

            r.setClsLabel(r.getClsIdx()==1.f ? "180" : "0");
        }
        if (!filterResults.isEmpty()) {
            sortInOrder(filterResults, new Comparator<OcrResultModel>() {
                public int compare(OcrResultModel o1, OcrResultModel o2) {
                    Rect rect1 = pointsToRect(o1.getPoints());
                    Rect rect2 = pointsToRect(o2.getPoints());
                    int linePixelError = Math.max(rect1.height()/2, rect2.height()/2)/2;
                    int line1 = (rect1.top + rect1.bottom)/2;
                    int line2 = (rect2.top + rect2.bottom)/2;
                    if (line1 - line2 > linePixelError) {
                        return 1;
                    } else if (line2 - line1 > linePixelError) {
                        return -1;
                    } else {
                        return 1;
                    }
                }

            });
        }
        return filterResults;
    }

    public String cpuPowerMode() {
        return cpuPowerMode;
    }

    public int cpuThreadNum() {
        return cpuThreadNum;
    }

    public float inferenceTime() {
        return inferenceTime;
    }

    /**
     * Uses useOpencl = 1 and the instance's current thread count and power mode.
     */
    public boolean init(Context appCtx, String modelPath, String labelPath) {
        return init(appCtx, modelPath, labelPath, 1, cpuThreadNum, cpuPowerMode);
    }

    public Bitmap inputImage() {
        return inputImage;
    }

    public boolean isLoaded() {
        return paddlePredictor != null && isLoaded;
    }

    /**
     * Clears the list first, so a failure leaves it partly filled. Lines are split on "\n", so
     * label-file line k maps to index k after the leading "black". Any exception is logged and
     * gives false.
     */
    public boolean loadLabel(Context appCtx, String labelPath) {
        wordLabels.clear();
        wordLabels.add("black");
        try {
            InputStream assetsInputStream = appCtx.getAssets().open(labelPath);
            int available = assetsInputStream.available();
            byte[] lines = new byte[available];
            assetsInputStream.read(lines);
            assetsInputStream.close();
            String words = new String(lines);
            String[] contents = words.split("\n");
            for (String content : contents) {
                wordLabels.add(content);
            }
            wordLabels.add(" ");
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Releases the current model before checking modelDir, so even a false return leaves the
     * instance unloaded. A path starting with "/" is used as is; any other path is an asset
     * directory, copied to cacheDir/modelDir. The directory must contain det_db.nb, rec_crnn.nb
     * and cls.nb.
     */
    public boolean loadModel(Context ctx, String modelDir, int useOpencl, int cpuThreadNum, String cpuPowerMode) {


        synchronized (jiebaLock) {
            if (!loadedJieba) {
                a_2.f(ctx);
            }

            loadedJieba = true;
        }

        XLog.dbg("load ocr: " + cpuThreadNum);

        releaseModel();
        String realPath = modelDir;
        if (modelDir.isEmpty()) {
            return false;
        }
        // modelDir is non-empty here, so substring(0, 1) cannot throw.
        if (modelDir.substring(0, 1).equals("/") == false) {
            realPath = ctx.getCacheDir() + "/" + modelDir;
            if (!lastModel.equals(modelDir)) {
                PaddleUtils.copyDirectoryFromAssets(ctx, modelDir, realPath);
                lastModel = modelDir;
            }
        }
        if (realPath.isEmpty()) {
            return false;
        }
        OCRPredictorNative.Config config = new OCRPredictorNative.Config();
        config.useOpencl = useOpencl;
        config.cpuThreadNum = cpuThreadNum;
        config.cpuPower = cpuPowerMode;
        config.detModelFilename = realPath + File.separator + "det_db.nb";
        config.recModelFilename = realPath + File.separator + "rec_crnn.nb";
        config.clsModelFilename = realPath + File.separator + "cls.nb";
        paddlePredictor = new OCRPredictorNative(config);
        // Set after releaseModel, which had reset these to defaults.
        this.cpuThreadNum = cpuThreadNum;
        this.cpuPowerMode = cpuPowerMode;
        this.modelPath = realPath;
        // Last path segment, e.g. "ocr" for ".../cache/ocr".
        this.modelName = realPath.substring(realPath.lastIndexOf("/") + 1);

        return true;
    }

    public String modelName() {
        return modelName;
    }

    public String modelPath() {
        return modelPath;
    }

    public Bitmap outputImage() {
        return outputImage;
    }

    public String outputResult() {
        return outputResult;
    }

    public float postprocessTime() {
        return postprocessTime;
    }

    private long lastRunTime = 0;

    /**
     * Destroys the native predictor and resets thread count, power mode and paths to defaults;
     * wordLabels and the warm-up bitmaps are kept.
     */
    public void releaseModel() {
        XLog.dbg("releaseModel: " + (paddlePredictor != null));
        if (paddlePredictor != null) {
            paddlePredictor.destory();
            paddlePredictor = null;
        }
        isLoaded = false;
        inputImage = null;

        cpuThreadNum = 4;
        cpuPowerMode = "LITE_POWER_HIGH";
        modelPath = "";
        modelName = "";
    }

    /**
     * Takes the bitmap without copying, unlike setInputImage, and runs detection, classification
     * and recognition.
     */
    public List<OcrResultModel> runMode(Bitmap bitmap, float scoreThreshold) {
        inputImage = bitmap;
        return this.runModel(1, 1, 1, scoreThreshold);
    }

    public List<OcrResultModel> runModel(int useDet, int useCls, int useRec, float scoreThreshold) {
        // Returns null rather than an empty list when there is no image or no model.
        if (inputImage == null || !isLoaded()) {
            return null;
        }

        int w = inputImage.getWidth();
        int h = inputImage.getHeight();
        detLongSize = Math.max(inputImage.getHeight(), inputImage.getWidth());

        long beginTime = Utils.currentTime();
        for (int i = 0; i < warmupIterNum; i++) {
            synchronized (Predictor.class) {
            if (warmupBitmap == null) {
                warmupBitmap = Bitmap.createBitmap(200, 600, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas();
                canvas.setBitmap(warmupBitmap);

                Paint pen = new Paint();
                pen.setColor(Color.BLACK);

                canvas.drawColor(Color.WHITE);
                pen.setStrokeWidth(3);
                pen.setTextSize(25);
                canvas.drawText("中文识别warm up", 0, 150, pen);
                canvas.drawText("中文识别warm up", 0, 350, pen);
                canvas.drawText("中文识别warm up", 0, 250, pen);
                canvas.drawText("*##!@是啥样", 0, 117, pen);
                canvas.drawText("*##!@是啥样", 0, 77, pen);
                canvas.drawText("中文识别warm up", 0, 50, pen);
                canvas.drawText("AFE标签warm up", 0, 25, pen);

                littleWarmupBitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);

                Canvas littleWarmupCanvas = new Canvas();
                littleWarmupCanvas.setBitmap(littleWarmupBitmap);

                littleWarmupCanvas.drawText("*##!@是啥样", 0, 77, pen);
                littleWarmupCanvas.drawText("中文识别warm up", 0, 50, pen);
                littleWarmupCanvas.drawText("AFE标签warm up", 0, 25, pen);
            }
            }

            // Inputs taller than 600 px warm up on the 200x600 bitmap, those shorter than 150 px
            // on the small one, others on the input itself.
            Bitmap curWarmupBitmap = warmupBitmap;
            if (h > 600) {
                curWarmupBitmap = warmupBitmap;
            } else if (h < 150) {
                curWarmupBitmap = littleWarmupBitmap;
            } else {
                curWarmupBitmap = inputImage;
            }


            paddlePredictor.runImage(curWarmupBitmap, detLongSize, useDet, useCls, useRec);

            long curTime = Utils.currentTime();
            long costTime = curTime - beginTime;

            // keep warming up until a minimum time has been spent
            if (costTime < 120) {
                // i = -1 becomes 0 after the loop's i++, so warm-up repeats until 120 ms have
                // passed since beginTime, or 500 ms for images taller than 400 px. Example: h =
                // 800 with 200 ms per pass exits after the third pass, at 600 ms.
                i = -1;
            }

            if (h > 400 && costTime < 500) {
                i = -1;
            }
        }
        warmupIterNum = 0;

        Date start = new Date();
        // Example: a 640x480 image gives a longest side of 640, which is raised to 960.
        if (detLongSize < 960) {
            detLongSize = 960;
        }
        ArrayList<OcrResultModel> results = paddlePredictor.runImage(inputImage, detLongSize, useDet, useCls, useRec);
        lastRunTime = Utils.currentTime();
        Date end = new Date();

        // Only one inference runs, so this is its full time when inferIterNum is 1.
        inferenceTime = (end.getTime() - start.getTime()) / (float) inferIterNum;
        results = postprocess(results, scoreThreshold);
        Log.i(TAG, "[stat] Inference Time: " + inferenceTime + " ;Box Size " + results.size() + ", imageSize: " + inputImage.getWidth() + ", " + inputImage.getHeight() + ", detLongSize:" + detLongSize);
        return results;
    }

    /**
     * A null image is ignored and the previous input kept; the copy is mutable ARGB_8888 so
     * drawResults can paint on it.
     */
    public void setInputImage(Bitmap image) {
        if (image == null) {
            return;
        }
        inputImage = image.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * isLoaded ends true only if both the model and the labels load; labels are not read when the
     * model fails.
     */
    public boolean init(Context appCtx, String modelPath, String labelPath, int useOpencl, int cpuThreadNum, String cpuPowerMode) {
        isLoaded = loadModel(appCtx, modelPath, useOpencl, cpuThreadNum, cpuPowerMode);
        if (!isLoaded) {
            return false;
        }
        isLoaded = loadLabel(appCtx, labelPath);
        return isLoaded;
    }


    /**
     * detLongSize and scoreThreshold are stored only after a successful init; runModel still
     * recomputes detLongSize from each image.
     */
    public boolean init(Context appCtx, String modelPath, String labelPath, int useOpencl, int cpuThreadNum, String cpuPowerMode, int detLongSize, float scoreThreshold) {
        isLoaded = init(appCtx, modelPath, labelPath, useOpencl, cpuThreadNum, cpuPowerMode);
        if (!isLoaded) {
            return false;
        }
        this.detLongSize = detLongSize;
        this.scoreThreshold = scoreThreshold;
        return true;
    }
}
