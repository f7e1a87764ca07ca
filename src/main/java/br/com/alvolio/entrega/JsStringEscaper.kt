/*
 * Turns any string into a double-quoted JavaScript string literal that is safe to place inside
 * inline script.
 */
package br.com.alvolio.entrega

object JsStringEscaper {
    private val CORES_HEX = Regex("^#[0-9a-fA-F]{6}$")
    private val CAMINHOS_INTERNOS = listOf("/planos", "/checkout", "/central")
    private val CAMINHOS_EXATOS = listOf("/login", "/entrar", "/cadastro")
    private val ESQUEMAS_INTERNOS = listOf("http", "https", "tel", "mailto", "sms", "geo", "whatsapp")
    private val HOSTS_INTERNOS = listOf("auctions.example", "www.auctions.example", "auctions.vendor.example")
    private val HOSTS_EXTERNOS = listOf("vendor.example", "www.vendor.example")
    private val URL_PARTES = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*):(?://([^/?#]*))?([^?#]*)(?:\\?([^#]*))?")
    private val CAMINHO_SEGURO = Regex("^/[A-Za-z0-9/_\\-.~%?&=+,:]*$")
    private val ID_SEGURO = Regex("^[A-Za-z0-9._:-]{1,80}$")
    private val ENTRADAS_ACOES = listOf("salvos", "avisos", "ajustes")

    fun escapeJs(valor: String): String {
        val sb = StringBuilder("\"")
        for (name in valor) {
            // Angle brackets and ampersands are written as unicode escapes so the literal cannot
            // form markup such as a closing script tag.
            when (name) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '<' -> sb.append("\\u003c")
                '>' -> sb.append("\\u003e")
                '&' -> sb.append("\\u0026")
                else -> {
                    // Control characters below 0x20 and the U+2028/U+2029 line separators are
                    // escaped, because a raw line terminator can break a JavaScript string
                    // literal.
                    if (name.code < 0x20 || name == '\u2028' || name == '\u2029') {
                        sb.append(String.format("\\u%04x", name.code))
                    } else {
                        sb.append(name)
                    }
                }
            }
        }
        return sb.append('"').toString()
    }
}
