/*
 * Defines a fixed color palette and maps it into one Material 3 light color scheme. Green fills
 * the primary roles, dark and mid neutrals the secondary roles, amber the tertiary roles and red
 * the error roles. Light neutrals supply the background, surface and outline colors, and each "on"
 * color is white or a dark neutral or accent.
 */
package xyz.cytano.transfer.companion.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// ─── Palette ──────────────────────────────────────────────────────────────────

// Silvers — neutrals
val Silver50 = Color(0xFFF8F9FA)
val Silver100 = Color(0xFFF1F3F5)
val Silver200 = Color(0xFFE9ECEF)
val Silver300 = Color(0xFFDEE2E6)
val Silver500 = Color(0xFFADB5BD)
val Silver700 = Color(0xFF495057)
val Silver900 = Color(0xFF212529)

// Green — primary
val Green500 = Color(0xFF34C759)
val Green600 = Color(0xFF28A745)
val Green100 = Color(0xFFD4EDDA)

// Red — errors
val Red500 = Color(0xFFFF3B30)
val Red100 = Color(0xFFFDE8E8)

// Amber — tertiary accent
val Amber500 = Color(0xFFFF9500)
val Amber100 = Color(0xFFFFF3CD)

// Blue
val Blue500 = Color(0xFF007AFF)

// Darker shades, after the Bootstrap palette the neutrals and greens follow
val Silver400 = Color(0xFFCED4DA)
val Green700 = Color(0xFF1E7E34)
val Green900 = Color(0xFF155724)
val Red900 = Color(0xFF721C24)

/**
 * Only a light scheme is built here, so these colors do not follow the system dark setting.
 */
val AppColorScheme: ColorScheme = lightColorScheme(
    primary = Green500,
    onPrimary = Color.White,
    primaryContainer = Green100,
    onPrimaryContainer = Green600,
    secondary = Silver700,
    onSecondary = Color.White,
    secondaryContainer = Silver200,
    onSecondaryContainer = Silver900,
    tertiary = Amber500,
    onTertiary = Color.White,
    tertiaryContainer = Amber100,
    onTertiaryContainer = Silver900,
    background = Silver50,
    onBackground = Silver900,
    surface = Silver100,
    onSurface = Silver900,
    surfaceVariant = Silver200,
    onSurfaceVariant = Silver700,
    error = Red500,
    onError = Color.White,
    errorContainer = Red100,
    onErrorContainer = Red500,
    outline = Silver300,
    outlineVariant = Silver300,
)
