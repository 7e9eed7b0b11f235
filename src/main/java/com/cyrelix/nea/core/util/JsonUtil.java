/*
 * Reads and writes JSON through one ObjectMapper built by generateObjectMapper, which registers
 * the modules found on the classpath, tolerates unknown properties and empty beans, and adds a
 * deserializer modifier. When Jackson builds the deserializer of a bean type, the modifier
 * collects that type's no-argument methods marked JsonPostDeserialize and, if there are any, wraps
 * the deserializer so each method is called on every object it reads. Jackson errors, and errors
 * thrown by those methods, reach callers of the public read and write methods as
 * NDSRuntimeException.
 */
package com.cyrelix.nea.core.util;

import com.cyrelix.nea.util.NDSRuntimeException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON reading and writing with one shared Jackson ObjectMapper. Unknown properties are ignored,
 * and methods marked {@link JsonPostDeserialize} are called on each object read.
 */
public class JsonUtil {

	/**
	 * Configured once when the class loads and then shared by every call.
	 */
	private static final ObjectMapper mapper = generateObjectMapper();

	/**
	 * @return a new ObjectMapper with the settings of this class
	 */
	public static ObjectMapper generateObjectMapper() {
		ObjectMapper om = new ObjectMapper();
		om.findAndRegisterModules();
		// Without this, a JSON property with no matching field would fail the whole read.
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// An object with no serializable properties is written as "{}" instead of failing.
		om.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		SimpleModule module = new SimpleModule("JsonPostDeserialize");
		module.setDeserializerModifier(new PostDeserializeModifier());
		om.registerModule(module);
		return om;
	}

	public static String writeValueAsString(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new NDSRuntimeException("Fail to write json: " + e.getMessage(), e);
		}
	}

	public static <T> T readValue(String json, Class<T> clazz) {
		try {
			return mapper.readValue(json, clazz);
		} catch (IOException e) {
			throw new NDSRuntimeException("Fail to read json as " + clazz.getName() + ": " + e.getMessage(), e);
		}
	}

	public static <T> List<T> readValueToList(String json, Class<T> clazz) {
		try {
			// The collection type keeps the element class, which List.class alone would lose to
			// erasure; for example, "[{..},{..}]" with Foo gives a List of two Foo.
			return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, clazz));
		} catch (IOException e) {
			throw new NDSRuntimeException("Fail to read json as list of " + clazz.getName() + ": " + e.getMessage(), e);
		}
	}

	private static List<Method> findPostDeserializeMethods(Class<?> clazz) {
		List<Method> methods = new ArrayList<>();
		// Walks up to, but not including, Object, so annotated methods of superclasses are found
		// too; a subclass's methods are added, and later called, before its superclass's.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				JsonPostDeserialize an = m.getAnnotation(JsonPostDeserialize.class);
				if (an == null || m.getParameterCount() != 0) {
					continue;
				}
				// forceAccess opens a method of any visibility; a non-public method without it is
				// skipped silently.
				if (an.forceAccess()) {
					m.setAccessible(true);
				} else if (!Modifier.isPublic(m.getModifiers())) {
					continue;
				} else if (!Modifier.isPublic(c.getModifiers())) {
					m.setAccessible(true);
				}
				methods.add(m);
			}
		}
		return methods;
	}

	private static class PostDeserializeModifier extends BeanDeserializerModifier {
		@Override
		public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
				JsonDeserializer<?> deserializer) {
			List<Method> methods = findPostDeserializeMethods(beanDesc.getBeanClass());
			if (methods.isEmpty()) {
				return deserializer;
			}
			return new PostDeserializer(deserializer, methods);
		}
	}

	private static class PostDeserializer extends DelegatingDeserializer {
		private static final long serialVersionUID = 1L;
		private final List<Method> methods;

		PostDeserializer(JsonDeserializer<?> delegatee, List<Method> methods) {
			super(delegatee);
			this.methods = methods;
		}

		@Override
		protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
			return new PostDeserializer(newDelegatee, methods);
		}

		@Override
		public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			Object value = super.deserialize(p, ctxt);
			// A JSON null yields null, and no method is called on it.
			if (value != null) {
				for (Method m : methods) {
					try {
						m.invoke(value);
					} catch (ReflectiveOperationException e) {
						// InvocationTargetException holds the method's own exception as its cause,
						// so the message reports that exception instead.
						Throwable t = (e.getCause() != null ? e.getCause() : e);
						throw new IOException("Fail to call " + m.getName() + " after json reading: " + t.getMessage(), t);
					}
				}
			}
			return value;
		}
	}
}
