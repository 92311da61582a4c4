/*
 * Serves an in-memory account backend. handle takes each request under the instance lock and
 * answers the open paths first: register, login, password reset, announcements, polls and update
 * info. It runs POST /admin/ paths without a token and sends every other /api/ path through a
 * bearer-token lookup into authed. All state lives in fields that only code holding that same lock
 * touches, and the public seeding methods take it too, so a test can seed or inspect while
 * requests run. Users, announcements and messages draw ids from one shared counter, and every
 * reply is built by ok or fail.
 */
package com.pelnotra.stubs

import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.UUID

/**
 * Stand-in for the app's account server (the backend that AccountApi, PollApi and the update check
 * talk to), keeping everything in memory. Every answer is `{"code", "message", "data"}`; an error
 * also carries its code as the HTTP status.
 *
 * App endpoints: POST /api/auth/register, /api/auth/login, /api/auth/logout,
 * /api/auth/forgot-password; GET|PUT /api/auth/profile; GET /api/announcements, /latest;
 * POST /api/messages/send, GET /api/messages ({inbox, outbox, unreadCount}),
 * GET /api/messages/unread-count, PUT /api/messages/{id}/read; POST /api/sync/backup,
 * GET /api/sync/restore, /api/sync/status; POST /api/stats/report, /api/stats/heartbeat;
 * GET /api/quota/info, POST /api/quota/consume|check|redeem ({dailyFree, extra, usedToday,
 * remaining}; redeeming a code always refuses);
 * GET /api/polls/active?userId= (data: {id, title, description, options, isMultipleChoice,
 * hasVoted} or null), POST /api/polls/{id}/vote {userId, options: [index…]};
 * GET /api/update/latest (data: {versionName, versionCode, downloadUrl, changelog, forceUpdate},
 * as last posted to /admin/update). With no announcement, poll or version yet, data is null.
 *
 * Admin endpoints (for a test or a person): POST /admin/announcements {title, content},
 * /admin/messages {username, content} (a message from the admin to that user),
 * /admin/polls {title, description, options, isMultipleChoice}, /admin/update {versionName, …}.
 *
 * By hand (after `mvn -q test-compile`; exec.args must not reach a build phase): `mvn -q exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.pelnotra.stubs.AccountServerKt -Dexec.args="port=8081 dailyFree=10
 * announcement='Title|Text' version=1.1.0"`, then point AppPreferences.setBackendServerUrl at it.
 */
class AccountServer(port: Int = 0, private val dailyFree: Int = 10) : StubServer(port) {

    /**
     * The password is kept and compared as sent; id comes from nextId, which starts at 1, so no
     * user ever has id 0.
     */
    private class User(val id: Long, val username: String, var email: String, val password: String, val createdAt: Long)
    /**
     * usedToday is reset lazily by quotaInfo when day is no longer today, not by a timer.
     */
    private class Quota(var day: LocalDate, var usedToday: Int)
    /**
     * votes maps a user id to the zero-based option indices chosen; one key per user is what
     * blocks a second vote.
     */
    private class Poll(val id: Int, val title: String, val description: String, val options: List<String>,
                       val isMultipleChoice: Boolean, val votes: MutableMap<Long, List<Int>> = mutableMapOf())

    private val users = mutableListOf<User>()
    /**
     * Token to user id. Each sign-in adds a token and older ones stay valid; logout removes only
     * the token of that request.
     */
    private val tokens = mutableMapOf<String, Long>()
    /**
     * Appended in creation order, so the last entry is the latest and the full list is reversed to
     * answer newest first.
     */
    private val announcements = mutableListOf<Map<String, Any>>()
    /**
     * Mutable maps so a read mark can change isRead in place. User id 0 stands for the admin side:
     * admin messages come from 0 and user messages go to 0.
     */
    private val messages = mutableListOf<MutableMap<String, Any>>()
    /**
     * One backup per user; a new backup replaces the old one whole.
     */
    private val backups = mutableMapOf<Long, JsonObject>()
    private val stats = mutableMapOf<Long, JsonObject>()
    private val heartbeats = mutableMapOf<Long, JsonObject>()
    private val quotas = mutableMapOf<Long, Quota>()
    private val polls = mutableListOf<Poll>()
    private var latestVersion: JsonObject? = null
    /**
     * Shared by users, announcements and messages, so ids are unique across all three but not
     * consecutive per kind: a user registered first gets 1, an announcement then gets 2 and the
     * next user gets 3.
     */
    private var nextId = 1L

