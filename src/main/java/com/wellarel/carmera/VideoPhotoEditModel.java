/*
 * Extends VideoPhotoModel with per-item editing state for a file list: delete, selection and
 * download flags, progress-bar visibility and a progress number. Every flag starts false and
 * progress starts at 0 unless the seven-argument constructor sets them; the setters store whatever
 * value they are given.
 */
package com.wellarel.carmera;

import java.io.Serializable;

public class VideoPhotoEditModel extends VideoPhotoModel implements  Serializable{
	private boolean isDelete = false;

	private boolean isSelect = false;

	private boolean isProgressVisable = false;

	private boolean isDownload = false;

	/**
	 * No range is enforced; setProgress accepts any int.
	 */
	private int progress = 0;

    public VideoPhotoEditModel() {
        super();
    }

    public VideoPhotoEditModel(String picName, String picPath, String size) {
        super(picName, picPath, size);
    }

    public VideoPhotoEditModel(String picName, String picPath, String size, Long sizeValue) {
        super(picName, picPath, size, sizeValue);
    }
    /**
     * Sets selection, progress visibility, download state and progress; isDelete always starts
     * false.
     */
    public VideoPhotoEditModel(String picName, String picPath, String size, boolean select, boolean progressVisable, boolean download, int prog) {
        super(picName, picPath, size);
        this.isSelect = select;
        this.isProgressVisable = progressVisable;
        this.progress = prog;
        this.isDownload = download;
    }
	
	public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	
	public boolean isDownload() {
		return isDownload;
	}
	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
	
	public boolean isSelect() {
		return isSelect;
	}
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}
	
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	public boolean isProgressVisable() {
		return isProgressVisable;
	}
	public void setProgressVisable(boolean isProgressVisable) {
		this.isProgressVisable = isProgressVisable;
	}
}
