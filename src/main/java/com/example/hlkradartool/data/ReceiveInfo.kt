package com.example.hlkradartool.data

/** Posted on EventBus per parsed frame: iCode 0 report, 1 ACK of a setting, 2 ACK of a query; strParam = ACK word. */
class ReceiveInfo(val strMac: String, val iCode: Int, val strParam: String, val blParam: Boolean)
