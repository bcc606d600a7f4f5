package com.beldero.retrohub.data.model

/** A netplay room as listed: its code, the CRC of the game it plays, and its port. */
data class NetplayRoom(val roomId: String, val targetCrc: String, val port: Int)

/** What is known of a room's host, when anything is. */
data class NetplayRoomDetail(val hostIp: String?, val port: Int?)
