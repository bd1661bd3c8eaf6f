/*
 * Mutable top-level state: the FAQ list, and the last suggestion send time, which starts as null.
 */
@file:JvmName("WebAPIKt")

package jp.co.dalratix.ux.playerport.service

var faqList: MutableList<FAQ> = ArrayList()
var lastSuggestionSendTime: Long? = null
