/*
 * Connection settings passed to the set, get and receive-initialization calls; string fields start
 * empty, and protocol and port start at zero.
 */
package com.fennovik.kesbcli;

public class tagKESBConnectOption{
	public String szServerName = new String();	/* 连接的服务器名称 */
	public int nProtocal;						/* 协议 */
	public String szAddress = new String();						/* 地址 */
	public int nPort;							/* 端口 */
	public String szSendQName = new String();	/* MQ模式下的发送队列或发布队列 */
	public String szReceiveQName = new String();	/* MQ模式下的接收队列或订阅队列 */
	public String szReserved = new String();	/* 保留 */
}
