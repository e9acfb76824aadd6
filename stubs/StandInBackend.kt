/*
 * Stand-in for the PelriTor backend server, which can't be had here. It serves every path of
 * PelriTorApi on a loopback port (the JDK's HTTP server, JSON through Gson) and computes each answer
 * from the families, members, messages and call rooms that it keeps in memory. The app reaches it
 * through SessionStore's custom backend setting; push delivery is only counted, not sent.
 */
package app.pelritor.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlin.random.Random

class StandInBackend {
    class Family(val code: String, var joinLocked: Boolean = false)

    class Member(val id: Int, val familyCode: String, val displayName: String, val token: String, var pushToken: String?) {
        var lastSeenAt: String = now()
    }

    class Message(val id: Int, val senderId: Int, val recipientId: Int, val text: String) {
        val createdAt: String = now()
        var readAt: String? = null
        val reactions = linkedMapOf<Int, String>()
        val hiddenFor = mutableSetOf<Int>()
    }

    class Room(val id: Int, val name: String, val joinUrl: String, val familyCode: String) {
        val invitedMemberIds = linkedSetOf<Int>()
    }

    private class Refusal(val status: Int) : RuntimeException()

    val families = linkedMapOf<String, Family>()
    val members = linkedMapOf<Int, Member>()
    val messages = mutableListOf<Message>()
    val rooms = linkedMapOf<String, Room>()
    private var lastId = 0
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL to put in SessionStore's custom backend setting. */
    val url: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/"

