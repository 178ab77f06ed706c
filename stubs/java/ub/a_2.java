package ub;

import android.content.Context;

import com.huaban.analysis.jieba.JiebaSegmenter;

import java.util.ArrayList;

/**
 * Stand-in for jieba-android's JiebaSegmenter under its obfuscated name (f = init, e = the singleton,
 * d = getDividedString), handing the segmenting on to the served jieba-analysis package, which
 * loads its dictionary from its own jar.
 */
public class a_2 {
    private static a_2 instance;
    private JiebaSegmenter segmenter;

    /** Loads the dictionary once; the Context is not needed by jieba-analysis. */
    public static synchronized void f(Context context) {
        e();
    }

    public static synchronized a_2 e() {
        if (instance == null) {
            instance = new a_2();
            instance.segmenter = new JiebaSegmenter();
        }
        return instance;
    }

    /** The words of s, in order (jieba's accurate mode, HMM on). */
    public ArrayList<String> d(String s) {
        return new ArrayList<>(segmenter.sentenceProcess(s));
    }
}
