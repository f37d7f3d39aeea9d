/*
 * Lists three command constants, whose declaration order gives ordinals 0 to 2.
 */
package com.wellarel.core;

public  enum Commands
{
	WIFIAPP_CMD_CAPTURE,
	WIFIAPP_CMD_CAPTURESIZE,
	WIFIAPP_CMD_FREE_PIC_NUM,
	
}
