/*
 * Empty Serializable type with no fields, so instances carry no data.
 */
package com.wellarel.entity;

import java.io.Serializable;

public class VideoCurrentTimeInfo implements Serializable{
}
