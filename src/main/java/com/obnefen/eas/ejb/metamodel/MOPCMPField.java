package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.metamodel.impl.DefaultCMPField;

/**
 * CMP field of a MOP component. Its table fields are the MOPTableFields the MOP factory creates.
 */
public class MOPCMPField extends DefaultCMPField
{
	public MOPTableField[] getMOPTableFields()
	{
		TableField[] fields = getTableFields();
		MOPTableField[] result = new MOPTableField[fields.length];
		System.arraycopy(fields, 0, result, 0, fields.length);
		return result;
	}
}