    /**
     * Takes the same lock as handle; admin calls it from inside handle, which works because the
     * monitor is reentrant.
     */
    fun addAnnouncement(title: String, content: String) = synchronized(this) {
        announcements += mapOf("id" to nextId++, "title" to title, "content" to content, "createdAt" to System.currentTimeMillis())
    }

    fun setLatestVersion(info: JsonObject) = synchronized(this) { latestVersion = info }

    /** The last stats report and heartbeat that [username] sent, or null. */
    fun lastStats(username: String) = synchronized(this) { users.find { it.username == username }?.let { stats[it.id] } }
    /**
     * An unknown username gives null, as does a user who never sent one.
     */
    fun lastHeartbeat(username: String) = synchronized(this) { users.find { it.username == username }?.let { heartbeats[it.id] } }

    /**
     * Order matters: the open routes are matched before the catch-all /api/ branch, so they answer
     * without a token. /admin/ is served only for POST; any other method there falls to 404.
     */
    override fun handle(call: Call) = synchronized(this) {
        val p = call.path
        val m = call.method
        when {
            m == "POST" && p == "/api/auth/register" -> register(call)
            m == "POST" && p == "/api/auth/login" -> login(call)
            m == "POST" && p == "/api/auth/forgot-password" -> {
                val email = call.bodyJson().get("email")?.asString
                // A missing email field gives null, which matches no user, so it answers 404.
                if (users.any { it.email == email }) ok(call, "重置密码邮件已发送至 $email") else fail(call, 404, "该邮箱未注册")
            }
            m == "GET" && p == "/api/announcements" -> ok(call, "ok", announcements.reversed())
            m == "GET" && p == "/api/announcements/latest" ->
                ok(call, if (announcements.isEmpty()) "暂无公告" else "ok", announcements.lastOrNull())
            m == "GET" && p == "/api/polls/active" -> activePoll(call)
            // "/api/polls/3/vote".split('/') gives ["", "api", "polls", "3", "vote"], so index 3
            // is the id; a number too large for Int throws and the base class answers 500.
            m == "POST" && p.matches(Regex("/api/polls/\\d+/vote")) -> vote(call, p.split('/')[3].toInt())
            m == "GET" && p == "/api/update/latest" ->
                ok(call, if (latestVersion == null) "暂无版本信息" else "ok", latestVersion)
            p.startsWith("/admin/") && m == "POST" -> admin(call)
            p.startsWith("/api/") -> {
                // A missing Authorization header or an unknown token finds no id and answers 401;
                // a found id always has a user, since tokens are only made by signIn.
                val user = tokens[call.bearer]?.let { id -> users.first { it.id == id } }
                    ?: return@synchronized fail(call, 401, "登录已过期，请重新登录")
                authed(call, user)
            }
            else -> fail(call, 404, "Not found: $m $p")
        }
    }

    /**
     * Checks run in order: a blank username or a password under 6 characters (say "abc12") gives
     * 400 before the duplicate check gives 409. Success signs in at once and returns a token.
     */
    private fun register(call: Call) {
        val b = call.bodyJson()
        val username = b.get("username")?.asString.orEmpty()
        val password = b.get("password")?.asString.orEmpty()
        when {
            username.isBlank() || password.length < 6 -> fail(call, 400, "用户名不能为空，密码至少 6 位")
            users.any { it.username == username } -> fail(call, 409, "用户名已存在")
            else -> {
                val user = User(nextId++, username, b.get("email")?.asString.orEmpty(), password, System.currentTimeMillis())
                users += user
                signIn(call, user)
            }
        }
    }

    private fun login(call: Call) {
        val b = call.bodyJson()
        // Missing fields give null, which never equals a stored string, so they end in 401.
        val user = users.firstOrNull { it.username == b.get("username")?.asString && it.password == b.get("password")?.asString }
        if (user == null) fail(call, 401, "用户名或密码错误") else signIn(call, user)
    }

    private fun signIn(call: Call, user: User) {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        ok(call, "ok", mapOf("token" to token, "user" to info(user)))
    }

    private fun info(user: User) = mapOf("id" to user.id, "username" to user.username, "email" to user.email, "createdAt" to user.createdAt)

