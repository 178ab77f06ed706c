package app.pdf

import java.io.IOException

/** A PDF could not be opened: it needs a password, or the one given is wrong. */
class PdfPasswordException(message: String?, cause: Throwable?) : IOException(message, cause)
