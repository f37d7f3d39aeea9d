/*
 * Holds an int error code plus an inner holder pairing SingleList items with image_path.
 */
package com.wellarel.bll;

import java.util.List;

public class Community {
	public int error;
public class CommunityMsg{
	public List<SingleList> data;
	public String image_path;
}
}
