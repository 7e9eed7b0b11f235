/*
 * Builds the XStream bean that parses XML into PortalFilterXml objects through a DOM parser and
 * creates only allowed types.
 */
package com.cyrelix.embed.config;

import com.cyrelix.embed.dao.PortalFilterXml;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class XStreamConfig{
	@Bean("portalXStreamConfig")
	public XStream getXStream() {
		XStream xStream = new XStream(new DomDriver());
		xStream.processAnnotations(PortalFilterXml.class); //设置要解析的对象类
		// NONE first drops every permission, so the lines after it form an allow list: nulls,
		// primitives, String, any Collection or Map, and classes in the PortalFilterXml package or
		// its subpackages.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.allowTypes(new Class[]{String.class});
		xStream.allowTypeHierarchy(Collection.class);
		xStream.allowTypeHierarchy(Map.class);
		xStream.allowTypesByWildcard(new String[]{PortalFilterXml.class.getPackage().getName() + ".**"});
		return xStream;
	}
}
