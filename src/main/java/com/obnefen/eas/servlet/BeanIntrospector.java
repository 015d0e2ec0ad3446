package com.obnefen.eas.servlet;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.el.ELException;

/**
 * Runs jsp:getProperty and jsp:setProperty for the generated servlets.
 */
public class BeanIntrospector {

    /**
     * Returns the value of the named property of the bean.
     */
    public Object handleGetProperty(Object bean, String property) throws JspException {
        Method read = getDescriptor(bean, property).getReadMethod();
        if (read == null) {
            throw new JspException("Property \"" + property + "\" of " + bean.getClass().getName() + " cannot be read");
        }
        return invoke(bean, read, new Object[0]);
    }

    /**
     * property="*": every request parameter whose name matches a writable property of the bean
     * sets that property. Empty values are left out.
     */
    public void handleSetProperty(Object bean, ServletRequest request) throws JspException {
        PropertyDescriptor[] descriptors = getBeanInfo(bean).getPropertyDescriptors();
        for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            for (int i = 0; i < descriptors.length; i++) {
                if (name.equals(descriptors[i].getName()) && descriptors[i].getWriteMethod() != null) {
                    String[] values = request.getParameterValues(name);
                    if (descriptors[i].getPropertyType().isArray()) {
                        setValue(bean, descriptors[i], values);
                    } else if (values != null && values.length > 0 && values[0].length() > 0) {
                        setValue(bean, descriptors[i], values[0]);
                    }
                }
            }
        }
    }

    /**
     * Sets the property from a string, converted to the property type. A null string, such as a
     * missing request parameter, leaves the property unchanged.
     */
    public void handleSetProperty(Object bean, String property, String value) throws JspException {
        if (value == null) {
            return;
        }
        setValue(bean, getDescriptor(bean, property), value);
    }

    /**
     * Sets the property from a request-time value. Strings are converted as above; any other
     * value is assigned as it is.
     */
    public void handleSetProperty(Object bean, String property, Object value) throws JspException {
        if (value instanceof String) {
            handleSetProperty(bean, property, (String) value);
            return;
        }
        PropertyDescriptor descriptor = getDescriptor(bean, property);
        Method write = descriptor.getWriteMethod();
        if (write == null) {
            throw new JspException("Property \"" + property + "\" of " + bean.getClass().getName() + " cannot be written");
        }
        invoke(bean, write, new Object[] { value });
    }

    /**
     * value is a String or a String[]; it is converted to the property type, element by element
     * for array properties.
     */
    protected void setValue(Object bean, PropertyDescriptor descriptor, Object value) throws JspException {
        Method write = descriptor.getWriteMethod();
        if (write == null) {
            throw new JspException("Property \"" + descriptor.getName() + "\" of " + bean.getClass().getName() + " cannot be written");
        }
        Class type = descriptor.getPropertyType();
        Object converted;
        if (type.isArray()) {
            String[] values = value instanceof String[] ? (String[]) value : new String[] { (String) value };
            converted = Array.newInstance(type.getComponentType(), values.length);
            for (int i = 0; i < values.length; i++) {
                Array.set(converted, i, convert(values[i], type.getComponentType()));
            }
        } else {
            converted = convert((String) value, type);
        }
        invoke(bean, write, new Object[] { converted });
    }

    /**
     * Booleans follow Boolean.valueOf, so any text but "true" gives false; other types follow
     * the EL coercion rules.
     */
    protected Object convert(String value, Class type) throws JspException {
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        try {
            return JspHelper.coerceToOther(value, type);
        } catch (ELException ex) {
            throw new JspException(ex.getMessage(), ex);
        }
    }

    protected PropertyDescriptor getDescriptor(Object bean, String property) throws JspException {
        if (bean == null) {
            throw new JspException("No bean for property \"" + property + "\"");
        }
        PropertyDescriptor[] descriptors = getBeanInfo(bean).getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i].getName().equals(property)) {
                return descriptors[i];
            }
        }
        throw new JspException("No property \"" + property + "\" in " + bean.getClass().getName());
    }

    protected BeanInfo getBeanInfo(Object bean) throws JspException {
        try {
            return Introspector.getBeanInfo(bean.getClass());
        } catch (IntrospectionException ex) {
            throw new JspException(ex.getMessage(), ex);
        }
    }

    protected Object invoke(Object bean, Method method, Object[] args) throws JspException {
        try {
            return method.invoke(bean, args);
        } catch (InvocationTargetException ex) {
            throw new JspException(ex.getTargetException().getMessage(), ex.getTargetException());
        } catch (Exception ex) {
            throw new JspException(ex.getMessage(), ex);
        }
    }
}
