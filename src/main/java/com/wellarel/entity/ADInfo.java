/*
 * Holds a banner advert's image URL and label. Only setters are shown, so the values are written
 * here and read elsewhere.
 */
package com.wellarel.entity;

/**
 * One advert of the home banner: its image URL and a label; handed back on a banner click.
 */
public class ADInfo {
	private String url;
	private String content;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
