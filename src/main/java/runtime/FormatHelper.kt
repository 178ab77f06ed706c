package runtime

/**
 * Singleton object with no members of its own.
 */
public object FormatHelper
