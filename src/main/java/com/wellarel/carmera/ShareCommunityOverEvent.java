package com.wellarel.carmera;

import java.io.Serializable;

/**
 * 分享社区完成事件
 */
public class ShareCommunityOverEvent implements Serializable
{
    
}
