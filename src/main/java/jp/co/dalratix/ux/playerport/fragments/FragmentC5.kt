package jp.co.dalratix.ux.playerport.fragments

/**
 * Shortest password accepted for a new user, in characters.
 */
private const val NEW_USER_PASSWORD_MIN_LENGTH = 6
