/*
 * Wraps a list of file strings, empty by default.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class OcrSkip {
    public List<String> files = new ArrayList<>();
}
