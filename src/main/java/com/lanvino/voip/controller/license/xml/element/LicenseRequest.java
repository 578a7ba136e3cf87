/*
 * A plain bean whose getters LicenseParser.serializeRequest reads to write each element in turn.
 * The String fields start empty rather than null and the numeric fields start at 0.
 * MachineInformation starts null, and while it is null its element is left out of the request.
 */
package com.lanvino.voip.controller.license.xml.element;

/**
 * The licence request the client posts to the licence server (see LicenseParser.serializeRequest).
 */
public class LicenseRequest {
    /**
     * Setters keep whatever they are given; a null set here later is written by the serializer as
     * an empty element.
     */
    private String mBrand = "";
    private int mCertificateId;
    private long mClientTime;
    private String mInstanceKey = "";
    private String mKey = "";
    private String mLanguage = "";
    private String mLicenseMode = "";
    private String mMachineHash = "";
    private MachineInformation mMachineInformation;
    private String mMachineName = "";
    private String mUserPortionAor = "";
    /**
     * Written as decimal text by Integer.toString; stays 0 when never set.
     */
    private int mVersion;

    public String getBrand() { return mBrand; }
    public void setBrand(String brand) { mBrand = brand; }
    public int getCertificateId() { return mCertificateId; }
    public void setCertificateId(int certificateId) { mCertificateId = certificateId; }
    /** Seconds since the epoch. */
    public long getClientTime() { return mClientTime; }
    /**
     * The caller supplies seconds, for example System.currentTimeMillis() / 1000, the same unit
     * ELicenseType uses for its times.
     */
    public void setClientTime(long clientTime) { mClientTime = clientTime; }
    public String getInstanceKey() { return mInstanceKey; }
    public void setInstanceKey(String instanceKey) { mInstanceKey = instanceKey; }
    public String getKey() { return mKey; }
    public void setKey(String key) { mKey = key; }
    public String getLanguage() { return mLanguage; }
    public void setLanguage(String language) { mLanguage = language; }
    public String getLicenseMode() { return mLicenseMode; }
    public void setLicenseMode(String licenseMode) { mLicenseMode = licenseMode; }
    public String getMachineHash() { return mMachineHash; }
    public void setMachineHash(String machineHash) { mMachineHash = machineHash; }
    public MachineInformation getMachineInformation() { return mMachineInformation; }
    public void setMachineInformation(MachineInformation machineInformation) { mMachineInformation = machineInformation; }
    public String getMachineName() { return mMachineName; }
    public void setMachineName(String machineName) { mMachineName = machineName; }
    public String getUserPortionAor() { return mUserPortionAor; }
    public void setUserPortionAor(String userPortionAor) { mUserPortionAor = userPortionAor; }
    public int getVersion() { return mVersion; }
    public void setVersion(int version) { mVersion = version; }
}
