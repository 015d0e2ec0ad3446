/*
 * Table field that also stores a CMP field, a reflective Field and an integer index, each set and
 * read through plain accessors with no checks.
 */
package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.cmp.impl.DefaultTableField;
import com.obnefen.eas.api.metamodel.CMPField;

import java.lang.reflect.Field;

import org.apache.log4j.Category;

public class MOPTableField extends DefaultTableField
{
    private static final Category log = Category.getInstance(MOPTableField.class);

    Field     cmpSubField;
    CMPField  cmpField;
    /**
     * Stored as given; setIndex does no range check.
     */
    int       index;
    
    public void setCMPSubField(Field f)
    {
        cmpSubField = f;
    }
    
    public Field getCMPSubField()
    {
        return cmpSubField;
    }
    
    public void setCMPField(CMPField field)
    {
        cmpField = field;
    }
    
    public CMPField getCMPField()
    {
        return cmpField;
    }

    public void setIndex(int i)
    {
        index = i;
    }
    
    public int getIndex()
    {
        return index;
    }
}
