/*
 * Identifies each kind of dialog the app can show, one constant per dialog.
 */
package com.renreria.mate.enums

enum class DialogType {
    CREATE_FIRST_NOTE,
    LED_TIPS,
    ACCESSORIES_PROMO,
    BAMBOO_PAPER_PROMO,
    WHATS_NEW,
    MANUAL_SYNC,
    INK_SPACE_LOGIN,
    DATA_MIGRATION_REQUESTED,
    DATA_MIGRATION_IN_PROGRESS,
    DATA_MIGRATION_COMPLETED,
    WHATS_NEW_PROMO,
    WHATS_NEW_SEMANTIC
}
