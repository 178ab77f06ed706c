/*
 * Names the splash, bookshelf and reading screens as a closed set of values.
 */
package app.storage

enum class Screen {
    SPLASH,
    BOOK_SHELF,
    READING,
}
