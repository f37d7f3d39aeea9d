/*
 * Serializable event type with no fields; its type alone carries the meaning.
 */
package com.wellarel.bluetooth.ble;

import java.io.Serializable;

public class DisconnectBTEvent implements Serializable{
}
