/*
 * Stand-in backend (see StubServer.kt): accounts, sign-in, agreements, profile, Qwest Points,
 * store credit with Google Play billing, and admin access.
 */
package com.caldazo.stubs

import java.security.MessageDigest
import kotlin.random.Random

private fun masked(email: String) = email.substringBefore('@').let { it.take(1) + "***" } + "@" + email.substringAfter('@')

private fun checkEmail(email: String) {
    if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw HttpError(400, "Enter a valid email address.")
}

private fun Call.pendingUser(): User {
    val u = state.findUser(text("identifier", "Nickname or email"))
    if (u == null || u.password != str("password")) throw HttpError(401, "Incorrect nickname, email or password.")
    return u
}

private fun Call.sendVerification(u: User): String {
    val token = state.newToken("v_")
    state.verifyTokens[token] = u.id
    val url = "${StubBackend.baseUrl}verify-email/$token"
    state.mail(u.email, "Verify your CaldaZo account", "Open $url to activate ${u.username}.")
    return url
}

private fun Call.pendingReply(u: User, message: String, url: String?) = obj(
    "message" to message, "username" to u.username, "masked_email" to masked(u.email),
    "account_status" to u.status, "verification_url" to url,
)

private fun Call.systemAdmin(): User = user.also { if (!it.systemAdmin) throw HttpError(403, "System administrator permission required.") }

