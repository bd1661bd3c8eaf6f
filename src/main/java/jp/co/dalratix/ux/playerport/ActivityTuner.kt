package jp.co.dalratix.ux.playerport

const val kMicChannel = 0
const val SamplingRate = 44100
const val SamplingSize = 1024

/**
 * Lamp thresholds sit symmetrically at ±3 and ±10 around zero.
 */
const val LEDLampHigh = 10
const val LEDLampMidHigh = 3

const val LEDLampLow = -10
const val LEDLampMidLow = -3

const val MinOutputNote = 48
const val MaxOutputNote = 84
const val MaxFreqCalib = 480
const val MinFreqCalib = 410
