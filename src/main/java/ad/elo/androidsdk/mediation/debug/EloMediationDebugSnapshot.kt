/*
 * What the mediation did last: the registered networks and the outcome of the last round for each
 * network, with the winner.
 */
package ad.elo.androidsdk.mediation.debug

data class EloMediationDebugSnapshot(
    val networkIds: List<String>,
    val lastRound: Round?,
) {
    data class Round(val outcomes: Map<String, Outcome>, val winnerNetworkId: String?)

    sealed interface Outcome {
        data class Bid(val cpm: Double) : Outcome

        data object NoBid : Outcome

        data class Error(val message: String) : Outcome
    }
}
