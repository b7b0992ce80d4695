package games.my.mrgs.authentication.mygames.internal.api

import games.my.mrgs.internal.MRGSHost

/**
 * Calls the MyGames endpoints of the given project on the SDK's host.
 */
internal class ServerApiImp(
    private val projectId: String,
    private val host: MRGSHost
)
