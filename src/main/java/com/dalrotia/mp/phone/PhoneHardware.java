/*
 * Holds the phone's hardware and firmware figures as plain strings, each written and read through
 * its own setter and getter with no check or conversion. Every field stays null until it is set,
 * and a getter returns exactly the text last given to its setter.
 */
package com.dalrotia.mp.phone;

/** The phone's CPU, memory, storage and firmware, as PhoneInfo reads them. */
public class PhoneHardware {
	private String mobileCpu;
	private String mobileMemory;
	private String mobileFreeMemory;
	private String mobileUsableMemory;
	/**
	 * Nothing here relates the size fields to each other or to the memory fields, so a caller that
	 * compares them must parse both strings itself.
	 */
	private String mobileHardwareSize;
	private String mobileHardwareSurplusSize;
	private String firmwareVersion;

	public String getMobileCpu() {
		return mobileCpu;
	}

	public void setMobileCpu(String mobileCpu) {
		this.mobileCpu = mobileCpu;
	}

	public String getMobileMemory() {
		return mobileMemory;
	}

	public void setMobileMemory(String mobileMemory) {
		this.mobileMemory = mobileMemory;
	}

	public String getMobileFreeMemory() {
		return mobileFreeMemory;
	}

	public void setMobileFreeMemory(String mobileFreeMemory) {
		this.mobileFreeMemory = mobileFreeMemory;
	}

	public String getMobileUsableMemory() {
		return mobileUsableMemory;
	}

	public void setMobileUsableMemory(String mobileUsableMemory) {
		this.mobileUsableMemory = mobileUsableMemory;
	}

	public String getMobileHardwareSize() {
		return mobileHardwareSize;
	}

	public void setMobileHardwareSize(String mobileHardwareSize) {
		this.mobileHardwareSize = mobileHardwareSize;
	}

	public String getMobileHardwareSurplusSize() {
		return mobileHardwareSurplusSize;
	}

	public void setMobileHardwareSurplusSize(String mobileHardwareSurplusSize) {
		this.mobileHardwareSurplusSize = mobileHardwareSurplusSize;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
}
