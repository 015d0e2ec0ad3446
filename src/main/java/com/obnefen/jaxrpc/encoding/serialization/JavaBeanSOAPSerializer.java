/*
 * Holds the bean-writing logic shared by the encoded and literal JavaBean serializers, reading
 * property values through JavaBeans introspection and the bean's JavaBeanClass description.
 * Attribute fields are turned into strings by simple type delegates and written on the current
 * start tag, and an extension field is written as CDATA. Every other described property becomes a
 * child element written by the serializer the context finds for its type, in the mode the subclass
 * reports through isLiteral, so nested values recurse through the same lookup.
 */
package com.obnefen.jaxrpc.encoding.serialization;

import com.obnefen.jaxrpc.NullValue;
import com.obnefen.jaxrpc.encoding.typedelegates.SimpleTypeDelegate;
import com.obnefen.jaxrpc.maps.JavaTypeAndSimpleTypeDelegateMapper;
import com.obnefen.jaxrpc.util.xml.XMLWriter;
import com.obnefen.jaxrpc.wsdl.javatypes.JavaBeanClass;
import com.obnefen.jaxrpc.wsdl.javatypes.Parameter;
import com.obnefen.jaxrpc.wsdl.javatypes.Type;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.log4j.Category;

public abstract class JavaBeanSOAPSerializer extends SOAPSerializer
{
    private static final Category log = Category.getInstance( JavaBeanSOAPSerializer.class );

    public JavaBeanSOAPSerializer( Class javaType, QName xmlType )
    {
        super( javaType, xmlType );
    }

    // Attributes have the same representation in both encoded and literal serialization.
    //
    protected void serializeAttributes( Object value, XMLWriter xw, SOAPSerializationContext context, Type type )
    {
        // The type must describe a JavaBeanClass; any other Type fails this cast.
        JavaBeanClass javaClass = (JavaBeanClass) type;
        if( javaClass.hasAttributeFields() ) {
            if( log.isDebugEnabled() ) {
                log.debug( "JavaBean: " + javaClass.asFullyQualifiedName() + " has attributes" );
            }

            Iterator attributeFields = javaClass.attributeFields();
            while( attributeFields.hasNext() ) {
                String attributeSerializedData = null;
                Parameter attributeFieldParam = (Parameter) attributeFields.next();
                // A null result means there is no property type, no delegate, a null value or a
                // caught reflection error; each of these ends up as an empty attribute below.
                attributeSerializedData = 
                    getSerializedData( value, javaClass, attributeFieldParam.getName() );
                String attributeName = javaClass.getPropertyXmlName( attributeFieldParam.getName() );
                if( attributeSerializedData != null ) {
                    xw.writeAttribute( attributeName, attributeSerializedData );
                }
                // Writes attributeName := "" if attributeSerializedData is null.
                //
                else {
                    xw.writeAttribute( attributeName, "" );
                }
            }
        }
        // This runs even for beans without attributes, so an extension field is written as CDATA
        // right after the start tag.
        handleExtentionField( value, javaClass, xw );
    }

    /**
     * Reads one property by name and converts it to text. It looks up the property's Type on the
     * bean description, finds the getter by introspecting the described class, invokes it on
     * value, and lets the matching SimpleTypeDelegate turn the result into a string. Returns null
     * when the property has no type, no delegate exists, the value is null, or a reflection
     * exception is caught and printed.
     */
    private String getSerializedData( Object value, JavaBeanClass javaClass, String fieldName )
    {
        String serializedData = null;
        Type propertyType = javaClass.getProperty( fieldName );

        if( log.isDebugEnabled() ) {
            log.debug( "Property type for attribute: " + fieldName + " is: "
                + ( propertyType != null ? propertyType.asFullyQualifiedName() : null ) );
        }

        if( propertyType != null ) {
            try {
                PropertyDescriptor pd = getPropertyDescriptor( fieldName, javaClass );
                Method m = pd.getReadMethod();
                Object propertyValue = m.invoke( value );

                // The delegate is looked up by the property's Java class and XML type together.
                SimpleTypeDelegate delegate = JavaTypeAndSimpleTypeDelegateMapper.getInstance().getTypeDelegate( 
                    propertyType.getClassType(), propertyType.getXmlType() );

                if( delegate != null ) {
                    if( propertyValue != null ) {
                        serializedData = delegate.getValueOf( propertyValue );
                    }
                }
                else {
                    if( log.isDebugEnabled() ) {
                        log.debug( "Type delegate for attribute: " + fieldName + " is null" );
                    }
                }
            }
            catch( IntrospectionException ie ) {
                ie.printStackTrace();
            }
            catch( IllegalArgumentException iae ) {
                iae.printStackTrace();
            }
            catch( IllegalAccessException iae ) {
                iae.printStackTrace();
            }
            catch( InvocationTargetException ite ) {
                ite.printStackTrace();
            }
        }
        return serializedData;
    }

