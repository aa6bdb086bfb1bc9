package com.obrovio.data.services.entities;

/**
 * A device status record (storage in KB, battery level, date, device id, used RAM in MB, position
 * and speed) kept until it is sent.
 */
public class DeviceInfo {

    private int storage;
    private int batteryLevel;
    private String amPlusDateTime;
    private String imei;
    private String data;
    private long usedRAM;
    /**
     * Note the order: longitude comes before latitude, both here and in the constructor.
     */
    private double longitude;
    private double latitude;
    private double speed;

    /**
     * Values are stored as given, with no unit conversion or range checks.
     */
    public DeviceInfo(int storage, int batteryLevel, String amPlusDateTime, String imei, String data,
                      long usedRAM, double longitude, double latitude, double speed) {
        this.storage = storage;
        this.batteryLevel = batteryLevel;
        this.amPlusDateTime = amPlusDateTime;
        this.imei = imei;
        this.data = data;
        this.usedRAM = usedRAM;
        this.longitude = longitude;
        this.latitude = latitude;
        this.speed = speed;
    }

    public int getStorage() {
        return storage;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public String getAmPlusDateTime() {
        return amPlusDateTime;
    }

    public String getImei() {
        return imei;
    }

    public String getData() {
        return data;
    }

    public long getUsedRAM() {
        return usedRAM;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getSpeed() {
        return speed;
    }
}