    init {
        server.createContext("/api/v1/") { exchange -> respond(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun respond(exchange: HttpExchange) {
        val answer: Pair<Int, Any?> = try {
            val route = exchange.requestMethod + " " + exchange.requestURI.path.removePrefix("/api/v1/")
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            answer(route, exchange.requestURI.query.orEmpty(), body, token)
        } catch (refusal: Refusal) {
            refusal.status to mapOf("detail" to "refused")
        }
        val bytes = answer.second?.let { gson.toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (bytes == null) 204 else answer.first, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun answer(route: String, query: String, body: JsonObject, token: String?): Pair<Int, Any?> {
        fun shape(pattern: String) = Regex(pattern).matches(route)
        when (route) {
            "GET health" -> return 200 to mapOf("ok" to true)
            "POST families/generate" -> return 200 to mapOf("family_code" to unusedCode())
            "POST families" -> {
                val code = body.string("family_code")
                if (code in families) throw Refusal(409)
                families[code] = Family(code)
                return 200 to addMember(code, body)
            }
            "POST families/join" -> {
                val family = families[body.string("family_code")] ?: throw Refusal(404)
                if (family.joinLocked) throw Refusal(403)
                return 200 to addMember(family.code, body)
            }
        }
        val id = Regex("/(\\d+)").find(route)?.groupValues?.get(1)?.toInt()
        val caller = members.values.firstOrNull { it.token == token } ?: throw Refusal(401)
        caller.lastSeenAt = now()
        val family = families.getValue(caller.familyCode)
        val relatives = members.values.filter { it.familyCode == family.code }
        fun relative(id: Int?) = relatives.firstOrNull { it.id == id } ?: throw Refusal(404)
        fun message(id: Int?) = messages.firstOrNull {
            it.id == id && caller.id in setOf(it.senderId, it.recipientId) && caller.id !in it.hiddenFor
        } ?: throw Refusal(404)
        when {
            route == "PATCH families/settings" -> family.joinLocked = body.get("join_locked").asBoolean
            route == "GET members" -> return 200 to mapOf(
                "members" to relatives.map {
                    mapOf("id" to it.id, "display_name" to it.displayName, "family_code" to it.familyCode, "last_seen_at" to it.lastSeenAt)
                },
                "join_locked" to family.joinLocked,
            )
            shape("GET chats/\\d+/messages") -> {
                val peer = relative(id)
                val chat = messages.filter {
                    caller.id !in it.hiddenFor &&
                        (it.senderId == caller.id && it.recipientId == peer.id || it.senderId == peer.id && it.recipientId == caller.id)
                }
                chat.filter { it.recipientId == caller.id && it.readAt == null }.forEach { it.readAt = now() }
                return 200 to mapOf("messages" to chat.map { it.dto() })
            }
            shape("POST chats/\\d+/messages") -> {
                val peer = relative(id)
                val text = body.string("text").ifBlank { throw Refusal(400) }
                return 200 to Message(++lastId, caller.id, peer.id, text).also { messages += it }.dto()
            }
            shape("PUT chats/messages/\\d+/reaction") -> {
                val message = message(id)
                val reaction = body.get("reaction")?.takeUnless { it.isJsonNull }?.asString
                if (reaction == null) message.reactions -= caller.id else message.reactions[caller.id] = reaction
                return 200 to message.dto()
            }
            shape("DELETE chats/messages/\\d+") -> {
                val message = message(id)
                when (query) {
                    "scope=me" -> message.hiddenFor += caller.id
                    "scope=everyone" -> if (message.senderId == caller.id) messages -= message else throw Refusal(403)
                    else -> throw Refusal(400)
                }
            }
            route == "DELETE members/me" -> members -= caller.id
            shape("DELETE members/\\d+") -> members -= relative(id).id
            route == "POST calls/invite" -> {
                val callee = relative(body.get("callee_member_id").asInt).takeIf { it != caller } ?: throw Refusal(400)
                val room = openRoom(family, listOf(callee))
                return 200 to mapOf("call_id" to room.id, "room_name" to room.name, "join_url" to room.joinUrl, "delivered" to (callee.pushToken != null))
            }
            route == "POST calls/invite-all" -> {
                val callees = relatives - caller
                val room = openRoom(family, callees)
                return 200 to mapOf(
                    "room_name" to room.name,
                    "join_url" to room.joinUrl,
                    "invited_member_ids" to callees.map { it.id },
                    "delivered_count" to callees.count { it.pushToken != null },
                )
            }
            route == "POST calls/invite-room" -> {
                val roomName = URI(body.string("join_url")).path.substringAfterLast('/')
                val room = rooms[roomName]?.takeIf { it.familyCode == family.code } ?: throw Refusal(404)
                val callees = body.getAsJsonArray("callee_member_ids").map { relative(it.asInt) } - caller
                room.invitedMemberIds += callees.map { it.id }
                return 200 to mapOf("invited_member_ids" to callees.map { it.id }, "delivered_count" to callees.count { it.pushToken != null })
            }
            route == "POST devices/push-token" -> caller.pushToken = body.string("push_token")
            else -> throw Refusal(404)
        }
        return 204 to null
    }

    private fun unusedCode(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return generateSequence { (1..6).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("") }
            .first { it !in families }
    }

    private fun addMember(code: String, body: JsonObject): Map<String, Any> {
        val name = body.string("display_name").ifBlank { throw Refusal(400) }
        val pushToken = body.get("push_token")?.takeUnless { it.isJsonNull }?.asString
        val member = Member(++lastId, code, name, UUID.randomUUID().toString(), pushToken)
        members[member.id] = member
        return mapOf("auth_token" to member.token, "family_code" to code, "member_id" to member.id, "display_name" to name)
    }

    private fun openRoom(family: Family, callees: List<Member>): Room {
        val id = ++lastId
        val name = "pelritor-${family.code.lowercase()}-$id"
        val room = Room(id, name, "${url}call/$name", family.code)
        room.invitedMemberIds += callees.map { it.id }
        rooms[name] = room
        return room
    }

    private fun Message.dto() = mapOf(
        "id" to id,
        "sender_id" to senderId,
        "recipient_id" to recipientId,
        "text" to text,
        "created_at" to createdAt,
        "read_at" to readAt,
        "is_read_by_recipient" to (readAt != null),
        "expires_at" to OffsetDateTime.parse(createdAt).plusDays(7).toString(),
        "reactions" to reactions.map { (memberId, reaction) -> mapOf("member_id" to memberId, "reaction" to reaction) },
    )

    private fun JsonObject.string(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    private companion object {
        fun now(): String = OffsetDateTime.now(ZoneOffset.UTC).toString()
    }
}
