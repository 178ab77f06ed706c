/*
 * Recognises text by writing the bitmap to a temporary PNG and running the tesseract command on
 * it, rather than running Paddle-Lite's native models. Only the label list beside the recognition
 * model is read; it maps each recognised character to a label index.
 */
package com.baidu.paddle.lite.demo.ocr;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Paddle-Lite OCR engine (libNative, not served). It hands the recognising on to
 * the tesseract command (Debian's tesseract-ocr), run as a process, and answers in the engine's
 * shape: one result per text line, its four corners, and per character five label indices into
 * the label list beside the models (the top candidate, then -1: tesseract gives no alternatives).
 */
public class OCRPredictorNative {

    public static class Config {
        public int useOpencl;
        public int cpuThreadNum;
        public String cpuPower;
        public String detModelFilename;
        public String recModelFilename;
        public String clsModelFilename;
    }

    private static String languages;
    private final Map<Character, Integer> labelIndex = new HashMap<>();
    private int spaceIndex;

    /**
     * useOpencl, cpuThreadNum, cpuPower and the detection and classifier model names are never
     * read here, whereas Paddle-Lite uses them to set up its native predictor.
     */
    public OCRPredictorNative(Config config) {
        // the label list as Predictor.loadLabel numbers it: 0 = "black", its lines, then " "
        File labels = new File(new File(config.recModelFilename).getParentFile(),
                new File(PaddleUtils.assetlabelFilePath).getName());
        int i = 1;
        try {
            for (String line : new String(Files.readAllBytes(labels.toPath()), StandardCharsets.UTF_8).split("\n")) {
                if (!line.isEmpty() && !labelIndex.containsKey(line.charAt(0))) {
                    labelIndex.put(line.charAt(0), i);
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        spaceIndex = i;
    }

    private static synchronized String languages() {
        if (languages == null) {
            languages = "eng";
            try {
                String list = run("tesseract", "--list-langs");
                if (list.contains("\nchi_sim")) {
                    languages = list.contains("\neng") ? "chi_sim+eng" : "chi_sim";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return languages;
    }

    private static String run(String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
        // one OpenMP thread: on a busy machine tesseract's spinning threads take minutes for a page
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        Process process = builder.start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
        }
        process.waitFor();
        return out.toString();
    }

    private static boolean isCjk(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }

    /** Recognises the text lines of the image; points are in the image's own pixels. */
    public ArrayList<OcrResultModel> runImage(Bitmap originalImage, int max_size_len, int run_det, int run_cls, int run_rec) {
        // max_size_len and the run_det, run_cls and run_rec switches have no effect here, whereas
        // Paddle-Lite scales the image to max_size_len and runs only the stages that are switched
        // on.
        ArrayList<OcrResultModel> results = new ArrayList<>();
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                originalImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            String tsv = run("tesseract", png.getAbsolutePath(), "stdout", "-l", languages(), "tsv");
            // columns: level page block par line word left top width height conf text
            Map<String, int[]> boxes = new LinkedHashMap<>();
            Map<String, StringBuilder> texts = new HashMap<>();
            Map<String, float[]> confs = new HashMap<>();
            for (String row : tsv.split("\n")) {
                String[] c = row.split("\t", -1);
                if (c.length < 12 || !c[0].matches("[45]")) {
                    continue;
                }
                String key = c[2] + "." + c[3] + "." + c[4];
                if (c[0].equals("4")) {
                    boxes.put(key, new int[]{Integer.parseInt(c[6]), Integer.parseInt(c[7]),
                            Integer.parseInt(c[8]), Integer.parseInt(c[9])});
                    texts.put(key, new StringBuilder());
                    confs.put(key, new float[2]);
                    continue;
                }
                String word = c[11].trim();
                StringBuilder text = texts.get(key);
                if (word.isEmpty() || text == null) {
                    continue;
                }
                if (text.length() > 0 && !(isCjk(text.charAt(text.length() - 1)) && isCjk(word.charAt(0)))) {
                    text.append(' ');
                }
                text.append(word);
                confs.get(key)[0] += Float.parseFloat(c[10]);
                confs.get(key)[1]++;
            }
            for (Map.Entry<String, int[]> line : boxes.entrySet()) {
                String text = texts.get(line.getKey()).toString();
                if (text.isEmpty()) {
                    continue;
                }
                int[] b = line.getValue();
                OcrResultModel model = new OcrResultModel();
                model.addPoints(b[0], b[1]);
                model.addPoints(b[0] + b[2], b[1]);
                model.addPoints(b[0] + b[2], b[1] + b[3]);
                model.addPoints(b[0], b[1] + b[3]);
                for (int k = 0; k < text.length(); k++) {
                    char ch = text.charAt(k);
                    Integer index = ch == ' ' ? Integer.valueOf(spaceIndex) : labelIndex.get(ch);
                    if (index == null) {
                        continue;
                    }
                    model.addWordIndex(index);
                    for (int n = 0; n < 4; n++) {
                        model.addWordIndex(-1);
                    }
                }
                float[] conf = confs.get(line.getKey());
                model.setConfidence(conf[0] / conf[1] / 100f);
                // Class 0 with confidence 1 is fixed here, where Paddle-Lite's angle classifier
                // gives its own class and score.
                model.setClsIdx(0);
                model.setClsConfidence(1f);
                results.add(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (png != null) {
                png.delete();
            }
        }
        return results;
    }

    public void destory() {
        labelIndex.clear();
    }
}
