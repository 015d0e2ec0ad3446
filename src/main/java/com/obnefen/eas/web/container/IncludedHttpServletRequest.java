/*
 * Wraps a request for the duration of an include. The five javax.servlet.include.* attributes are
 * worked out from the nested request's target on each read, through a static table of resolvers.
 * They cannot be set or removed, and they are always listed. Other attribute names pass through to
 * the wrapped request held in super.delegate.
 */
package com.obnefen.eas.web.container;

import com.obnefen.eas.api.metamodel.ServletMappingResult;
import com.obnefen.util.CltnUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;

class IncludedHttpServletRequest extends NestedHttpServletRequest
{
	private static final Category log =
		Category.getInstance(IncludedHttpServletRequest.class);

	/**
	 * Filled once in the static block with one resolver per include attribute. In the code shown,
	 * only getAttribute reads it.
	 */
	static HashMap attributeResolvers = new HashMap();

	static { attributeResolvers.put
		("javax.servlet.include.request_uri", new AttributeResolver() {
			Object resolve(NestedHttpServletRequest req)
				{  return req.getNestedRequestURI();   }});

		attributeResolvers.put
		("javax.servlet.include.context_path", new AttributeResolver() {
			Object resolve(NestedHttpServletRequest req)
				{  return req.getNestedContextPath();   }});

		attributeResolvers.put
		("javax.servlet.include.servlet_path", new AttributeResolver() {
			Object resolve(NestedHttpServletRequest req)
				{  return req.getNestedServletPath();   }});

		attributeResolvers.put
		("javax.servlet.include.path_info", new AttributeResolver() {
			Object resolve(NestedHttpServletRequest req)
				{  return req.getNestedPathInfo();   }});

		attributeResolvers.put
		("javax.servlet.include.query_string", new AttributeResolver() {
			Object resolve(NestedHttpServletRequest req)
				{  return req.getNestedQueryString();   }});
	}

	IncludedHttpServletRequest
		(EasWebApplication webApplication, 
		 ServletRequest        previous,
		 HttpServletRequest    httpPrevious,
		 ServletMappingResult  mapping)
	{
		super(webApplication, previous, httpPrevious, mapping);
	}

	public void setAttribute(String name, Object value)
	{
		// The whole prefix is rejected, including names not in the table such as
		// "javax.servlet.include.foo".
		if (name.startsWith("javax.servlet.include."))
			throw new IllegalArgumentException(name + " is a readonly attribute");

		super.delegate.setAttribute(name, value);
	}

	public Object getAttribute(String name)
	{
		// Resolved values are computed from the nested request on every call, never stored, so
		// they always reflect the include target.
		AttributeResolver resolver = (AttributeResolver) attributeResolvers.get(name);
		if (resolver != null) 
			return resolver.resolve(this);

		return super.delegate.getAttribute(name);
	}

	public Enumeration getAttributeNames()
	{
		// The set merges the delegate's names with the five fixed names, so duplicates collapse.
		// Enumeration order follows the HashSet and is not stable.
		Set all = new HashSet();

		for (Enumeration e = super.delegate.getAttributeNames(); e.hasMoreElements(); )
			all.add(e.nextElement());

		all.add("javax.servlet.include.request_uri");
		all.add("javax.servlet.include.context_path");
		all.add("javax.servlet.include.servlet_path");
		all.add("javax.servlet.include.path_info");
		all.add("javax.servlet.include.query_string");

		return CltnUtil.createEnumeration(all);
	}

	public void removeAttribute(String name)
	{
		// Same guard as setAttribute, so the include attributes cannot be removed either.
		if (name.startsWith("javax.servlet.include."))
			throw new IllegalArgumentException(name + " is a readonly attribute");

		super.delegate.removeAttribute(name);
	}
}
