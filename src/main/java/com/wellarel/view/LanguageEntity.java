/*
 * Holds one row of the language list: a display name and whether it equals the current locale.
 * LanguageSwitchActivity fills it through the no-argument constructor and the setters.
 */
package com.wellarel.view;

import java.io.Serializable;

public class LanguageEntity implements Serializable{
private String lanaguage;
/**
 * 选项是否被选
 */
private boolean isCurrent;

	public String getLanaguage() {
	return lanaguage;
}
public void setLanaguage(String lanaguage) {
	this.lanaguage = lanaguage;
}
public boolean isCurrent() {
	return isCurrent;
}
public void setCurrent(boolean isCurrent) {
	this.isCurrent = isCurrent;
}
	public LanguageEntity(String lanaguage,boolean isCurrent){
		this.lanaguage = lanaguage;
		this.isCurrent = isCurrent;
	}
	public LanguageEntity(){
		
	}
}
