package app.ocr;

/** A note file is protected and no password, or a wrong one, was given. */
public class NotePasswordException extends Exception {
}
