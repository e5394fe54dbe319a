/*
 * Runs SupabaseBackend against BackendStub, a local backend replacement whose URL and anon key are
 * passed in through system properties before each backend is built. The tests cover token refresh
 * with replay, local sign-out when a refresh is refused, and how server errors become
 * AuthServiceError values and user messages. They also cover magic-link callback parsing, profile
 * upload and read-back, and sessions kept in a SessionStore. The rest cover guest result claims,
 * invite previews and push registration across sign-out. All backends in a test talk to the one
 * stub, so rows written through one are seen by another.
 */
package com.tellarex.core.backend

import com.tellarex.core.auth.AuthStore
import com.tellarex.core.auth.OnePadelPushSessionCredentials
import com.tellarex.core.auth.SessionStore
import com.tellarex.engine.PersonID
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import com.tellarex.core.sync.MemorySessions
import com.tellarex.core.sync.close
import com.tellarex.core.sync.signIn
import stubs.BackendStub
import stubs.s

/** The account rules the backend clients rest on, through SupabaseBackend against the backend replacement. */
class SupabaseBackendTest {
    private val stub = BackendStub.start()

    /**
     * System properties are process-wide, so they are set again before every construction; the
     * offline case below shows that a backend built after the URL is cleared is not configured.
     */
    private fun backend(store: SessionStore = MemorySessions()): SupabaseBackend {
        System.setProperty("tellarex.backend.url", stub.url)
        System.setProperty("tellarex.backend.anonKey", stub.anonKey)
        return SupabaseBackend(store)
    }

    /** Signs up [email] with the emailed code and keeps the session, as the sign-in flow does. */
    private suspend fun SupabaseBackend.signUp(email: String) {
        auth.signUp(email, "secret-pass")
        // stub.lastCode returns the confirmation code the stub issued for this address, so the
        // sign-up can be verified without any mail.
        val session = auth.verifySignupCode(email, stub.lastCode(email)!!)
        authStore.signIn(session.userId, session.accessToken, session.refreshToken, session.provider)
    }

    /**
     * Returns the caught exception. If the block succeeds, fail throws an AssertionError, which
     * this catch of Exception would not stop anyway. The throw after it is there only so the
     * function has no path without a return value.
     */
    private suspend fun expectFailure(block: suspend () -> Unit): Throwable {
        try {
            block()
        } catch (e: Exception) {
            return e
        }
        fail("expected a failure")
        throw AssertionError()
    }

    @After
    fun stop() {
        // Each test starts its own stub, so it is closed after every test.
        stub.close()
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCallReplayed() = runBlocking {
        val store = MemorySessions()
        val backend = backend(store)
        backend.signUp("ana@example.com")
        val before = backend.authStore.state.value
        // Moving the stub's clock two hours ahead makes the token issued at sign-up expired on the
        // server, so the next call needs a refresh first.
        stub.clock = Clock.offset(Clock.systemUTC(), Duration.ofHours(2))

        // The call succeeds only through a refresh and a replay. Afterwards the user is the same,
        // both tokens are new, and the new access token is also written to the store.
        assertTrue(backend.personGame.gameVisibleSetting())
        val after = backend.authStore.state.value
        assertEquals(before.userId, after.userId)
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.refreshToken, after.refreshToken)
        assertEquals(after.accessToken, store.session?.accessToken)
    }

    @Test
    fun refusedRefreshSignsOutLocally() = runBlocking {
        val store = MemorySessions()
        val backend = backend(store)
        // "not.a.token" and an unknown refresh token make the refresh fail. The backend then
        // surfaces AuthServiceError.Server and clears the user in memory and in the store.
        backend.authStore.signIn("user-1", "not.a.token", "unknown-refresh")

        val error = expectFailure { backend.personGame.gameVisibleSetting() }
        assertTrue(error is AuthServiceError.Server)
        assertNull(backend.authStore.currentUserId)
        assertNull(store.session)
    }

