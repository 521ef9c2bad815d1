/*
 * Reads the body as text and deserializes it into the class given by setReturnType. A missing type
 * or a parser error becomes an AppException and reaches onFailure.
 */
package com.talvalia.lib.net.callback;

import com.talvalia.lib.AppException;
import com.talvalia.utils.JsonParser;
import com.talvalia.utils.Trace;

import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * 把服务器返回的JSON解析成setReturnType给定的类型后回调onCallback。
 * 空响应体回调null；JSON格式错误回调onFailure。
 */
public abstract class JsonCallback<T> extends AbstractCallback<T> {

	private Class<T> returnType;

	/**
	 * 设置解析的目标类型
	 * 
	 * @return this，便于链式调用
	 */
	public JsonCallback<T> setReturnType(Class<T> returnType) {
		this.returnType = returnType;
		return this;
	}

	@Override
	public T parseResponse(InputStream in) throws AppException {
		String body = readString(in);
		Trace.d("json:" + body);
		// The body is read and logged before this check, so a missing type still consumes the
		// stream. A Class is a Type, hence the cast below.
		if (returnType == null) {
			throw new AppException("JsonCallback未设置returnType");
		}
		try {
			return JsonParser.<T> deserializeByJson(body, (Type) returnType);
		} catch (RuntimeException e) {
			throw new AppException("json 转换异常: " + e.getMessage(), e);
		}
	}
}
