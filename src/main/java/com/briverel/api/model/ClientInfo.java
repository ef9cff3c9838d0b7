/*
 * Plain holder for three client strings (name, source channel and version), all null until set.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 客户端信息：应用名、渠道、版本
 */
public class ClientInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String appName;
	private String appSource;
	private String appVersion;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppSource() {
		return appSource;
	}

	public void setAppSource(String appSource) {
		this.appSource = appSource;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
