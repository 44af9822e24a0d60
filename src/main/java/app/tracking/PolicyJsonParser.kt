/*
 * Validates policy JSON by walking it with a single cursor, position, that every method advances.
 * parseValue dispatches on the next character and recurses into objects and arrays, while depth
 * counts the containers currently open. Failures surface as IllegalArgumentException or
 * IllegalStateException carrying a short code. Only strings are decoded, through JSONTokener;
 * other values are checked and skipped.
 */
package app.tracking

import org.json.JSONTokener

// Strict JSON scanner: rejects duplicate object keys, invalid escapes and nesting deeper than 24 levels.
class PolicyJsonParser(val text: String) {
    var position = 0
    var depth = 0
    /**
     * Scans to the closing quote checking each escape, then hands the exact quoted slice to
     * JSONTokener so escapes are decoded, for example the six characters "a\n" become a and a
     * newline.
     */
    fun parseString(): String {
        skipWhitespace()
        val start = position
        expect('"')
        while (true) {
            if (position >= text.length) error("policy_json_unterminated_string")
            val ch = text[position++]
            if (ch == '"') break
            // Raw characters below space must be escaped in JSON, so they are rejected here.
            require(ch >= ' ') { "policy_json_control_character" }
            if (ch == '\\') {
                require(position < text.length) { "policy_json_escape" }
                when (text[position++]) {
                    '"', '/', '\\', 'b', 'f', 'n', 'r', 't' -> Unit
                    'u' -> repeat(4) {
                        require(position < text.length && text[position] in "0123456789abcdefABCDEF") { "policy_json_unicode" }
                        position += 1
                    }
                    else -> error("policy_json_escape")
                }
            }
        }
        return JSONTokener(text.substring(start, position)).nextValue() as String
    }

    fun parseValue() {
        skipWhitespace()
        require(position < text.length) { "policy_json_incomplete" }
        when (text[position]) {
            '"' -> parseString()
            '{' -> {
                // Incrementing before the check means the 25th nested container fails.
                require(++depth <= 24) { "policy_json_depth" }
                expect('{')
                if (!consume('}')) {
                    val keys = mutableSetOf<String>()
                    while (true) {
                        // Keys are compared after decoding, so two escaped spellings of the same
                        // key still count as duplicates.
                        require(keys.add(parseString())) { "policy_duplicate_key" }
                        expect(':')
                        parseValue()
                        if (!consume(',')) break
                    }
                    expect('}')
                }
                depth -= 1
            }
            '[' -> {
                require(++depth <= 24) { "policy_json_depth" }
                expect('[')
                if (!consume(']')) {
                    // Empty arrays were handled above, so a trailing comma such as [1,] makes the
                    // next parseValue fail with policy_json_number.
                    do parseValue() while (consume(','))
                    expect(']')
                }
                depth -= 1
            }
            't' -> expectLiteral("true")
            'f' -> expectLiteral("false")
            'n' -> expectLiteral("null")
            else -> {
                // matchAt anchors at the cursor; any other character, such as a stray bracket,
                // fails here. For 01 only 0 matches, leaving 1 for the caller's next expect to
                // reject.
                val match = NUMBER_PATTERN.matchAt(text, position) ?: error("policy_json_number")
                position += match.value.length
            }
        }
    }

    fun skipWhitespace() {
        while (position < text.length && text[position] in " \t\r\n") position += 1
    }

    fun consume(ch: Char): Boolean {
        skipWhitespace()
        if (position < text.length && text[position] == ch) {
            position += 1
            return true
        }
        return false
    }

    fun expect(ch: Char) {
        require(consume(ch)) { "policy_json_invalid" }
    }

    fun expectLiteral(literal: String) {
        // Only the literal's letters are checked; the caller's next expect decides what may follow
        // them.
        require(text.startsWith(literal, position)) { "policy_json_literal" }
        position += literal.length
    }

    companion object {
        val NUMBER_PATTERN = Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")
    }
}