    @Test
    fun serverErrorsBecomeTypedErrorsAndUserMessages() = runBlocking {
        val backend = backend()
        backend.auth.signUp("ben@example.com", "secret-pass")
        // Sign-up without verifying the code leaves the account unconfirmed, so password sign-in
        // fails with EmailNotConfirmed. An unknown email reaches the user as the generic wrong
        // email or password message.
        val unconfirmed = expectFailure { backend.auth.signInWithPassword("ben@example.com", "secret-pass") }
        assertEquals(AuthServiceError.EmailNotConfirmed, unconfirmed)
        val wrong = expectFailure { backend.auth.signInWithPassword("nobody@example.com", "secret-pass") }
        assertEquals(UserFacingError.WRONG_EMAIL_OR_PASSWORD, OnePadelUserFacingError.message(wrong).error)

        // Signed in but without a linked person: the server's rule code reaches the user as its own message.
        backend.signUp("cleo@example.com")
        // cleo has no uploaded profile, so the server answers with the rule code
        // guest_claim_no_account. It arrives as Server with that code and maps to
        // GUEST_CLAIM_SIGN_IN.
        val claim = expectFailure { backend.sync.claimGuestResult("3f2c7f0e-6a3b-4a39-9c55-2d1b8f1b9e11", "Cleo") }
        assertEquals(AuthServiceError.Server("guest_claim_no_account"), claim)
        assertEquals(UserFacingError.GUEST_CLAIM_SIGN_IN, OnePadelUserFacingError.message(claim).error)

        // Clearing only the URL is enough; the anon key is still set, yet the new backend fails
        // with NotConfigured before any request.
        System.clearProperty("tellarex.backend.url")
        val offline = SupabaseBackend(MemorySessions())
        assertEquals(AuthServiceError.NotConfigured, expectFailure { offline.sync.fetchMySeries() })
    }

