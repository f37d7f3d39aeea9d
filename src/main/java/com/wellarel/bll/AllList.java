package com.wellarel.bll;

/**
 * One topic of the album reply, {tag, data}: the shape of CommunityData.
 */
public class AllList extends CommunityData {
}
