/*
 * Named return codes for comparing native call results, in place of literals.
 */
package com.fennovik.kesbcli;

public class KESBReturnCode{
	/** 返回码 **/
	public static final int RC_OK						= 0;			/* 正确 */
	public static final int RC_ERROR					= 1;    		/* 错误 */

}
