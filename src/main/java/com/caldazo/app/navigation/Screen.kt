/*
 * Lists every screen the app can show, one entry per destination.
 */
package com.caldazo.app.navigation

/**
 * Declaration order sets each entry's ordinal and the order that values() returns.
 */
enum class Screen {
    Login,
    Register,
    Agreements,
    PendingAccount,
    Home,
    Explore,
    MyQwests,
    QwestBuilder,
    QwestEditor,
    QwestPreview,
    BetaTestQwests,
    QwestGuide,
    Profile,
    Rewards,
    StoreCredit,
    QuestDetails,
    ActiveQwest,
    CompletedQwest,
    Settings,
    AccountDetails,
    Achievements,
    TrophyCase,
    AdminDashboard,
    JuneQwestReview
}
