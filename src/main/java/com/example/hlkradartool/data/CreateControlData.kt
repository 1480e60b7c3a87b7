package com.example.hlkradartool.data

import com.example.hlkradartool.util.Utils

/**
 * Builds command frames as hex text: FDFCFBFA + length (2) + command word + value + 04030201,
 * numbers little-endian. The LD2411/LD2412 values (read back by DataAnalysisHelper in the same order):
 *  6700: max motion, min motion, max tiny motion, min tiny motion (cm), hold time (s), 2 bytes each
 *  C400: upper limit, lower limit, 2 bytes each, limit = seek bar mark / 10
 */
class CreateControlData {

    companion object {
        private fun le(value: Int, bytes: Int) = Utils.reversalHex(String.format("%0" + bytes * 2 + "X", value))

        private fun frame(body: String) = "FDFCFBFA" + le(body.length / 2, 2) + body + "04030201"

        /** One gate's moving/static sensitivity; gate 0xFFFF = all gates. */
        fun setFromDoorSPL(gate: Int, moving: Int, still: Int) =
            frame("6400" + "0000" + le(gate, 4) + "0100" + le(moving, 4) + "0200" + le(still, 4))

        /** Max moving and static gate (both gate) and hold time. */
        fun setFromDoorAndKeepTime(gate: Int, keepTime: Int) =
            frame("6000" + "0000" + le(gate, 4) + "0100" + le(gate, 4) + "0200" + le(keepTime, 4))

        /** Light sensor mode and threshold with the OUT default level ("00" low, "01" high). */
        fun setFrequent(mode: Int, threshold: Int, level: String) = frame("AD00" + le(mode, 1) + le(threshold, 1) + level)

        fun setPhotosensitive(mode: String, threshold: Int) = frame("AD00" + mode + le(threshold, 1))

        fun setCtrKeyByPwd(pwd: String) = frame("A900" + pwd.toByteArray().joinToString("") { String.format("%02X", it) })

        fun setThreshold(upperMark: Int, lowerMark: Int) = frame("C400" + le(upperMark / 10, 2) + le(lowerMark / 10, 2))

        fun setScopeTime2412(maxRange: Int, minRange: Int, maxTiny: Int, minTiny: Int, keepTime: Int) =
            frame("6700" + le(maxRange, 2) + le(minRange, 2) + le(maxTiny, 2) + le(minTiny, 2) + le(keepTime, 2))
    }
}
