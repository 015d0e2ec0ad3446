/*
 * Base class for the model verifiers: it collects ModelError and ModelWarning objects in two lists
 * and flags the affected model element. Subclasses report through addError and addWarning, and the
 * caller reads results through the Vector getters or through the cursor methods, which need a
 * reset call first. Reflection helpers let subclasses compare method signatures and classify
 * exception and parameter types.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.ModelElement;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

/** Verifier
    This is the super class for all verifiers of elements in the model.
    It collects the ModelError's and ModelWarning's.
    The verifier plug-ins generally do not throw any exceptions/errors.
    Instead they do this: <br>
    - adds a ModelError/ModelWarning to its list and returns
    It is up to the caller to get the errors/warnings and act umpon
    them.

*/
//***************************************************************************
public class Verifier
//***************************************************************************
{
  /** errors
   */
  protected Vector errors = new Vector();

  /** warnings
   */
  protected Vector warnings = new Vector();

  /** warningIterator
   */
  Iterator warningIterator;

  /** errorIterator
   */
  Iterator errorIterator; 
  
  //-------------------------------------------------------------------------
  public void addError(String text, ModelElement me)
  //-------------------------------------------------------------------------
  {
    // Errors reported without an explicit constant get the generic ModelBuilderError code.
    this.addError(ModelErrorConstant.ModelBuilderError, text, me);
  }
  
  //-------------------------------------------------------------------------
  protected void addError(ModelErrorConstant mec, String text, ModelElement me)
  //-------------------------------------------------------------------------
  {
    // The element is marked before the error is stored, so me must not be null: a null element
    // throws NullPointerException and nothing is recorded.
    me.setError(true);
    errors.add(new ModelError(mec, text, me));
  }

  //-------------------------------------------------------------------------
  public Vector getErrors()
  //-------------------------------------------------------------------------
  {
    // This returns the field itself, so changes made by the caller affect this verifier's state.
    return errors;
  }

  //-------------------------------------------------------------------------
  public boolean hasErrors()
  //-------------------------------------------------------------------------
  {
    if (errors.size() > 0) return true;
    return false;
  }

  //-------------------------------------------------------------------------
  public void addWarning(String text, ModelElement me)
  //-------------------------------------------------------------------------
  {
    // Warnings reported without an explicit constant get the generic ModelBuilderWarning code.
    this.addWarning(ModelErrorConstant.ModelBuilderWarning, text, me);
  }
  
  //-------------------------------------------------------------------------
  protected void addWarning(ModelErrorConstant mec, String text, ModelElement me)
  //-------------------------------------------------------------------------
  {
    // As with errors, me must not be null.
    me.setWarning(true);
    warnings.add(new ModelWarning(mec, text, me));
  }

  //-------------------------------------------------------------------------
  public Vector getWarnings()
  //-------------------------------------------------------------------------
  {
    return warnings;
  }

  //-------------------------------------------------------------------------
  public boolean hasWarnings()
  //-------------------------------------------------------------------------
  {
    if (warnings.size() > 0) return true;
    return false;
  }
  
  //-------------------------------------------------------------------------
  public void flushErrors()
  //-------------------------------------------------------------------------
  {
    // Flushing empties the list but leaves the error flags already set on model elements.
    errors.clear();
  }

  //-------------------------------------------------------------------------
  public void flushWarnings()
  //-------------------------------------------------------------------------
  {
    warnings.clear();
  }

  //-------------------------------------------------------------------------
  public void flush()
  //-------------------------------------------------------------------------
  {
    flushErrors();
    flushWarnings();
  }

  //-------------------------------------------------------------------------
  public void resetWarningIterator()
  //-------------------------------------------------------------------------
  {
    // The warning cursor is null until this is called, so hasNextWarning or nextWarning throws
    // NullPointerException beforehand. The Vector iterator is fail-fast, so adding a warning after
    // the reset makes nextWarning throw ConcurrentModificationException.
    warningIterator = warnings.iterator();
  }

  //-------------------------------------------------------------------------
  public boolean hasNextWarning()
  //-------------------------------------------------------------------------
  {
    return warningIterator.hasNext();
  }
  
  //-------------------------------------------------------------------------
  public ModelWarning nextWarning()
  //-------------------------------------------------------------------------
  {
    return (ModelWarning) warningIterator.next();
  }
  
  //-------------------------------------------------------------------------
  public void resetErrorIterator()
  //-------------------------------------------------------------------------
  {
    // This cursor follows the same rules as the warning cursor: reset it before use and again
    // after any new error is added.
    errorIterator = errors.iterator(); 
  }
  
  //-------------------------------------------------------------------------
  public boolean hasNextError()
  //-------------------------------------------------------------------------
  {
    return errorIterator.hasNext();
  }
  
  //-------------------------------------------------------------------------
  public ModelError nextError()
  //-------------------------------------------------------------------------
  {
    return (ModelError) errorIterator.next();
  }

  //-------------------------------------------------------------------------
  protected boolean haveSameParameters(Method m1, Method m2)
  //-------------------------------------------------------------------------
  {
    // Parameter types are compared by class name, so same-named classes from different class
    // loaders count as equal.
    Class [] params1 = m1.getParameterTypes();
    Class [] params2 = m2.getParameterTypes();
    if (params1.length != params2.length) return false;
    for (int i=0;i<params1.length;i++) {
      if (!params1[i].getName().equals(params2[i].getName())) return false;
    }
    return true;
  }
  
  //-------------------------------------------------------------------------
  protected boolean haveSameSignature(Method m1, Method m2)
  //-------------------------------------------------------------------------
  {
    // Only parameters and return type are compared; method names and thrown exceptions are
    // ignored.
    if (haveSameParameters(m1,m2)) {
      return m1.getReturnType().getName().equals(m2.getReturnType().getName());
    } 
    return false;
  } 
  
  //-------------------------------------------------------------------------
  protected boolean isRemoteException(Class ex)
  //-------------------------------------------------------------------------
  {
    // isAssignableFrom also accepts subclasses, so any RemoteException subtype counts.
    return java.rmi.RemoteException.class.isAssignableFrom(ex);
  }
  
  //-------------------------------------------------------------------------
  protected boolean isCreateException(Class classToCheck)
  //-------------------------------------------------------------------------
  {
    return javax.ejb.CreateException.class.isAssignableFrom(classToCheck);
  }
  
  //-------------------------------------------------------------------------
  protected boolean isFinderException(Class classToCheck)
  //-------------------------------------------------------------------------
  {
    return javax.ejb.FinderException.class.isAssignableFrom(classToCheck);
  }
  
  //-------------------------------------------------------------------------
  protected boolean isRMI(Class classToCheck)
  //-------------------------------------------------------------------------
  {
    // primitives are ok
    if (classToCheck.isPrimitive()) return true;
    
    // if a remote object then ok
    if (java.rmi.Remote.class.isAssignableFrom(classToCheck)) 
      return true;
    
    // if serializable, pass value, so ok
    if (java.io.Serializable.class.isAssignableFrom(classToCheck)) 
      return true;
      
    // if Object, then ok
    if (classToCheck.isAssignableFrom(Object.class)) return true;
    
    // if interface (null), pass as remote ref, so ok
    if (classToCheck.isInterface()) return true;
    
    // else return false
    return false;
  }

}
