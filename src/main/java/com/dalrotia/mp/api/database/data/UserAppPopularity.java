package com.dalrotia.mp.api.database.data;

/**
 * 自运行数据库记录
 * @ClassName:UserAppPopularity
 */
public class UserAppPopularity {
	/**
	 * One row of the UserAppPopularity table. The fields follow the column order that
	 * DatabaseHelper reads by index.
	 */
	private int appId;
	private String appName;
	private String appPackageName;
	private String appLastOpenTime;
	private String appLastCloseTime;
	/**
	 * Kept as a String because its column is TEXT, although DatabaseHelper writes it as an integer
	 * count.
	 */
	private String appUseNumber;
	/**
	 * Latitude and longitude are strings, matching their TEXT columns.
	 */
	private String appLatitude;
	private String appLongitude;
	/**
	 * Rows holding 100 here are the ones whose close time DatabaseHelper sets.
	 */
	private int	catagory;
	/**
	 * DatabaseHelper writes this field, the open time and the close time in the form yyyy-MM-dd
	 * HH:mm:ss.
	 */
	private String	systime;
	/**
	 * 获取系统时间
	 * @return
	 */
	public String getSystime() {
		return systime;
	}
	/**
	 * 设置系统时间
	 * @param systime
	 */
	public void setSystime(String systime) {
		this.systime = systime;
	}
	/**
	 * 获取自定义参数
	 * @return
	 */
	public int getCatagory() {
		return catagory;
	}
	/**
	 * 设置自定义参数
	 * @param catagory
	 */
	public void setCatagory(int catagory) {
		this.catagory = catagory;
	}
	/**
	 * 获取纬度
	 * @return
	 */
	public String getAppLatitude() {
		return appLatitude;
	}
	/**
	 * 设置纬度
	 * @param appLatitude
	 */
	public void setAppLatitude(String appLatitude) {
		this.appLatitude = appLatitude;
	}
	/**
	 * 获取经度
	 * @return
	 */
	public String getAppLongitude() {
		return appLongitude;
	}
	/**
	 * 设置经度
	 * @param appLongitude
	 */
	public void setAppLongitude(String appLongitude) {
		this.appLongitude = appLongitude;
	}
	/**
	 * 获取数据库id
	 * @return
	 */
	public int getAppId() {
		return appId;
	}
	/**
	 * 设置数据库id
	 * @param appId
	 */
	public void setAppId(int appId) {
		this.appId = appId;
	}
	/**
	 * 获取应用名称
	 * @return
	 */
	public String getAppName() {
		return appName;
	}
	/**
	 * 设置应用名称
	 * @param appName
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	/**
	 * 获取应用包名
	 * @return
	 */
	public String getAppPackageName() {
		return appPackageName;
	}
	/**
	 * 设置应用包名
	 * @param appPackageName
	 */
	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}
	/**
	 * 获取应用最后打开时间
	 * @return
	 */
	public String getAppLastOpenTime() {
		return appLastOpenTime;
	}
	/**
	 * 设置应用最后打开时间
	 * @param appLastOpenTime
	 */
	public void setAppLastOpenTime(String appLastOpenTime) {
		this.appLastOpenTime = appLastOpenTime;
	}
	/**
	 * 获取应用最后关闭时间
	 * @return
	 */
	public String getAppLastCloseTime() {
		return appLastCloseTime;
	}
	/**
	 * 设置应用最后关闭时间
	 * @param appLastCloseTime
	 */
	public void setAppLastCloseTime(String appLastCloseTime) {
		this.appLastCloseTime = appLastCloseTime;
	}
	/**
	 * 获取应用使用次数
	 * @return
	 */
	public String getAppUseNumber() {
		return appUseNumber;
	}
	/**
	 * 设置应用使用次数
	 * @param appUseNumber
	 */
	public void setAppUseNumber(String appUseNumber) {
		this.appUseNumber = appUseNumber;
	}
	
	
}