    private void handleExtentionField( Object value, JavaBeanClass javaClass, XMLWriter xw )
    {
        if( javaClass.hasExtensionField() ) {
            String fieldName = javaClass.getExtentionFieldName();
            xw.writeCData( getSerializedData( value, javaClass, fieldName ) );
        }
    }

    /**
     * Writes each property that is neither an attribute nor an extension field as a child element,
     * in the order of the description's getter names rather than the introspector's order. Read
     * methods come from introspecting the object's actual class. Any exception from introspection
     * or a getter is printed and ends the whole loop, so properties after it are not written.
     */
    protected void serializeProperties( Object value, XMLWriter xw, 
        SOAPSerializationContext context, Type type )
    {
        try {
            // Iterate through all the methods of the class which are of type getXXX().  If the method
            // represents a property, serialize it.
            //
            JavaBeanClass javaClass = (JavaBeanClass) type;
            BeanInfo bean = Introspector.getBeanInfo( value.getClass() );

            PropertyDescriptor properties[] = bean.getPropertyDescriptors();

            // Only getXXX() methods are considered.
            //
            Iterator getterMethods = javaClass.getGetterMethodNames();

            while( getterMethods.hasNext() ) {
                // m is the method name, e.g. "getValue".
                //
                String m = (String) getterMethods.next();

                // Compares the getter name with each descriptor's read method; only the first
                // match is used, and the break ends the scan whether or not that property was
                // written.
                for( int i = 0; i < properties.length; i++ ) {
                    Method method = properties[ i ].getReadMethod();
                    if( method != null && m.equals( method.getName() ) ) {
                        // The display name, which defaults to the property name, is the key for
                        // the attribute, extension and type lookups below.
                        String methodName = properties[ i ].getDisplayName();

                        // If the property is an extension or attribute field, don't serialize it as
                        // a regular field.
                        //
                        if( !javaClass.isAttributeField( methodName ) && 
                            !javaClass.isExtentionField( methodName ) ) {
                            // Fetch the type of the property.
                            //
                            Type propertyType = javaClass.getProperty( methodName );

                            // Only properties with a known type are written.
                            //
                            if( propertyType != null ) {
                                // Fetch and serialize the property.
                                //
                                Object propertyData = method.invoke( value );
                                // A null getter result becomes the NullValue sentinel, which the
                                // bean serializers here write as an xsi:nil element instead of a
                                // reference or body.
                                if( propertyData == null ) {
                                    propertyData = NullValue.getInstance();
                                }
                                // The lookup uses this serializer's mode, so an encoded bean's
                                // properties are encoded and a literal bean's are literal.
                                SOAPSerializer serializer = context.findSerializer(
                                    propertyType.getClassType(), propertyType.getXmlType(),
                                    propertyType, isLiteral() );

                                if( log.isDebugEnabled() ) {
                                    log.debug( 
                                        "Found serializer for: " + propertyData.getClass() + " - " + 
                                        propertyType.getXmlType() + " - " + serializer.getClass().getName() );
                                }
                                // The element is named by the property's XML name; its namespace
                                // is the bean type's namespace only when that QName is a qualified
                                // JAXRPCQName, and null otherwise.
                                serializer.serialize(
                                    ((JavaBeanClass)type).getPropertyXmlName( methodName ), getURI( javaClass.getXmlType() ), 
                                    propertyData, xw, context, propertyType );
                            }
                        }
                        break;
                    }
                }
            }
        }
        catch( IntrospectionException ie ) {
            ie.printStackTrace();
        }
        catch( IllegalArgumentException iae ) {
            iae.printStackTrace();
        }
        catch( IllegalAccessException iae ) {
            iae.printStackTrace();
        }
        catch( InvocationTargetException ite ) {
            ite.printStackTrace();
        }
    }

    /**
     * Introspects the described class and returns the descriptor whose programmatic name equals
     * propertyName, or null when none matches.
     */
    private PropertyDescriptor getPropertyDescriptor( String propertyName, JavaBeanClass jbc )
        throws IntrospectionException
    {
        BeanInfo bean = Introspector.getBeanInfo( jbc.getClassType() );

        PropertyDescriptor properties[] = bean.getPropertyDescriptors();
        for( int i = 0; i < properties.length; i++ ) {
            String property = properties[ i ].getName();
            if( propertyName.equals( property ) ) {
                return properties[ i ];
            }
        }
        return null;
    }
}
