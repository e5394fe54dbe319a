package com.tellarex.app.feature.account

/**
 * Visual identity for a sign-in / connect provider.
 */
enum class ProviderBrand {
    /**
     * Declaration order sets ordinals; appending new brands keeps existing ordinals stable.
     */
    Google,
    GoogleLight,
    Facebook,
    WhatsApp,
    Email,
    Contacts,

}
