// Stand-in for the Baidu location SDK's LocationClientOption, written for this project. Only the
// address type ("all": fixes carry the address) and the scan span (ms between fixes; under 1000:
// one fix) change what the stand-in reports.
package com.baidu.location;

public class LocationClientOption {
	String addrType;
	int scanSpan;

	public void setOpenGps(boolean open) {
	}

	public void setAddrType(String type) {
		addrType = type;
	}

	public void setCoorType(String type) {
	}

	public void setScanSpan(int millis) {
		scanSpan = millis;
	}

	public void disableCache(boolean disable) {
	}
}