    /**
     * Only the profile and read-mark paths check the HTTP method; the others answer whatever
     * method is used.
     */
    private fun authed(call: Call, user: User) {
        val p = call.path
        when {
            p == "/api/auth/profile" && call.method == "GET" -> ok(call, "ok", info(user))
            p == "/api/auth/profile" && call.method == "PUT" -> {
                call.bodyJson().get("email")?.asString?.let { user.email = it }
                ok(call, "ok", info(user))
            }
            p == "/api/auth/logout" -> { tokens.remove(call.bearer); ok(call, "已退出登录") }
            p == "/api/messages/send" -> {
                val content = call.bodyJson().get("content")?.asString.orEmpty()
                if (content.isBlank()) return fail(call, 400, "内容不能为空")
                // Addressed to user id 0, the admin side.
                ok(call, "发送成功", message(user.id, 0, user.username, content))
            }
            p == "/api/messages" -> ok(call, "ok", mapOf(
                "inbox" to messages.filter { it["toUserId"] == user.id }.reversed(),
                "outbox" to messages.filter { it["fromUserId"] == user.id }.reversed(),
                "unreadCount" to unread(user)))
            p == "/api/messages/unread-count" -> ok(call, "ok", unread(user))
            p.matches(Regex("/api/messages/\\d+/read")) && call.method == "PUT" -> {
                // Only the recipient can mark a message; for anyone else the same id answers 404.
                // Ids are Long on both sides, so the comparison holds.
                val msg = messages.firstOrNull { it["id"] == p.split('/')[3].toLong() && it["toUserId"] == user.id }
                    ?: return fail(call, 404, "消息不存在")
                // unread counts isRead == 0, so setting 1 drops the message from the count.
                msg["isRead"] = 1
                ok(call, "ok")
            }
            p == "/api/sync/backup" -> {
                val data = call.bodyJson()
                // The body is stored exactly as sent and handed back whole by restore.
                backups[user.id] = data
                ok(call, "备份成功", backupInfo(data))
            }
            p == "/api/sync/restore" -> backups[user.id]?.let { ok(call, "ok", it) } ?: fail(call, 404, "没有云端备份")
            p == "/api/sync/status" -> ok(call, "ok", backups[user.id]?.let { mapOf("hasBackup" to true) + backupInfo(it) }
                ?: mapOf("hasBackup" to false, "timestamp" to 0, "playlistCount" to 0, "size" to 0))
            p == "/api/stats/report" -> { stats[user.id] = call.bodyJson(); ok(call, "ok") }
            p == "/api/stats/heartbeat" -> { heartbeats[user.id] = call.bodyJson(); ok(call, "ok") }
            p == "/api/quota/info" -> ok(call, "ok", quotaInfo(user))
            // Reads the quota without using it: with dailyFree 10 and 8 used, count 3 gives
            // allowed false and remaining 2.
            p == "/api/quota/check" -> {
                val count = call.bodyJson().get("count")?.asInt ?: 1
                val remaining = quotaInfo(user)["remaining"] as Int
                ok(call, "ok", mapOf("allowed" to (count <= remaining), "remaining" to remaining))
            }
            p == "/api/quota/consume" -> {
                val count = call.bodyJson().get("count")?.asInt ?: 1
                // The whole count is refused if it exceeds what remains; nothing is used in part.
                if (count > quotaInfo(user)["remaining"] as Int) return fail(call, 403, "今日下载额度不足")
                // getValue cannot miss here, because quotaInfo on the line above has already
                // created the entry.
                quotas.getValue(user.id).usedToday += count
                ok(call, "ok", quotaInfo(user))
            }
            p == "/api/quota/redeem" -> fail(call, 400, "兑换码无效或已使用")
            else -> fail(call, 404, "Not found: ${call.method} $p")
        }
    }

    private fun unread(user: User) = messages.count { it["toUserId"] == user.id && it["isRead"] == 0 }

    private fun message(from: Long, to: Long, sender: String, content: String) = mutableMapOf<String, Any>(
        "id" to nextId++, "fromUserId" to from, "toUserId" to to, "sender" to sender, "content" to content,
        "isRead" to 0, "createdAt" to System.currentTimeMillis()
    ).also { messages += it }

    /**
     * size is the character length of the body re-serialised by Gson, not the byte count of the
     * request; timestamp and playlistCount fall back to 0 when absent.
     */
    private fun backupInfo(data: JsonObject) = mapOf(
        "timestamp" to (data.get("timestamp")?.asLong ?: 0L),
        "playlistCount" to (data.getAsJsonArray("playlists")?.size() ?: 0),
        "size" to gson.toJson(data).length
    )

