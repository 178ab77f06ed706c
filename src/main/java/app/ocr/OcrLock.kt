package app.ocr

/** Monitor that serialises OCR of a page and the writing of its result row. */
class OcrLock
