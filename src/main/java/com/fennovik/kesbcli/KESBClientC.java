/*
 * Named integer indexes for the option calls, consecutive from zero to fourteen. Callers select an
 * option by value, so renumbering an existing constant changes which option every caller gets.
 */
package com.fennovik.kesbcli;

public class KESBClientC{
	/* 扩充选项请在下面按顺序添加 */
	public static final int KESB_OPTION_CONNECT				= 0; //参数为tagKESBConnectOption
	public static final int KESB_OPTION_TIMEOUT				= 1;
	public static final int KESB_OPTION_TRACE				= 2;
	public static final int KESB_OPTION_CRYPT				= 3;
	public static final int KESB_OPTION_COMPRESS			= 4;
	public static final int KESB_OPTION_PARITY				= 5;
	public static final int KESB_OPTION_SEQUENCE			= 6;
	public static final int KESB_OPTION_CURRENT_CONNECT		= 7;
	public static final int KESB_OPTION_CONNECT_HANDLE		= 8;
	public static final int KESB_OPTION_CONFIRM				= 9;
	public static final int KESB_OPTION_NULL_PASS			= 10;
	public static final int KESB_OPTION_TIME_COST			= 11;
	public static final int KESB_OPTION_CONNECT_EX			= 12; //参数为tagKESBConnectOptionEx
	public static final int KESB_OPTION_CURRENT_CONNECT_EX	= 13;
	public static final int KESB_OPTION_AUTHENTICATION		= 14;
}
