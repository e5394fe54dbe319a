package com.tellarex.core.backend

/**
 * Where the Supabase backend lives and how OAuth comes back to the app.
 *
 * The address and the anon key come from the Java system properties `tellarex.backend.url` and
 * `tellarex.backend.anonKey`, read once when the config is built. Both are empty by default, so the
 * app runs offline (unconfigured) until a test or the start command sets them (`-Dtellarex.backend.url=...`).
 * The URL carries no trailing `/`: paths are appended to it as they are.
 */
class BackendConfig(
    val supabaseUrl: String = System.getProperty("tellarex.backend.url").orEmpty().trimEnd('/'),
    val supabaseAnonKey: String = System.getProperty("tellarex.backend.anonKey").orEmpty(),
) {
    /** Both the address and the key are set. */
    val isConfigured: Boolean get() = supabaseUrl.isNotEmpty() && supabaseAnonKey.isNotEmpty()

    /** The app's OAuth callback, which the manifest routes back to the app. */
    val oauthRedirectUrl: String get() = "$oauthRedirectScheme://auth-callback"

    val oauthRedirectScheme: String get() = "dev.example.onepadel"
}
