/*
 * Plain holder of client identity and credentials; each field starts as an empty string rather
 * than null.
 */
package com.fennovik.kesbcli;

/* KESB基础客户端相关信息 */
public class tagKESBBaseClientInfo{
	
	public String ClientName = new String();				/* 客户端工作站信息或应用名称 */
	
	public String ClientIP = new String();					/* 客户端IP信息 */
	public String ClientMac = new String();			/* 客户端Mac信息 */

  	public String UserName = new String();						/* 用户名 */
  	public String Password = new String();	/* 用户口令 */
}
