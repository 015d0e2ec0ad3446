package com.obnefen.jaxrpc.encoding.deserialization.listeners;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Category;

/**
 * Hooks a value referenced by href into the named property of a bean once its id is resolved.
 */
public class JavaBeanSetPropertyDeserializationListener
    extends AbstractDeserializationListener {

    private static final Category log =
        Category.getInstance(JavaBeanSetPropertyDeserializationListener.class);

	/**
	 * Name of the bean property to set.
	 */
    protected String propertyName;
	/**
	 * The bean that receives the value.
	 */
    protected Object bean;

    public JavaBeanSetPropertyDeserializationListener(String propertyName, Object bean) {
        this.propertyName = propertyName;
        this.bean = bean;
    }

	/**
	 * {@inheritDoc}
	 */
    public void idResolved(Object deserializedValue) {
        // The property is found the way ValueHandler finds it for inline values: by its
        // java.beans name; the first match is used.
        PropertyDescriptor[] propertyDescriptors;
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
            propertyDescriptors = beanInfo.getPropertyDescriptors();
        } catch (IntrospectionException e) {
            log.error("Could not introspect " + bean.getClass().getName(), e);
            return;
        }
        for (int i = 0; i < propertyDescriptors.length; i++) {
            if (propertyName.equals(propertyDescriptors[i].getName())) {
                Method setterMethod = propertyDescriptors[i].getWriteMethod();
                if (setterMethod == null) {
                    log.error("No setter for property " + propertyName + " in " + bean.getClass().getName());
                    return;
                }
                Object value = checkMimeValue(propertyDescriptors[i].getPropertyType(), deserializedValue);
                try {
                    setterMethod.invoke(bean, new Object[] { value });
                } catch (IllegalAccessException e) {
                    log.error("Could not set property " + propertyName, e);
                } catch (IllegalArgumentException e) {
                    log.error("Could not set property " + propertyName, e);
                } catch (InvocationTargetException e) {
                    log.error("Could not set property " + propertyName, e.getTargetException());
                }
                return;
            }
        }
        log.error("No property " + propertyName + " in " + bean.getClass().getName());
    }
}