fun obfuscatedAccountId(u: User): String =
    MessageDigest.getInstance("SHA-256").digest("caldazo-account-${u.id}".toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

fun Router.accountRoutes() {
    post("api/register") {
        val username = text("username", "Username")
        val email = text("email", "Email").lowercase()
        val password = str("password").orEmpty()
        checkEmail(email)
        if (password.length < 8) throw HttpError(400, "Password must contain at least 8 characters.")
        if (state.users.any { it.status != "deleted" && it.username.equals(username, true) }) throw HttpError(409, "That username is already taken.")
        if (state.users.any { it.status != "deleted" && it.email.equals(email, true) }) throw HttpError(409, "An account already uses that email address.")
        val u = User(state.newId(), username, email, password, status = "pending_verification")
        state.users += u
        val url = sendVerification(u)
        Reply(201, obj(
            "message" to "Account created. Check ${masked(email)} for the verification link.", "user" to state.userJson(u),
            "email_verification_required" to true, "email_sent" to true, "verification_url" to url,
        ))
    }
    get("verify-email/{}") {
        val u = state.user(state.verifyTokens.remove(args[0])) ?: throw HttpError(404, "This verification link is invalid or was already used.")
        u.status = "active"
        Reply(200, "Email verified for ${u.username}. Return to the app and sign in.", "text/plain; charset=utf-8")
    }
    post("api/registration/pending/status") {
        val u = pendingUser()
        val pending = u.status == "pending_verification"
        obj(
            "message" to if (pending) "This account is waiting for email verification." else "This account is already verified. Sign in.",
            "username" to u.username, "masked_email" to masked(u.email), "account_status" to u.status,
            "can_resend" to pending, "can_update_email" to pending,
        )
    }
    post("api/registration/pending/resend") {
        val u = pendingUser()
        if (u.status != "pending_verification") throw HttpError(409, "This account is already verified.")
        pendingReply(u, "A new verification email was sent to ${masked(u.email)}.", sendVerification(u))
    }
    post("api/registration/pending/update-email") {
        val u = pendingUser()
        val email = text("new_email", "New email").lowercase()
        checkEmail(email)
        if (u.status != "pending_verification") throw HttpError(409, "This account is already verified.")
        if (state.users.any { it !== u && it.email.equals(email, true) }) throw HttpError(409, "An account already uses that email address.")
        u.email = email
        state.verifyTokens.values.removeIf { it == u.id }
        pendingReply(u, "Email updated. A verification email was sent to ${masked(email)}.", sendVerification(u))
    }
    post("api/email-verification/resend") {
        val u = state.findUser(text("email", "Email"))?.takeIf { it.status == "pending_verification" }
        obj(
            "message" to "If that address belongs to an unverified account, a new verification email was sent.",
            "verification_url" to u?.let { sendVerification(it) },
        )
    }
    post("api/password-reset/request") {
        val u = state.findUser(text("identifier", "Nickname or email"))?.takeIf { it.status == "active" }
        if (u != null) {
            val code = "%06d".format(Random.nextInt(1_000_000))
            state.resetCodes[u.id] = code
            state.mail(u.email, "Your CaldaZo password reset code", "Your code is $code.", code)
        }
        obj("message" to "If an account matches, a 6-digit code was sent to its email address.")
    }
    post("api/password-reset/confirm") {
        val u = state.findUser(text("identifier", "Nickname or email"))
        val code = text("code", "Code")
        val password = str("new_password").orEmpty()
        if (u == null || state.resetCodes[u.id] != code) throw HttpError(400, "That code is invalid or has expired.")
        if (password.length < 8) throw HttpError(400, "Password must contain at least 8 characters.")
        u.password = password
        state.resetCodes.remove(u.id)
        state.tokens.values.removeIf { it == u.id }
        obj("message" to "Password updated. Sign in with your new password.")
    }
    post("api/login") {
        val u = state.findUser(str("username").orEmpty())
        if (u == null || u.password != str("password")) throw HttpError(401, "Invalid username or password.")
        if (u.status != "active") throw HttpError(403, "Verify your email address before signing in.", mapOf("account_status" to u.status))
        if (u.agreementVersion != state.agreement.version) {
            val token = state.newToken("agr_")
            state.agreementTokens[token] = u.id
            obj("message" to "Please review and accept the current User Agreement.", "agreement_required" to true,
                "agreement_token" to token, "agreement_version" to state.agreement.version, "account_status" to u.status)
        } else {
            obj("message" to "Signed in.", "access_token" to state.issueToken(u), "user" to state.userJson(u), "account_status" to u.status)
        }
    }
    get("api/agreements/current") {
        if (query["agreement_token"] !in state.agreementTokens) throw HttpError(400, "This agreement link has expired. Sign in again.")
        state.agreement
    }
    post("api/agreements/accept") {
        val u = state.user(state.agreementTokens[str("agreement_token")]) ?: throw HttpError(400, "This agreement link has expired. Sign in again.")
        if (!(bool("terms_accepted") && bool("privacy_accepted") && bool("risk_accepted") && bool("updates_acknowledged"))) {
            throw HttpError(400, "Accept every part of the User Agreement to continue.")
        }
        state.agreementTokens.remove(str("agreement_token"))
        u.agreementVersion = state.agreement.version
        obj("message" to "User Agreement accepted.", "access_token" to state.issueToken(u), "user" to state.userJson(u),
            "agreement_version" to u.agreementVersion)
    }

    get("api/profile") {
        val u = user
        val mine = state.attempts.filter { it.userId == u.id }
        obj(
            "user" to obj("id" to u.id, "username" to u.username, "email" to u.email, "account_type" to u.accountType,
                "can_self_publish_qwests" to u.canSelfPublish),
            "stats" to obj("activeAdventures" to mine.count { it.status == "active" }, "completedAdventures" to mine.count { it.status == "completed" },
                "completedStops" to mine.sumOf { it.completedStopIds.size }, "rewardsClaimed" to mine.count { it.rewardClaimed }),
        )
    }
    get("api/profile/badges") { obj("badges" to state.userBadges(user)) }
    post("api/profile/delete-account") {
        val u = user
        if (str("confirmation") != "DELETE") throw HttpError(400, "Type DELETE to confirm.")
        if (str("password") != u.password) throw HttpError(403, "Password is incorrect.")
        u.status = "deleted"
        u.email = "deleted-${u.id}@invalid"
        state.tokens.values.removeIf { it == u.id }
        obj("message" to "Your account has been deleted.")
    }
    post("api/app-issues") {
        val u = user
        val report = body.deepCopy().with("id" to state.newId(), "userId" to u.id, "category" to text("category", "Category"),
            "summary" to text("summary", "Summary"), "status" to "open")
        state.appIssues += report
        obj("message" to "Thanks! Your problem report was received.", "report_id" to report["id"].asInt, "status" to "open")
    }
    get("api/qwest-points") { state.balance(user) }
    get("api/qwest-points/history") {
        val u = user
        obj("balance" to state.balance(u), "transactions" to state.transactions.filter { it.userId == u.id }.sortedByDescending { it.id })
    }
    get("api/badges") { obj("badges" to state.badges) }

    get("api/store/balance") { obj("balance" to user.storeCredits) }
    get("api/store/billing/google/config") {
        obj("obfuscatedAccountId" to obfuscatedAccountId(user), "packages" to state.creditPackages)
    }
    post("api/store/billing/google/complete") {
        val u = user
        val pkg = state.creditPackages.find { it.id == int("packageId") } ?: throw HttpError(404, "Unknown credit package.")
        val token = text("purchaseToken", "Purchase token")
        // Google Play's answer: only a token a test marked paid (for this product) is a purchase
        val product = state.googlePaid[token] ?: throw HttpError(402, "Google Play has not confirmed this purchase.")
        if (product != pkg.googleProductId) throw HttpError(409, "This purchase is for a different product.")
        val done = state.payments[token]
        if (done != null && done.userId != u.id) throw HttpError(409, "This purchase belongs to another account.")
        val payment = done?.apply { attempts++ } ?: Payment(state.newId(), u.id, pkg.id, token).also {
            state.payments[token] = it
            u.storeCredits += pkg.creditAmount
        }
        obj("paymentId" to payment.id, "creditsNewlyAwarded" to (done == null), "consumptionStatus" to "consumed",
            "consumptionAttempts" to payment.attempts)
    }

    get("api/admin/mobile/access") {
        val u = user
        val orgs = state.roles.filter { it.userId == u.id }.mapNotNull { r ->
            state.organizations.find { it.id == r.organizationId }?.let { obj("id" to it.id, "name" to it.name, "role" to r.role) }
        }
        obj("has_access" to (u.systemAdmin || orgs.isNotEmpty()), "is_system_admin" to u.systemAdmin, "organizations" to orgs)
    }
    get("api/admin/mobile/june-publication-settings") { systemAdmin(); obj("auto_publish" to state.juneAutoPublish) }
    put("api/admin/mobile/june-publication-settings") {
        systemAdmin()
        state.juneAutoPublish = bool("auto_publish")
        obj("auto_publish" to state.juneAutoPublish)
    }
}
