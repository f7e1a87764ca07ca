package br.com.alvolio.entrega

/** Apps de navegação que a escolha conhece; [preferenceValue] é o valor salvo em `hbx_navigation_app`. */
enum class NavigationApp(val preferenceValue: String, val label: String) {
    WAZE("waze", "Waze"),
    GOOGLE_MAPS("google_maps", "Google Maps"),
}
