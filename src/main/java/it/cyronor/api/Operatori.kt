package it.cyronor.api

/** Railway undertakings by ViaggiaTreno client code (`codiceCliente`). */
object Operatori {
    val NOMI: Map<Int, String> = mapOf(
        1 to "Trenitalia",
        2 to "Trenitalia",
        4 to "Trenitalia",
        18 to "Trenitalia Tper",
        63 to "Trenord",
        64 to "TILO",
        910 to "FSE",
    )
}
