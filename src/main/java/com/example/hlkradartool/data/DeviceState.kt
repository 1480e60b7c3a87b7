package com.example.hlkradartool.data

/**
 * What the app last read from one module (per MAC): parameters from the ACKs of reads, live values
 * from the reports.
 */
class DeviceState {
    // LD2410: 6101 read
    var sportDoorSPLList = ArrayList<Int>()
    var staticDoorSPLList = ArrayList<Int>()
    var iSportDoorNum = 0
    var iStaticDoorNum = 0
    var iKeepTime = 0

    // LD2410: reports (gate energies and light value only in engineering reports)
    var pushSportCapacityListByProject = ArrayList<Int>()
    var pushStatiCapacityListByProject = ArrayList<Int>()
    var iPushSearchLength = 0
    var iPushTargetState = 0
    var photosensitive = 0
    var isProjectEnable = false

    // A001, AB01, AE01
    var strFirmwareVer = ""
    var strDoorDPI = ""
    var photosensitiveState = 0
    var photosensitiveThresholdValue = 0
    var frequent = ""

    // LD2412: 7301 / 6101 read (cm) and its 7-byte report
    var minRangeMotion = 0
    var maxRangeMotion = 0
    var minTinyMotion = 0
    var maxTinyMotion = 0
    var distance2412 = 0
    var type2412 = 0

    // LD2411: C501 read, C401 result, reports (true = leaving, false = approaching)
    var lowerLimit = 0
    var upperLimit = 0
    var thresholdState = false
    var initiativeThresholdState = false
}
