@file:JvmName("FragmentA4Kt")

package jp.co.dalratix.ux.playerport.fragments

/**
 * FragmentA4 shows the rate-app dialog on the resume where PPDataModel.countRun equals this value.
 */
const val kReviewReqCount: Int = 10
