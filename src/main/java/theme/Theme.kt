/*
 * Defines the app's light theme for both Compose Material libraries, plus named colors and text
 * styles read through extension properties. ReaderTheme nests the Material 3 theme inside the
 * Material 2 one, so content can read either MaterialTheme.colors or the Material 3 colorScheme,
 * both built from the same primary and accent colors. Most extensions return a fixed palette color
 * whatever receiver they are called on; the few that read primary or primaryVariant follow the
 * receiver. The Typography extensions copy a base style of the receiver and change one attribute.
 */
package theme

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.lightColors
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.material3.MaterialTheme as Material3Theme
import androidx.compose.material3.Typography as Typography3

/**
 * Private palette; the extension properties below pick from these, so changing one recolors every
 * role that uses it.
 */
private val Primary = Color(0xFF3F51B5)
private val PrimaryDark = Color(0xFF303F9F)
private val Accent = Color(0xFF1E88E5)
private val Ink = Color(0xFF212121)
private val Grey = Color(0xFF757575)
private val LightGrey = Color(0xFFBDBDBD)
private val Line = Color(0xFFE0E0E0)
private val Page = Color(0xFFF5F5F5)
private val Warning = Color(0xFFFFA000)
private val Error = Color(0xFFE53935)

@Composable
fun ReaderTheme(content: @Composable () -> Unit) {
    // Only primary, variant and secondary are set; every other Material 2 color comes from the
    // lightColors defaults.
    MaterialTheme(colors = lightColors(primary = Primary, primaryVariant = PrimaryDark, secondary = Accent)) {
        // Material 3 gets only primary and secondary, the rest from the lightColorScheme defaults,
        // and the content sits inside both themes.
        Material3Theme(colorScheme = lightColorScheme(primary = Primary, secondary = Accent), content = content)
    }
}

// material Colors
val Colors.statusBarColor get() = primaryVariant
/**
 * The receiver is ignored, so these give the same color for any Colors instance, light or dark.
 */
val Colors.primaryText get() = Ink
val Colors.secondaryText get() = Grey
val Colors.linkText get() = Accent
val Colors.text get() = Ink
val Colors.title get() = Ink
val Colors.iconTint get() = Color(0xFF424242)
val Colors.disabledIconTint get() = LightGrey
val Colors.moreButtonTint get() = Grey
val Colors.topBarBackground get() = Color.White
val Colors.sideBarBackground get() = Page
val Colors.sideBarSelectedBackground get() = Color.White
val Colors.sideBarContent get() = Ink
val Colors.menuBackground get() = Color.White
val Colors.menuBackgroundColor get() = Color.White
val Colors.menuBorderColor get() = Line
val Colors.menuShadow get() = Color(0x33000000)
val Colors.pageBackground get() = Page
/**
 * Reads the receiver's primary, so it follows whatever Colors it is called on.
 */
val Colors.switchOn get() = primary
val Colors.switchOff get() = LightGrey
val Colors.thumb get() = Color.White
val Colors.checkedColor get() = primary
val Colors.uncheckedColor get() = Grey
val Colors.dialogTextColor get() = Ink
val Colors.editTextColor get() = Ink
val Colors.disabledEditTextColor get() = Grey
val Colors.editIconColor get() = Grey
val Colors.disabledEditIconColor get() = LightGrey
val Colors.fieldBackground get() = Color.White
val Colors.normalTextBackground get() = Color.White
val Colors.normalTextVisibility get() = Ink
val Colors.contentTextVisibility get() = Grey
val Colors.warningTextColor get() = Warning
val Colors.unselectedThemeIconColor get() = LightGrey
val Colors.mutedContentColor get() = Grey
val Colors.mindMapBackground get() = Color.White
val Colors.inactiveContent get() = LightGrey
val Colors.addButtonTint get() = primary
val Colors.editableText get() = Ink
val Colors.readOnlyText get() = Grey
val Colors.itemBackground get() = Color.White
val Colors.handleBar get() = LightGrey
val Colors.windowBackground get() = Page
val Colors.windowButtonTint get() = Color(0xFF424242)
val Colors.emptyTipTextColor get() = Grey
val Colors.emptyTipHintColor get() = LightGrey
val Colors.tabsBarBackground get() = Page
val Colors.tabDivider get() = Line
val Colors.tabSelected get() = Color.White
val Colors.tabUnselected get() = Page
val Colors.primaryContainer get() = Primary
val Colors.secondaryContainer get() = Page
val Colors.onSecondaryContainer get() = Grey
/**
 * These are functions rather than properties, but they likewise return fixed colors.
 */
fun Colors.getAltColor() = Line
fun Colors.getSecondaryColor() = LightGrey
/**
 * Not an extension, so it can be read without a Colors instance.
 */
val cardTextColor = Ink

// material3 ColorScheme
val ColorScheme.menuBackground get() = Color.White
val ColorScheme.listBackground get() = Color.White
val ColorScheme.coverBackground get() = Page
val ColorScheme.dividerColor get() = Line
val ColorScheme.iconTint get() = Color(0xFF424242)
/**
 * An alpha fraction, not a color.
 */
val ColorScheme.iconShadowAlpha get() = 0.25f
val ColorScheme.dialogBackground get() = Color.White
val ColorScheme.textNormal get() = Ink
/**
 * Follows the scheme's primary, like activePenColorTint below.
 */
val ColorScheme.textHighlight get() = primary
val ColorScheme.textDisabled get() = LightGrey
val ColorScheme.loadingTextColor get() = Grey
val ColorScheme.loadErrorTint get() = Error
val ColorScheme.inactivePenTint get() = Grey
val ColorScheme.activePenColorTint get() = primary
val ColorScheme.inactivePenColorTint get() = LightGrey

// material Typography
val Typography.body get() = body2.copy(fontSize = 15.sp)
/**
 * copy keeps every other attribute of h6 and only overrides the size.
 */
val Typography.title get() = h6.copy(fontSize = 18.sp)
val Typography.dialogBody get() = body1.copy(lineHeight = 22.sp)
val Typography.dialogText get() = body1
val Typography.sideBarLabel get() = body2.copy(fontSize = 15.sp)
val Typography.itemTitle get() = body2.copy(fontWeight = FontWeight.Medium)
val Typography.itemSubtitle get() = caption
/**
 * Plain sizes rather than styles, for callers that set fontSize themselves.
 */
val Typography.smallTitleTextSize: TextUnit get() = 16.sp
val Typography.smallContentTextSize: TextUnit get() = 13.sp
val Typography.smallButton get() = button.copy(fontSize = 12.sp)
val Typography.itemTextStyle get() = body2
val Typography.emptyTipTextStyle get() = subtitle1
val Typography.emptyTipHintStyle get() = body2
val Typography.pathText get() = body2
/**
 * Same base as pathText with a bold weight, so selected and unselected paths differ only in
 * weight.
 */
val Typography.pathTextSelected get() = body2.copy(fontWeight = FontWeight.Bold)

// material3 Typography
val Typography3.loadingText get() = bodyMedium
val Typography3.tabTextNormal get() = bodyMedium
val Typography3.tabTextHighlight: TextStyle get() = bodyMedium.copy(fontWeight = FontWeight.Bold)