    /**
     * The day is compared with LocalDate.now() in the JVM's default zone, and the first call of a
     * new day zeroes usedToday. remaining is dailyFree minus usedToday, floored at 0; extra is
     * always 0.
     */
    private fun quotaInfo(user: User): Map<String, Any> {
        val q = quotas.getOrPut(user.id) { Quota(LocalDate.now(), 0) }
        if (q.day != LocalDate.now()) { q.day = LocalDate.now(); q.usedToday = 0 }
        return mapOf("dailyFree" to dailyFree, "extra" to 0, "usedToday" to q.usedToday,
            "remaining" to (dailyFree - q.usedToday).coerceAtLeast(0))
    }

    /**
     * The active poll is simply the newest one. hasVoted is false when userId is missing or not a
     * number.
     */
    private fun activePoll(call: Call) {
        val userId = call.query["userId"]?.toLongOrNull()
        val poll = polls.lastOrNull()
        ok(call, "ok", poll?.let {
            mapOf("id" to it.id, "title" to it.title, "description" to it.description, "options" to it.options,
                "isMultipleChoice" to it.isMultipleChoice, "hasVoted" to (userId != null && userId in it.votes))
        })
    }

    /**
     * The duplicate-voter check comes before option checks. With options ["A","B","C"] on a
     * single-choice poll, [3] gives "invalid" and [0,2] gives "single choice".
     */
    private fun vote(call: Call, pollId: Int) {
        val poll = polls.firstOrNull { it.id == pollId } ?: return fail(call, 404, "投票不存在")
        val b = call.bodyJson()
        val userId = b.get("userId")?.asLong ?: return fail(call, 400, "缺少 userId")
        val options = b.getAsJsonArray("options")?.map { it.asInt }.orEmpty()
        when {
            userId in poll.votes -> fail(call, 409, "已经投过票了")
            options.isEmpty() || options.any { it !in poll.options.indices } -> fail(call, 400, "选项无效")
            options.size > 1 && !poll.isMultipleChoice -> fail(call, 400, "该投票为单选")
            else -> { poll.votes[userId] = options; ok(call, "投票成功") }
        }
    }

    /**
     * title, options and a message's content are read without null checks, so leaving one out
     * throws and the base class answers 500. Poll ids are polls.size + 1 (1, 2, 3…), apart from
     * nextId.
     */
    private fun admin(call: Call) {
        val b = call.bodyJson()
        when (call.path) {
            "/admin/announcements" -> { addAnnouncement(b.get("title").asString, b.get("content")?.asString.orEmpty()); ok(call, "ok", announcements.last()) }
            "/admin/messages" -> {
                val user = users.firstOrNull { it.username == b.get("username")?.asString } ?: return fail(call, 404, "用户不存在")
                ok(call, "ok", message(0, user.id, "admin", b.get("content").asString))
            }
            "/admin/polls" -> {
                polls += Poll(polls.size + 1, b.get("title").asString, b.get("description")?.asString.orEmpty(),
                    b.getAsJsonArray("options").map { it.asString }, b.get("isMultipleChoice")?.asBoolean ?: false)
                ok(call, "ok", mapOf("id" to polls.last().id))
            }
            "/admin/update" -> { latestVersion = b; ok(call, "ok", b) }
            else -> fail(call, 404, "Not found: ${call.path}")
        }
    }

    private fun ok(call: Call, message: String, data: Any? = null) =
        call.json(200, mapOf("code" to 200, "message" to message, "data" to data))

    /**
     * The same code is used as the HTTP status and as the body's code.
     */
    private fun fail(call: Call, code: Int, message: String) =
        call.json(code, mapOf("code" to code, "message" to message, "data" to null))
}

/** Arguments: port=N dailyFree=N announcement='title|content' version=NAME (each optional). */
fun main(args: Array<String>) {
    // Each argument is split at its first '='; one without '=' maps to itself as both key and
    // value.
    val opts = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    // Without arguments the port is 8081, not the constructor's 0.
    val server = AccountServer(opts["port"]?.toInt() ?: 8081, opts["dailyFree"]?.toInt() ?: 10)
    // The text is split at the first '|'; with no '|' the content is empty.
    opts["announcement"]?.let { server.addAnnouncement(it.substringBefore('|'), it.substringAfter('|', "")) }
    opts["version"]?.let { server.setLatestVersion(JsonObject().apply { addProperty("versionName", it); addProperty("versionCode", 1) }) }
    // Seeding happens before start, so the first request already sees it.
    server.start()
    println("Account server on ${server.url}")
}
