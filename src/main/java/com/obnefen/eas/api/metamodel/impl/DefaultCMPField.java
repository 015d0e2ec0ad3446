/*
 * CMP field holding its Java type, an aggregate flag and the table fields it maps to.
 * addTableField and removeTableField build a new array and swap it in, so arrays returned earlier
 * keep their old contents. setTableFields and getTableFields share the array reference directly.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.metamodel.CMPField;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

import java.util.ArrayList;

public class DefaultCMPField extends AbstractModelElement implements CMPField {
  protected Class type;
  protected boolean aggregate = false;
  protected TableField[] tableFields = new TableField[0];

  /**
   * @see CMPField#setType(Class)
   */
  public void setType(Class clazz) {
    type = clazz;
  }
  /**
   * @see CMPField#getType()
   */
  public Class getType() {
    return type;
  }
  /**
   * @see CMPField#setAggregate(boolean)
   */
  public void setAggregate(boolean flag) {
    aggregate = flag;
  }

  /**
   * @see CMPField#isAggregate()
   */
  public boolean isAggregate() {
    return aggregate;
  }

  /**
   * @see CMPField#setTableFields(TableField[])
   */
  public void setTableFields(TableField[] fields) {
    tableFields = fields;
  }

  /**
   * @see CMPField#getTableFields()
   */
  public TableField[] getTableFields() {
    return tableFields;
  }

  public void addTableField(TableField field) {
    // For example, two stored fields give a new array of length 3 with the added field at index 2.
    TableField[] tmp = new TableField[tableFields.length + 1];
    System.arraycopy(tableFields, 0, tmp, 0, tableFields.length);
    tmp[tableFields.length] = field;
    tableFields = tmp;
  }

  public void removeTableField(TableField field) {
    ArrayList tmp = new ArrayList();
    for (int i = 0; i<tableFields.length; i++) tmp.add(tableFields[i]);
    // Removes only the first entry equal to field; an absent field still produces a new array with
    // the same contents.
    tmp.remove(field);
    tableFields = new TableField[tmp.size()];
    tmp.toArray(tableFields);
  }

  public void removeTableFields(){
     tableFields = new TableField[0];
  }

  /**
   * @see com.obnefen.eas.api.metamodel.ModelElement#accept(MetaModelVisitor)
   */
  public void accept(MetaModelVisitor visitor) {
    visitor.visit(this);
  }


}
