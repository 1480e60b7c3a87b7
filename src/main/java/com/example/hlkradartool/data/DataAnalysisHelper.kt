/*
 * There are two entry points, each taking one frame as hex text: startDataAnalysis and
 * startDataAnalysis2412. They differ in the report header they recognise and in how a 6101 answer
 * is read. Results go into one DeviceState per MAC, all held in a single shared map. A ReceiveInfo
 * is then posted with code 0 for a report, 2 for an answer listed in QUERY_ACKS and 1 for any
 * other answer.
 */
package com.example.hlkradartool.data

import android.content.Context
import com.example.hlkradartool.util.Utils
import org.greenrobot.eventbus.EventBus

/**
 * Turns one whole received frame into DeviceState fields of its MAC and posts a ReceiveInfo.
 * ACK: FDFCFBFA len word status value 04030201. Values chosen for the LD2411/LD2412 (2-byte
 * little-endian numbers, same order as CreateControlData sends them):
 *  LD2412 7301 and 6101: max motion, min motion, max tiny motion, min tiny motion (cm), hold time (s)
 *  LD2412 report: AAAA type(1: 0 none, 1 moving, 2 still) distance(2, cm) 5555
 *  LD2411 C501: upper limit, lower limit (0..100, seek bar mark / 10)
 *  LD2411 report: F4F3F2F1 0500 03 AA state(1: 0 approaching, 1 leaving) 55 00 F8F7F6F5
 */
class DataAnalysisHelper private constructor() {

    companion object {
        private val instance = DataAnalysisHelper()
        /**
         * Answers with these words are posted with code 2. Every other word, C401 included, is
         * posted with code 1.
         */
        private val QUERY_ACKS = setOf("6101", "7301", "A001", "AB01", "AE01", "C501")

        /**
         * Every call returns the same instance, so all screens share one state map.
         */
        fun getInstance(context: Context): DataAnalysisHelper = instance
    }

    private val states = HashMap<String, DeviceState>()

    /**
     * Keys are upper-cased, so "aa:bb" and "AA:BB" share one DeviceState. A new MAC gets a fresh
     * one.
     */
    @Synchronized
    fun getDeviceStateByMAC(mac: String): DeviceState = states.getOrPut(mac.uppercase()) { DeviceState() }

    fun startDataAnalysis(mac: String, hex: String) {
        val s = hex.uppercase()
        if (s.startsWith("F4F3F2F1")) {
            // Skips the 12-character header and length, then drops the last 8 characters. For
            // example, "F4F3F2F1050003AA015500F8F7F6F5" gives body "03AA015500", whose characters
            // 4..6 are "01".
            report(getDeviceStateByMAC(mac), s.substring(12, s.length - 8))
            post(mac, 0, "")
        } else {
            ack(mac, s, false)
        }
    }

    fun startDataAnalysis2412(mac: String, hex: String) {
        val s = hex.uppercase()
        if (s.startsWith("AAAA")) {
            val state = getDeviceStateByMAC(mac)
            // The byte after AAAA is the target type, followed by a little-endian distance. For
            // example, "AAAA016400" gives type 1 and distance 0x0064 = 100 cm.
            state.type2412 = s.substring(4, 6).toInt(16)
            state.distance2412 = le(s.substring(6, 10))
            post(mac, 0, "")
        } else {
            ack(mac, s, true)
        }
    }

    private fun le(hex: String) = Utils.reversalHex(hex).toInt(16)

    /**
     * Reads count consecutive bytes starting at hex offset from. For example, bytes("0A141E", 0,
     * 2) gives [10, 20].
     */
    private fun bytes(hex: String, from: Int, count: Int) =
        ArrayList((0 until count).map { hex.substring(from + 2 * it, from + 2 * it + 2).toInt(16) })

