package app.data

/** How the user gave a source: a URL, a short code or pasted text. */
enum class SourceInputType {
    URL, CODE, TEXT
}
