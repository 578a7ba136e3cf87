/*
 * Holds the machine fields of a licence request. Every field starts non-null: the strings are
 * empty and Hardware is a fresh empty object. By default the serializer therefore writes each
 * child element, including an empty Hardware element.
 */
package com.lanvino.voip.controller.license.xml.element;

/**
 * The MachineInformation element of a licence request. The setters return this for chaining.
 */
public class MachineInformation {
    private String mHarddiskPnpId = "";
    private String mHarddiskSn = "";
    private Hardware mHardware = new Hardware();
    private String mMacAddress = "";
    private String mMotherboard = "";

    /**
     * The setters store their argument as given, so a null string is later written as an empty
     * element.
     */
    public MachineInformation setHarddiskPnpId(String harddiskPnpId) {
        mHarddiskPnpId = harddiskPnpId;
        return this;
    }

    public MachineInformation setHarddiskSn(String harddiskSn) {
        mHarddiskSn = harddiskSn;
        return this;
    }

    /**
     * Passing null here makes serializeRequest leave the Hardware element out entirely.
     */
    public MachineInformation setHardware(Hardware hardware) {
        mHardware = hardware;
        return this;
    }

    public MachineInformation setMacAddress(String macAddress) {
        mMacAddress = macAddress;
        return this;
    }

    public MachineInformation setMotherboard(String motherboard) {
        mMotherboard = motherboard;
        return this;
    }

    public String getHarddiskPnpId() {
        return mHarddiskPnpId;
    }

    public String getHarddiskSn() {
        return mHarddiskSn;
    }

    public Hardware getHardware() {
        return mHardware;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getMotherboard() {
        return mMotherboard;
    }
}
