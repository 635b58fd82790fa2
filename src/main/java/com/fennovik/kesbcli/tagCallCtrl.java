package com.fennovik.kesbcli;

/**
 * Strings start empty rather than null, and the int fields start at 0.
 */
public class tagCallCtrl{
	public int nFlags;		/* FLAG */
	public String szId = new String();		/* 唯一标识 */
	public String szMsgId = new String();		/* ID */
	public String szCorrId = new String();		/* 相关ID */
	public int nExpiry;		/* 过期时间 */
	public int nPriority;		/* 优先级 */
	public int tTimeStamp;		/* 时间戳 */
}
