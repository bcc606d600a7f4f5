/*
 * Builds a shared-ROM download request from a room and its optional detail, passes it to
 * RomShareProtocol.fetchToEphemeral, and returns that call's Result as is.
 */
package com.beldero.retrohub

import android.content.Context
import com.beldero.retrohub.data.model.NetplayRoom
import com.beldero.retrohub.data.model.NetplayRoomDetail
import com.beldero.retrohub.player.RomShareProtocol
import java.io.File

/**
 * Fetch the shared ROM of the room into the ephemeral store. The host IP and
 * port come from the room detail when one is known; otherwise no host IP is
 * passed and the room's own port is used.
 */
internal suspend fun fetchSharedRoom(
    context: Context,
    relay: String,
    room: NetplayRoom,
    detail: NetplayRoomDetail?,
): Result<Pair<File, String>> {
    // A null detail sends a null hostIp and room.port. With a detail, its port wins unless it is
    // null, in which case room.port is used.
    return RomShareProtocol.fetchToEphemeral(
        context = context,
        relayBaseUrl = relay,
        roomId = room.roomId,
        wantCrc = room.targetCrc,
        hostIp = detail?.hostIp,
        port = detail?.port ?: room.port,
    )
}
