/*
 * Adds proxy and SSL strings and is usable anywhere the base connection settings are accepted.
 */
package com.fennovik.kesbcli;

public class tagKESBConnectOptionEx extends tagKESBConnectOption{
	public String szProxy = new String();//代理
	public String szSSL = new String();//SSL
};
