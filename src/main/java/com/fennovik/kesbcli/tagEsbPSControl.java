/*
 * Mutable control block passed to the publish/subscribe and publication-receiving calls as their
 * one structured argument. String fields start as empty strings rather than null, and numeric
 * fields start at zero, so an unfilled block still has a value in every field.
 */
package com.fennovik.kesbcli;

public class tagEsbPSControl{
	public int nSize;	
	public int nExpiry;		/* 过期时间 */
	public int nPriority;					
	public int nFlags;		/* FLAG */
	public String szUserID = new String();		/* 用户ID */
	public String szUserPwd = new String();		/* 用户密码 */
	
	public String szFilterExpr = new String();
	
	public String szSubCbQueueInfo = new String();//订阅回调队列信息
	public String szSubCbParam = new String();
	public String szSubContext = new String();
	
	public String szId = new String();		/* 唯一标识 */
	public String szMsgId = new String();		/* ID */
	public String szCorrId = new String();		/* 相关ID */
	public int nSubMode;		/* 订阅方式 */
	public int nSubCbMode;		/* 回调函数调用方式 */
	public String szSaveTopicName = new String();
	public long n64SubPubNo;		/* 订阅起始发布号 */
	public long tTimeStamp;		/* 时间戳 */
	public String szKESBData = new String();
}