    @Test
    fun emailLinkCallbackOpensASessionOrReportsTheProviderError() {
        val auth = backend().auth
        // Builds a token shaped "h.<payload>.s" whose middle part is base64url JSON. The session's
        // user id and email are read from its sub and email fields.
        val payload = java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"sub":"user-9","email":"dan@example.com"}""".encodeToByteArray())
        val session = auth.sessionFromEmailMagicLink(
            "dev.example.onepadel://auth-callback#access_token=h.$payload.s&refresh_token=r%2B1&token_type=bearer",
        )
        // The refresh token arrives as r%2B1 and is percent-decoded to r+1.
        assertEquals(listOf("user-9", "dan@example.com", "r+1"), listOf(session.userId, session.email, session.refreshToken))

        val expired = runCatching {
            // error_description is form-decoded, with plus signs becoming spaces, into the Server
            // message. access_denied in the query maps to Cancelled. A URL other than the
            // auth-callback one is InvalidResponse even though it carries a token.
            auth.sessionFromEmailMagicLink("dev.example.onepadel://auth-callback#error=unauthorized_client&error_description=Email+link+is+invalid")
        }.exceptionOrNull()
        assertEquals(AuthServiceError.Server("Email link is invalid"), expired)
        val denied = runCatching { auth.sessionFromEmailMagicLink("dev.example.onepadel://auth-callback?error=access_denied") }
        assertEquals(AuthServiceError.Cancelled, denied.exceptionOrNull())
        val foreign = runCatching { auth.sessionFromEmailMagicLink("https://example.com/#access_token=h.$payload.s") }
        assertEquals(AuthServiceError.InvalidResponse, foreign.exceptionOrNull())
    }

    @Test
    fun signedUpUserReadsBackTheProfileItSaved() = runBlocking {
        val backend = backend()
        backend.signUp("dora@example.com")
        val userId = backend.authStore.currentUserId!!
        // uploadProfile returns the person id. The second upload with a fresh PersonID returns the
        // first one, so the profile follows the account rather than the id passed in. Ids are
        // compared lowercased because their case may differ.
        val person = backend.sync.uploadProfile(PersonID(), "Dora", null, null, userId)
        val profile = backend.sync.fetchProfile(userId)!!
        assertEquals(userId.lowercase(), profile.id.lowercase())
        assertEquals("Dora", profile.displayName)
        assertEquals(person, backend.sync.uploadProfile(PersonID(), "Dora", null, null, userId))
    }

    @Test
    fun sessionIsKeptAcrossRestartsAndClearedOnSignOut() {
        val store = MemorySessions()
        // Each new AuthStore over the same store reads the saved session, standing in for an app
        // restart. Passing null as the refresh token keeps the old one.
        AuthStore(store).signIn("user-1", "access-1", "refresh-1")
        val restarted = AuthStore(store)
        assertEquals("user-1", restarted.currentUserId)
        restarted.updateTokens("access-2", null)
        assertEquals("refresh-1", AuthStore(store).refreshToken)
        assertEquals("access-2", AuthStore(store).currentAccessToken)
        restarted.signOut()
        assertNull(AuthStore(store).currentUserId)
    }

    @Test
    fun guestResultLinkIsFetchedClaimedAndStored() = runBlocking {
        val token = "3F2C7F0E-6A3B-4A39-9C55-2D1B8F1B9E11"
        val result = """{"tournament":{"title":"Friday","format":"americano","played_at":"2025-05-02T18:00:00Z",
            "round_count":1,"player_count":4},"standings":[{"position":1,"player_name":"Ana","points_for":21,"points_against":11},
            {"position":2,"player_name":"Ben","points_for":11,"points_against":21}],"matches":[{"phase":"regular",
            "round_number":1,"pair1_names":["Ana"],"pair2_names":["Ben"],"score1":21,"score2":11}]}"""
        // The guest result row is seeded straight into the stub. Fetching with the lowercased
        // token still finds it.
        stub.seed("guest_results", JsonObject(mapOf("share_token" to Json.parseToJsonElement("\"$token\""),
            "result" to Json.parseToJsonElement(result))))
        val backend = backend()
        backend.signUp("ana@example.com")
        val person = backend.sync.uploadProfile(PersonID(), "Ana", null, null, backend.authStore.currentUserId!!)

        assertEquals("Friday", backend.sync.fetchGuestResult(token.lowercase())!!.result.tournament.title)
        // The claim is made under "ana", yet the "Ana" standing ends up tied to the uploaded
        // person, and the record id comes from the lowercased token.
        val claim = backend.sync.claimGuestResult(token, "ana")
        assertEquals(listOf(token), backend.sync.fetchGuestClaims().map { it.shareToken })
        val record = GuestResultRecord.entry(claim, person).record
        assertEquals(GuestResultRecord.recordId(token.lowercase()), record.id)
        assertEquals(person, record.standings.single { it.player.name == "Ana" }.player.personID)
        assertEquals(21, record.rounds.single().matches.single().scoresPair1)
    }

    @Test
    fun inviteLinkLeadsASignedOutGuestToThePreview() = runBlocking {
        val organizer = backend()
        organizer.signUp("org@example.com")
        val series = TournamentSeriesDraft(title = "Padel Friday", timeZoneIdentifier = "Europe/Madrid")
        organizer.sync.createSeries(series, organizer.authStore.currentUserId!!)
        // Three days ahead keeps the occurrence in the future, open for invitations.
        val startsAt = Instant.now().plus(Duration.ofDays(3))
        organizer.sync.createOccurrence(TournamentOccurrenceDraft(seriesId = series.id, startsAt = startsAt,
            timeZoneIdentifier = "Europe/Madrid", capacity = 8))
        val occurrence = organizer.sync.fetchMyOccurrences().single()

        val link = ConvocatoriaInvite(occurrence.id, occurrence.shareToken).linkText
        // parse finds the link inside surrounding text and yields the id and token in canonical
        // UUID form.
        val invite = ConvocatoriaInvite.parse("Join us: $link")!!
        assertEquals(ConvocatoriaInvite(canonicalUuid(occurrence.id)!!, canonicalUuid(occurrence.shareToken)), invite)
        // The preview is read by a fresh backend with no one signed in. Capacity 8 with no
        // sign-ups gives 8 spots left, and a wrong share token yields Invalid rather than an
        // exception.
        val preview = backend().invitationPreview.fetch(invite) as InvitationPreviewClient.Outcome.Preview
        assertEquals("Padel Friday", preview.preview.title)
        assertEquals(8, preview.preview.spotsLeft)
        val wrongToken = invite.copy(shareToken = "0B9F5E4C-1D2A-4C3B-8E7F-6A5B4C3D2E1F")
        assertEquals(InvitationPreviewClient.Outcome.Invalid, backend().invitationPreview.fetch(wrongToken))
    }

    @Test
    fun aPushRegistrationStillInFlightAtSignOutIsWrittenAgainAtTheNextSignIn() = runBlocking {
        val backend = backend()
        backend.signUp("ana@example.com")
        val written = CompletableDeferred<Unit>()
        val reply = CompletableDeferred<Unit>()
        // Delegates everything to backend.sync except registerPushDevice. That call writes the
        // row, signals written, then waits for reply, so the server holds the row while the
        // response is still pending.
        val slowReplies = object : OnePadelPushDeviceClient by backend.sync {
            override suspend fun registerPushDevice(registration: OnePadelPushDeviceRegistration) {
                backend.sync.registerPushDevice(registration)
                written.complete(Unit)
                reply.await()
            }
        }
        val system = object : OnePadelPushSystem {
            override suspend fun deviceToken() = "device-token"
            override fun notificationsAllowed() = true
        }
        val push = OnePadelPushRegistrar(slowReplies, system, { backend.authStore.currentUserId }, { true }, { "ES" },
            OnePadelPushEnvironment.SANDBOX, isEnabled = true)
        val writing = launch { push.refresh() }
        // The server holds the row; the device is released at sign-out while the reply is still on its way.
        written.await()
        // The credentials are captured before signOut, which clears them from authStore.
        val credentials = OnePadelPushSessionCredentials(backend.authStore.currentAccessToken!!, backend.authStore.refreshToken)
        push.releaseForSignOut(credentials)
        backend.authStore.signOut()
        reply.complete(Unit)
        writing.join()
        // The same account signs in again: its device row is written anew, not taken as still there.
        backend.signIn("ana@example.com")
        push.refresh()
        assertTrue(stub.db["push_devices"].any { it.s("token") == "device-token" })
    }
}
