/*
 * Sorts WebView navigation targets into BlockReason values and rewrites links onto the site
 * origin. classify parses a URL with absoluteUrl, then judges the scheme, the host, a
 * twice-decoded lowercase path and the query. sanitizePath and toSiteUrl keep only relative paths
 * that safePath accepts, and fall back to "/hoje" otherwise. The login-home read and save share
 * one preferences file and key, and both swallow exceptions.
 */
package br.com.alvolio.entrega

import android.content.Context

/**
 * Classifica os destinos de navegação da WebView e guarda a "casa" do login.
 */
object OriginWhitelist {

    // Caminhos de pagamento do site.
    val paidPaths = setOf(
        "/planos",
        "/checkout",
        "/central",
        "/pagamentos",
        "/configuracoes/plano"
    )

    // Caminhos de login e cadastro.
    val loginPaths = setOf("/login", "/entrar", "/register", "/cadastro")

    // Esquemas aceitos em links.
    val allowedSchemes = setOf("http", "https", "tel", "mailto", "sms", "geo", "whatsapp")

    // Hosts do próprio site.
    val trustedHosts = setOf("delivery.example", "www.delivery.example")

    // Esquema, autoridade, caminho e query de uma URL absoluta.
    val absoluteUrl =
        Regex("""^([a-zA-Z][a-zA-Z0-9+.-]*):(?://([^/?#]*))?([^?#]*)(?:\?([^#]*))?""")

    // Caminho relativo aceito para abrir no site.
    val safePath = Regex("""^/[A-Za-z0-9/_\-.~%?&=+,:]*$""")

    fun readLoginHome(context: Context): String? =
        runCatching {
            context.getSharedPreferences("hbx_casa_do_login", Context.MODE_PRIVATE).getString("casa", null)
        }.getOrNull()

    fun classify(url: String, origemDoSite: String): BlockReason {
        val trimmed = url.trim()
        val match = absoluteUrl.find(trimmed) ?: return BlockReason.RECUSADO
        val scheme = match.groupValues[1].lowercase()
        if (scheme !in allowedSchemes) return BlockReason.RECUSADO
        if (scheme != "http" && scheme != "https") return BlockReason.FORA
        val authority = match.groupValues[2]
        if (authority.isEmpty() || '\\' in authority) return BlockReason.FORA
        // Drops any user info up to the last '@', so "u@host:8080" gives "host:8080" and host
        // "host".
        val hostAndPort = authority.substringAfterLast('@', authority).lowercase()
        val host = hostAndPort.substringBefore(':')
        var encodedPath = match.groupValues[3]
        // Decodifica %XX duas vezes, cobrindo caminhos codificados em dobro.
        repeat(2) {
            // Two passes turn "%252F" into "%2F" and then into "/", with each %XX becoming one
            // char.
            encodedPath = Regex("%([0-9a-fA-F]{2})").replace(encodedPath) {
                ValueMapper.percentDecode.invoke(it) as CharSequence
            }
        }
        val path = encodedPath.lowercase().trimEnd('/').ifEmpty { "/" }
        val query = match.groupValues[4]
        val siteMatch = absoluteUrl.find(origemDoSite)
        val siteAuthority = (siteMatch?.groupValues?.get(2) ?: "").lowercase()
        val siteScheme = (siteMatch?.groupValues?.get(1) ?: "").lowercase()
        // && binds before ||, so this means the same authority (port included) and scheme as the
        // site, or any trusted host whatever its scheme or port.
        if (hostAndPort == siteAuthority && scheme == siteScheme || host in trustedHosts) {
            if (path == "/__hbx-app/entrar") return BlockReason.ENTREGA_DO_LOGIN
            // A paid path matches exactly or as a prefix followed by '/', so "/planosx" does not
            // count.
            if (paidPaths.any { path == it || path.startsWith("$it/") }) return BlockReason.DINHEIRO
            // A login path, or an "entrar" or "criar" query parameter, gives SESSAO; otherwise the
            // root gives RAIZ, "/leiloes" and paths under it give FORA, and every other path gives
            // NO_APP.
            if (path !in loginPaths && !hasQueryParam(query, "entrar") && !hasQueryParam(query, "criar")) {
                if (path == "/") return BlockReason.RAIZ
                if (path != "/leiloes" && !path.startsWith("/leiloes/")) return BlockReason.NO_APP
                return BlockReason.FORA
            }
            return BlockReason.SESSAO
        }
        // A host off the site gives DINHEIRO only for asaas.com or its subdomains, and FORA for
        // any other host.
        if (host != "asaas.com" && !host.endsWith(".asaas.com")) return BlockReason.FORA
        return BlockReason.DINHEIRO
    }

    fun sanitizePath(path: String?): String {
        val trimmed = (path ?: "").trim()
        if (trimmed.length <= 300 && !trimmed.startsWith("//") && safePath.matches(trimmed)) {
            return trimmed
        }
        return "/hoje"
    }

    fun isOutsideSite(url: String, origemDoSite: String): Boolean {
        val trimmed = url.trim()
        return trimmed != origemDoSite && !trimmed.startsWith("$origemDoSite/") &&
                !trimmed.startsWith("$origemDoSite?") &&
                !trimmed.startsWith("$origemDoSite#")
    }

    // Origem do site sem o "www.".
    fun siteHostNoWww(): String {
        val site = System.getProperty("entrega.site", "https://www.delivery.example").trimEnd('/')
        val index = site.indexOf("://www.")
        if (index < 0) return site
        return site.replaceRange(index, index + 7, "://").toString()
    }

    fun saveLoginHome(context: Context, home: String?) {
        runCatching {
            val editor = context.getSharedPreferences("hbx_casa_do_login", Context.MODE_PRIVATE).edit()
            // Null or blank removes the key instead of storing it, and commit writes
            // synchronously.
            if (!home.isNullOrBlank()) {
                editor.putString("casa", home)
            } else {
                editor.remove("casa")
            }
            editor.commit()
        }
    }

    fun toSiteUrl(url: String, origemDoSite: String): String {
        val trimmed = url.trim()
        // Input with no scheme, such as a relative path, maps to "/hoje"; the original host and
        // any fragment are always dropped.
        val match = absoluteUrl.find(trimmed) ?: return origemDoSite + "/hoje"
        val query = match.groupValues[4]
        val suffix = if (query.isEmpty()) "" else "?$query"
        val path = match.groupValues[3]
        return origemDoSite + sanitizePath((if (path.isEmpty()) "/" else path) + suffix)
    }

    /**
     * "entrar" and "entrar=1" match but "entrarx" does not, and an empty query matches no name.
     */
    fun hasQueryParam(query: String, name: String): Boolean =
        query.split('&').any { it == name || it.startsWith("$name=") }
}
