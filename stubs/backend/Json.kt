// Part of the backend stand-in: the small JSON reader/writer it uses
// (org.json is only on the Android classpath, and the stand-in also runs on a plain JVM).
package stub.backend

object Json {
    fun parse(text: String): Any? = Reader(text).run { val v = value(); space(); require(i == s.length) { "JSON: trailing text at $i" }; v }

    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is Boolean, is Int, is Long -> out.append(value)
            is Number -> out.append(value.toDouble().let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() })
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { n, (k, v) -> if (n > 0) out.append(','); write(k.toString(), out); out.append(':'); write(v, out) }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { n, v -> if (n > 0) out.append(','); write(v, out) }
                out.append(']')
            }
            else -> {
                out.append('"')
                for (c in value.toString()) when {
                    c == '"' -> out.append("\\\"")
                    c == '\\' -> out.append("\\\\")
                    c == '\n' -> out.append("\\n")
                    c == '\r' -> out.append("\\r")
                    c == '\t' -> out.append("\\t")
                    c < ' ' -> out.append("\\u%04x".format(c.code))
                    else -> out.append(c)
                }
                out.append('"')
            }
        }
    }

    private class Reader(val s: String) {
        var i = 0

        fun space() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun value(): Any? {
            space()
            require(i < s.length) { "JSON: unexpected end" }
            return when (val c = s[i]) {
                '{' -> {
                    i++
                    val map = LinkedHashMap<String, Any?>()
                    space()
                    if (s[i] == '}') i++ else do {
                        space()
                        val key = string()
                        space(); expect(':')
                        map[key] = value()
                        space()
                    } while (next('}'))
                    map
                }
                '[' -> {
                    i++
                    val list = ArrayList<Any?>()
                    space()
                    if (s[i] == ']') i++ else do {
                        list.add(value())
                        space()
                    } while (next(']'))
                    list
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> {
                    require(c == '-' || c.isDigit()) { "JSON: unexpected '$c' at $i" }
                    val start = i
                    while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
                    val text = s.substring(start, i)
                    text.toLongOrNull() ?: text.toDouble()
                }
            }
        }

        fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                val c = s[i++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> when (val e = s[i++]) {
                        'n' -> out.append('\n'); 't' -> out.append('\t'); 'r' -> out.append('\r')
                        'b' -> out.append('\b'); 'f' -> out.append('\u000c')
                        'u' -> { out.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> out.append(e)
                    }
                    else -> out.append(c)
                }
            }
        }

        // Reads ',' (more follows) or the closing bracket.
        fun next(end: Char): Boolean {
            val c = s[i++]
            require(c == ',' || c == end) { "JSON: expected , or $end at ${i - 1}" }
            return c == ','
        }

        fun expect(c: Char) { require(i < s.length && s[i] == c) { "JSON: expected '$c' at $i" }; i++ }

        fun word(w: String, v: Any?): Any? { require(s.startsWith(w, i)) { "JSON: bad literal at $i" }; i += w.length; return v }
    }
}