    /** b = report body from the type byte up to and without the 55 00 tail. */
    private fun report(state: DeviceState, b: String) {
        if (b.startsWith("03")) {
            state.initiativeThresholdState = b.substring(4, 6) == "01"
            return
        }
        // Only a leading "01" makes the gate lists and light value follow. Any other type clears
        // both lists.
        state.isProjectEnable = b.startsWith("01")
        state.iPushTargetState = b.substring(4, 6).toInt(16)
        state.iPushSearchLength = le(b.substring(18, 22))
        if (state.isProjectEnable) {
            // Each count is the sent max gate plus one, so a byte of 08 means 9 values, for gates
            // 0 to 8.
            val moving = b.substring(22, 24).toInt(16) + 1
            val still = b.substring(24, 26).toInt(16) + 1
            state.pushSportCapacityListByProject = bytes(b, 26, moving)
            state.pushStatiCapacityListByProject = bytes(b, 26 + 2 * moving, still)
            // The light value comes directly after both lists.
            state.photosensitive = b.substring(26 + 2 * (moving + still), 28 + 2 * (moving + still)).toInt(16)
        } else {
            state.pushSportCapacityListByProject = ArrayList()
            state.pushStatiCapacityListByProject = ArrayList()
        }
    }

    private fun ack(mac: String, s: String, is2412: Boolean) {
        // The answer reads as: characters 12..16 the command word, 16..20 the status, where "0000"
        // means success, then the value up to the 8-character footer.
        val word = s.substring(12, 16)
        val ok = s.substring(16, 20) == "0000"
        val v = s.substring(20, s.length - 8)
        val state = getDeviceStateByMAC(mac)
        // C401 records its status either way. Every other word changes the state only on success,
        // but a ReceiveInfo carrying ok is posted in both cases.
        if (word == "C401") state.thresholdState = ok
        if (ok) when (word) {
            "6101" -> if (is2412) ranges2412(state, v) else {
                // Outside 2412 mode, n is the gate count plus one. It is followed by the two door
                // numbers, then n moving and n still sensitivities, then a 2-byte hold time. For
                // example, a max gate of 08 gives n = 9, with the hold time at characters 44..48.
                val n = v.substring(2, 4).toInt(16) + 1
                state.iSportDoorNum = v.substring(4, 6).toInt(16)
                state.iStaticDoorNum = v.substring(6, 8).toInt(16)
                state.sportDoorSPLList = bytes(v, 8, n)
                state.staticDoorSPLList = bytes(v, 8 + 2 * n, n)
                state.iKeepTime = le(v.substring(8 + 4 * n, 12 + 4 * n))
            }
            "7301" -> ranges2412(state, v)
            "A001" -> state.strFirmwareVer = Utils.versionFromHex(v.substring(4))
            "AB01" -> state.strDoorDPI = v.substring(0, 4)
            "AE01" -> {
                state.photosensitiveState = v.substring(0, 2).toInt(16)
                state.photosensitiveThresholdValue = v.substring(2, 4).toInt(16)
                state.frequent = v.substring(4, 6)
            }
            "C501" -> {
                state.upperLimit = le(v.substring(0, 4))
                state.lowerLimit = le(v.substring(4, 8))
            }
        }
        post(mac, if (word in QUERY_ACKS) 2 else 1, word, ok)
    }

    /**
     * Five 2-byte little-endian values in a row. For example, v starting "2C01" gives
     * maxRangeMotion 0x012C = 300.
     */
    private fun ranges2412(state: DeviceState, v: String) {
        state.maxRangeMotion = le(v.substring(0, 4))
        state.minRangeMotion = le(v.substring(4, 8))
        state.maxTinyMotion = le(v.substring(8, 12))
        state.minTinyMotion = le(v.substring(12, 16))
        state.iKeepTime = le(v.substring(16, 20))
    }

    private fun post(mac: String, code: Int, word: String, ok: Boolean = true) =
        EventBus.getDefault().post(ReceiveInfo(mac, code, word, ok))
}
