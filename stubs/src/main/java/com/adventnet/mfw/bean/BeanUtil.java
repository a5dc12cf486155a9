// Stand-in for the platform's bean registry: a bean is made from the class named by the setting "bean.<name>" and kept per name and owner.
package com.adventnet.mfw.bean;

import com.zoho.conf.Configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanUtil {

	private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

	public static Object lookup(String beanName) throws Exception {
		return lookup(beanName, null);
	}

	/** Fails when no class is set for the bean. The class needs a public no-argument constructor. */
	public static Object lookup(String beanName, String owner) throws Exception {
		String key = owner == null ? beanName : beanName + "/" + owner;
		Object bean = BEANS.get(key);
		if (bean == null) {
			String className = Configuration.getString("bean." + beanName);
			if (className == null || className.trim().isEmpty()) {
				throw new ClassNotFoundException("No bean named " + beanName + " is configured");
			}
			bean = Class.forName(className.trim()).getConstructor().newInstance();
			Object previous = BEANS.putIfAbsent(key, bean);
			bean = previous != null ? previous : bean;
		}
		return bean;
	}
}
