/*
 * Holds the content provider authority used for data storage.
 */
package zm.mobile.base;

public interface Config {
	String DATAPROVIDER_AUTHORITIES = "zm.mobile.provider.DataProvider.zongbuzhizuobu474749"; // 数据存储
}
