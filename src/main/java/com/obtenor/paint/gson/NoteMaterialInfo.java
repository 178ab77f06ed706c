/*
 * Pairs an optional NoteLinks and an optional MindMapTarget; both start as null.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.drawable.MindMapTarget;

public class NoteMaterialInfo {
    public NoteLinks link = null;
    public MindMapTarget mind = null;
}
