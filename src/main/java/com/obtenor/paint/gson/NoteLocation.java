/*
 * Points at a place in a note by note id, page id and ShapeMatrix, plus a display name. equals and
 * hashCode use only the first three, so two locations that differ only in name are equal and
 * collide as set members or map keys.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.core.ShapeMatrix;

import java.util.Objects;

public class NoteLocation {
    public String noteId = "";

    public String pageId = "";

    public ShapeMatrix shapeMatrix = new ShapeMatrix();

    public String name = "";

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NoteLocation that = (NoteLocation) o;
        return noteId.equals(that.noteId) &&
                pageId.equals(that.pageId) &&
                shapeMatrix.equals(that.shapeMatrix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(noteId, pageId, shapeMatrix);
    }
}
