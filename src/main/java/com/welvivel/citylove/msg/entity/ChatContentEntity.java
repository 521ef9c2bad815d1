/*
 * Holds the content of one private chat message as a flat bean that every message type shares,
 * each type filling only the fields it needs. All fields are set and read through plain getter and
 * setter pairs with no checks or conversion. Fields a type leaves unused stay null, or 0 for
 * diamond and charm. Being Serializable, a whole instance can also travel as a Java serialized
 * object.
 */
package com.welvivel.citylove.msg.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 私聊消息内容，按消息类型使用不同字段，以 json 存入数据库的 msg 字段
 */
public class ChatContentEntity implements Serializable {

	/**
	 * Keep this value fixed: Java serialization compares it on reading, and a changed value makes
	 * previously serialized instances fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = -5521904738104425631L;

	private String msg;// 文字内容

	private String small;// 图片缩略图

	private String big;// 图片大图

	/**
	 * Width and height are kept as text, so any numeric use needs a null check and parsing by the
	 * caller.
	 */
	private String width;

	private String height;

	private String localPhotoPath;// 本地图片路径

	private String url;// 语音、视频的服务器地址

	private String time;// 语音时长(秒)

	private String localRecordUrl;// 本地录音路径

	private String thumb;// 视频缩略图

	private String localVideoUrl;// 本地视频路径

	private String localThumbPath;// 本地视频缩略图路径

	private String address;

	/**
	 * Latitude and longitude are strings too, and need parsing before use as numbers.
	 */
	private String lat;

	private String lon;

	private String question;

	private String answer;

	/**
	 * The setter stores and the getter returns this same list reference, so a change made through
	 * either is seen by every holder of that list.
	 */
	private ArrayList<String> answers;

	private String img;// 礼物图片

	private String name;// 礼物名称

	/**
	 * Int fields default to 0, so an unset diamond or charm cannot be told apart from an explicit
	 * 0.
	 */
	private int diamond;

	private int charm;

	// 网页卡片(类型6)：标题、说明，链接在 url、图片在 img (ChatMsgAdapter 从消息 json 读出)
	private String title;

	/**
	 * Like the other fields, memo has no accessor pair in the shown code, so title and memo can
	 * only be set through serialization or reflection.
	 */
	private String memo;

	/**
	 * The no-argument constructor leaves every field null or 0, and callers fill them through
	 * setters.
	 */
	public ChatContentEntity() {
	}

	/**
	 * Builds a text-only message: msg is set and every other field keeps its default.
	 */
	public ChatContentEntity(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getSmall() {
		return small;
	}

	public void setSmall(String small) {
		this.small = small;
	}

	public String getBig() {
		return big;
	}

	public void setBig(String big) {
		this.big = big;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getLocalPhotoPath() {
		return localPhotoPath;
	}

	public void setLocalPhotoPath(String localPhotoPath) {
		this.localPhotoPath = localPhotoPath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getLocalRecordUrl() {
		return localRecordUrl;
	}

	public void setLocalRecordUrl(String localRecordUrl) {
		this.localRecordUrl = localRecordUrl;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getLocalVideoUrl() {
		return localVideoUrl;
	}

	public void setLocalVideoUrl(String localVideoUrl) {
		this.localVideoUrl = localVideoUrl;
	}

	public String getLocalThumbPath() {
		return localThumbPath;
	}

	public void setLocalThumbPath(String localThumbPath) {
		this.localThumbPath = localThumbPath;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	/**
	 * Returns the stored list itself, which may be null when no answers were set.
	 */
	public ArrayList<String> getAnswers() {
		return answers;
	}

	public void setAnswers(ArrayList<String> answers) {
		this.answers = answers;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDiamond() {
		return diamond;
	}

	public void setDiamond(int diamond) {
		this.diamond = diamond;
	}

	/**
	 * Returns 0 when no charm value was ever set.
	 */
	public int getCharm() {
		return charm;
	}

	public void setCharm(int charm) {
		this.charm = charm;
	}
}
