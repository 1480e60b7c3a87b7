package com.example.hlkradartool;

import static com.example.hlkradartool.Harness.*;
import static org.junit.Assert.*;

import com.example.hlkradartool.activity.ControlBLEActivity;
import com.example.hlkradartool.sim.ModuleLogic;
import com.example.hlkradartool.sim.RadarSim;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ld2410Test {
    @Test
    public void explore() {
        startToList();
        ControlBLEActivity c = (ControlBLEActivity) openDevice("HLK-LD2410B");
        ModuleLogic m = RadarSim.module("HLK-LD2410B").logic;
        idle(2000);
        System.out.println(texts(c));
        System.out.println(m.received);
    }
}
