package com.welvivel.citylove.ondate.entity;

/**
 * 约会广场中的一条约会。
 * pay_type：0 我买单，1 求请客，其它 AA；target：0 不限，1 限男生，2 限女生；
 * type：1 吃饭，2 电影，3 唱歌，4 旅行，5 运动，其它为其它；is_over 为 1 表示约会已结束。
 */
public class OndateSquareEntity {
	private int id;
	/**
	 * uid is a string here but an int in the chat entities, so compare as strings or convert
	 * first.
	 */
	private String uid;
	private String nickname;
	private String face;
	private int sex;// 1 男
	private int age;
	private int height;
	/**
	 * Arrives as a ready-made string; nothing here computes it from lat and lon.
	 */
	private String distance;
	private int pay_type;
	private int target;
	private int type;
	private String theme;
	private String time;
	private String shop;
	private String address;
	private String memo;
	private String pic;
	/**
	 * voice and voice_time belong together: the publish screen sends both only when a recording
	 * was uploaded, otherwise voice stays null and voice_time 0.
	 */
	private String voice;
	private int voice_time;// 语音时长(秒)
	/**
	 * Coordinates read 0.0 when absent, and 0,0 is also a real point, so a missing location cannot
	 * be told apart from one at 0,0.
	 */
	private double lat;
	private double lon;
	private int visit;
	private int people;
	private int is_over;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFace() {
		return face;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public int getPay_type() {
		return pay_type;
	}

	public void setPay_type(int pay_type) {
		this.pay_type = pay_type;
	}

	public int getTarget() {
		return target;
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getShop() {
		return shop;
	}

	public void setShop(String shop) {
		this.shop = shop;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public int getVoice_time() {
		return voice_time;
	}

	public void setVoice_time(int voice_time) {
		this.voice_time = voice_time;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public int getVisit() {
		return visit;
	}

	public void setVisit(int visit) {
		this.visit = visit;
	}

	public int getPeople() {
		return people;
	}

	public void setPeople(int people) {
		this.people = people;
	}

	public int getIs_over() {
		return is_over;
	}

	public void setIs_over(int is_over) {
		this.is_over = is_over;
	}
}
