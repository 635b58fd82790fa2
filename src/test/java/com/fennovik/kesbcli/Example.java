/*
 * Runs one client session from start to end. It inits a handle, sets a connect option, connects,
 * writes two values, calls QUERY and prints the values read back, then disconnects. It then
 * attempts a failing connect, prints its error code and message, and exits.
 */
package com.fennovik.kesbcli;

public class Example {
	public static void main(String[] args) {
		KESBClient cli = new KESBClient();
		KESBInt handle = new KESBInt();
		cli.KESBCLI_Init(handle);
		// Init fills handle.x, and every later call takes this long value instead of the KESBInt.
		long h = handle.x;

		tagKESBConnectOption option = new tagKESBConnectOption();
		option.szServerName = "KESB1";
		cli.KESBCLI_SetConnectOption(h, option);
		System.out.println("connect: " + cli.KESBCLI_ConnectServer(h, "KESB1", "user", "password"));

		cli.KESBCLI_BeginWrite(h);
		cli.KESBCLI_SetValue(h, "custid", "10086");
		cli.KESBCLI_SetValue(h, "name", "Wang Fang");
		System.out.println("call: " + cli.KESBCLI_CallProgram(h, "QUERY", ""));
		System.out.println("custid = " + cli.KESBCLI_GetValue(h, "custid", 0));
		System.out.println("name = " + cli.KESBCLI_GetValue(h, "name", 0));
		cli.KESBCLI_DisConnect(h);

		cli.KESBCLI_ConnectServer(h, "NOSUCH", "user", "password");
		System.out.println("error " + cli.KESBCLI_GetErrorCode(h, 0) + ": " + cli.KESBCLI_GetErrorMsg(h));
		cli.KESBCLI_Exit(h);
	}
}
