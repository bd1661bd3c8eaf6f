/*
 * A value type holding two category strings and an integer id; equality and hashing use all three
 * fields.
 */
package jp.co.dalratix.ux.playerport.data

data class ModelID(val cat1: String, val cat2: String, val id: Int)
