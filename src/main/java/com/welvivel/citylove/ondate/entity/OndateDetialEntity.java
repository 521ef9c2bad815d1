/*
 * Data holder for one date's detail response: the main info object, a list of DatingJoinEntity
 * applications, a list of visitors and an is_apply value. All of them are read and written only
 * through plain getters and setters.
 */
package com.welvivel.citylove.ondate.entity;

import com.welvivel.citylove.home.entity.BaseEntity;

import java.util.ArrayList;

public class OndateDetialEntity extends BaseEntity{
	private OndateSquareEntity info;
	private ArrayList<DatingJoinEntity> apply;
	/**
	 * Kept as an int rather than a boolean; nothing here limits its values.
	 */
	private int is_apply;
	private ArrayList<OndateDetailVistorEntity> visit;
	
	
	public ArrayList<OndateDetailVistorEntity> getVisit() {
		return visit;
	}

	public void setVisit(ArrayList<OndateDetailVistorEntity> visit) {
		this.visit = visit;
	}

	public OndateSquareEntity getInfo() {
		return info;
	}

	public void setInfo(OndateSquareEntity info) {
		this.info = info;
	}

	public ArrayList<DatingJoinEntity> getApply() {
		return apply;
	}

	public void setApply(ArrayList<DatingJoinEntity> apply) {
		this.apply = apply;
	}

	public int getIs_apply() {
		return is_apply;
	}

	public void setIs_apply(int is_apply) {
		this.is_apply = is_apply;
	}
	
}
