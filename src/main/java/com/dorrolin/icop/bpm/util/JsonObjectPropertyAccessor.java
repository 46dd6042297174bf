/*
 * Lets SpEL expressions read and write the keys of a fastjson JSONObject as if they were
 * properties. SpEL asks this accessor once for each segment of a dotted path, so every nested
 * JSONObject met along "a.b.c" is read the same way.
 */
package com.dorrolin.icop.bpm.util;

import com.alibaba.fastjson.JSONObject;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.TypedValue;

/**
 * SpEL属性访问器：按键读写fastjson的JSONObject，"a.b"逐层读取嵌套对象
 */
public class JsonObjectPropertyAccessor implements PropertyAccessor {

	@Override
	public Class<?>[] getSpecificTargetClasses() {
		return new Class<?>[] { JSONObject.class };
	}

	@Override
	public boolean canRead(EvaluationContext context, Object target, String name) {
		// This is true for any key, present or not, so a missing key reads as null instead of
		// making the expression fail.
		return target instanceof JSONObject;
	}

	@Override
	public TypedValue read(EvaluationContext context, Object target, String name) {
		return new TypedValue(((JSONObject) target).get(name));
	}

	@Override
	public boolean canWrite(EvaluationContext context, Object target, String name) {
		return target instanceof JSONObject;
	}

	@Override
	public void write(EvaluationContext context, Object target, String name, Object newValue) {
		((JSONObject) target).put(name, newValue);
	}
}
