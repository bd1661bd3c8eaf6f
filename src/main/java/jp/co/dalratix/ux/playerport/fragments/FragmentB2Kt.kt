@file:JvmName("FragmentB2Kt")

package jp.co.dalratix.ux.playerport.fragments

/**
 * These constants are private, so only code in this file can read them.
 */
private const val SCROLLER_SPEED_MS = 2.0f
private const val SCROLLER_START_ITEM = 3
private const val SCROLLER_ALPHA_ADDEND = 0.01f
