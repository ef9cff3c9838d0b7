/*
 * An empty Serializable type with no fields or methods.
 */
package com.briverel.api.model;

import java.io.Serializable;

/**
 * 广场列表中的一条路线（服务器以 Map 形式发送，客户端不读取其成员）
 */
public class UserLine implements Serializable {
	private static final long serialVersionUID = 1L;
}
