package com.talvalia.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * JSON解析类
 * 
 */
public class JsonParser {

	/**
	 * One shared Gson; Gson instances are thread-safe.
	 */
	public static Gson gson = new Gson();

	/**
	 * 对于传递过来的json字符串使用Gson解析，进行Java对象的转换
	 *
	 * @param t
	 *            待转换结果字符串数据
	 * @param type
	 *            Java对象的Type
	 * @return Java对象
	 */
	public static <T> T deserializeByJson(final String t, final Type type) {
		return gson.fromJson(t, type);
	}

	/**
	 * 使用Gson解析Array字符串或者String字符串。
	 * 
	 * @param t
	 *            待转换字符串数据
	 * @param clz
	 *            目标Java对象的类
	 * @return Java对象，JSON格式错误时返回null
	 */
	public static <T> T deserializeByJson(final String t, final Class<T> clz) {
		T j = null;
		try {
			// Syntax errors are logged and give null, so callers must check.
			j = gson.fromJson(t, clz);
		} catch (JsonSyntaxException ex) {
			ex.printStackTrace();
			Trace.d("json 转换异常" + ex.toString());
		}
		return j;
	}

	/**
	 * 序列化为Json对象
	 *
	 * @param t
	 *            待序列化对象
	 * @return 序列化后的字符串。
	 */
	public static <T> String serializeToJson(final T t) {
		return gson.toJson(t);
	}
}
