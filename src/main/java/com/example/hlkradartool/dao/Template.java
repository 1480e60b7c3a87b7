/*
 * Maps one saved radar parameter template to and from JSON with Gson: a name, device type,
 * spacing, keep time, sensing point and a list of motion and static energy values, all held as
 * strings. Fields use their own names as JSON keys except DeviceType, Motion and Static, which
 * come from SerializedName. nameJson gives the escaped name used in the SAVE_TEMPLATE text.
 */
package com.example.hlkradartool.dao;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Template {

    /**
     * A template name as a JSON string for the "SAVE_TEMPLATE" text: escaped, its "%" too, so that
     * it never holds the "!%!" separator between templates.
     */
    public static String nameJson(String templateName) {
        return new Gson().toJson(templateName).replace("%", "\\u0025");
    }

    private String templateName;
    @SerializedName("DeviceType")
    private String deviceType;
    private String spaceBetween;
    private String keepTime;
    private String sensingPoint;
    /**
     * Each entry holds one motion and one static value; the list order is kept as written in the
     * JSON array.
     */
    private List<EnergyValueBean> energyValue;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getSpaceBetween() {
        return spaceBetween;
    }

    public void setSpaceBetween(String spaceBetween) {
        this.spaceBetween = spaceBetween;
    }

    public String getKeepTime() {
        return keepTime;
    }

    public void setKeepTime(String keepTime) {
        this.keepTime = keepTime;
    }

    public String getSensingPoint() {
        return sensingPoint;
    }

    public void setSensingPoint(String sensingPoint) {
        this.sensingPoint = sensingPoint;
    }

    public List<EnergyValueBean> getEnergyValue() {
        return energyValue;
    }

    public void setEnergyValue(List<EnergyValueBean> energyValue) {
        this.energyValue = energyValue;
    }

    /**
     * The field is staticX because static is a Java keyword; SerializedName maps it to the
     * "Static" key.
     */
    public static class EnergyValueBean {
        @SerializedName("Motion")
        private String motion;
        @SerializedName("Static")
        private String staticX;

        public String getMotion() {
            return motion;
        }

        public void setMotion(String motion) {
            this.motion = motion;
        }

        public String getStaticX() {
            return staticX;
        }

        public void setStaticX(String staticX) {
            this.staticX = staticX;
        }
    }
}
