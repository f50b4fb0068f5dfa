/*
 * The palette of Theme.kt under the lowercase names the screens import. A file of its own, since
 * on the JVM silver200 and Silver200 would share one getter name in one file class.
 */
package xyz.cytano.transfer.companion.ui

val silver200 = Silver200
val silver400 = Silver400
val silver500 = Silver500
val silver700 = Silver700
val silver900 = Silver900
val green100 = Green100
val green500 = Green500
val green600 = Green600
val green700 = Green700
val green900 = Green900
val red100 = Red100
val red500 = Red500
val red900 = Red900
val amber100 = Amber100
val amber500 = Amber500
val blue500 = Blue500
