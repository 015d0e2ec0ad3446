/*
 * Checks session bean definitions on top of BeanVerifier. It adds a stateless-only interface rule,
 * transaction type and attribute checks, impl class rules against javax.ejb.SessionBean, and a
 * void-return rule for ejbCreate methods. Findings go through addError or addWarning with a
 * ModelErrorConstant, the bean name in the message and the bean as element. The fields bean,
 * ejbName and seiClass carry state between calls, so verifyGeneralSettings must run before
 * verifyInterfaces for seiClass to reflect the current bean. verifyTransactionTypeSettings and
 * verifyContainerTransaction set bean and ejbName themselves.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;
import com.obnefen.eas.api.metamodel.EjbSessionComponent;
import com.obnefen.eas.api.metamodel.EjbStatelessSessionComponent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;

public class SessionBeanVerifier extends BeanVerifier {
	/**
	 * Service endpoint class of the current stateless bean; it is assigned only in
	 * verifyGeneralSettings and read in verifyInterfaces.
	 */
	Class seiClass;
	/**
	 * Cache of javax.ejb.SessionBean shared by all instances, loaded on the first verifyImplClass
	 * call that gets past the null impl class check.
	 */
	static Class sessionBeanClass;
	
		
	public void verifyGeneralSettings(EjbComponent bean){
		// seiClass is set before delegating so that it is in place when verifyInterfaces runs for
		// this bean.
		if(bean instanceof EjbStatelessSessionComponent){
			seiClass = ((EjbStatelessSessionComponent)bean).getServiceEndpointClass();
		}
		super.verifyGeneralSettings(bean);
	}
	
	protected void verifyInterfaces() {
			// A stateless bean with at least one interface skips the base interface checks
			// entirely; one with none of the five gets only a warning, not an error.
			if(bean instanceof EjbStatelessSessionComponent){
				if(remoteInterfaceClass == null && homeInterfaceClass == null && 
						localInterfaceClass == null && localHomeInterfaceClass == null && seiClass == null)
				{
					this.addWarning(ModelErrorConstant.MissingInterfaces, "Bean \"" + this.ejbName + "\" defines no interfaces.", this.bean);
				}
			}else{
				super.verifyInterfaces();
			}
	}
	
	public void verifyTransactionTypeSettings(EjbComponent bean){
		// Sets bean and ejbName itself, so it works without a prior verifyGeneralSettings call;
		// the cast throws ClassCastException for beans that are not session components.
		this.bean = bean;
		this.ejbName = bean.getName();
		EjbSessionComponent esc = (EjbSessionComponent)bean;
	
		String tt = esc.getTransactionType();
		// A null transaction type passes silently; only a non-null value other than the bean and
		// container constants yields the warning.
		if(tt != null){
			if(!(tt.equals(EjbSessionComponent.TX_TYPE_BEAN) || tt.equals(EjbSessionComponent.TX_TYPE_CONTAINER))){
				this.addWarning(ModelErrorConstant.UnknownTransactionType, "Bean \"" + this.ejbName + "\": " +
				"Transaction type must be either \"" + EjbSessionComponent.TX_TYPE_BEAN  + "\" or \"" + EjbSessionComponent.TX_TYPE_CONTAINER + "\".", this.bean);
			}
		}

	}	
	
	public void verifyImplClass(){
		// Returns early because every later check dereferences implClass.
		if(implClass==null){		
			this.addError(ModelErrorConstant.NoImplClass, "Bean \"" + this.ejbName + "\": No impl class specified.", this.bean);
			return;
		}

		Class c = SessionBeanVerifier.sessionBeanClass;
		// Loaded by name on first use. If the class is not on the classpath, the
		// ClassNotFoundException is rethrown as NoClassDefFoundError with the same message.
		if(c==null){
			try{
				c = Class.forName("javax.ejb.SessionBean");
			}catch(ClassNotFoundException e){
				throw new NoClassDefFoundError(e.getMessage());
			}			
			SessionBeanVerifier.sessionBeanClass = c;
		}
		if(!c.isAssignableFrom(this.implClass)){
			addError(ModelErrorConstant.NotSessionBean, "Bean \"" + this.ejbName + "\": Impl class (" + this.implClass.getName() + ") must implement javax.ejb.SessionBean.", this.bean);
		}
		
		// The modifier checks are independent, so a non-public final class receives two errors.
		int modifiers = this.implClass.getModifiers();	
		if(!Modifier.isPublic(modifiers)){
			addError(ModelErrorConstant.ImplClassNotPublic, "Bean \"" + this.ejbName + "\": Impl class (" + this.implClass.getName() + ") must be public.", this.bean);		
		}		
		if(Modifier.isFinal(modifiers)){
			addError(ModelErrorConstant.ImplClassFinal, "Bean \"" + this.ejbName + "\": Impl class (" + this.implClass.getName() + ") must not be final.", this.bean);		
		}		
		if(Modifier.isAbstract(modifiers)){
			addError(ModelErrorConstant.ImplClassAbstract, "Bean \"" + this.ejbName + "\": Impl class (" + this.implClass.getName() + ") must not be abstract.", this.bean);				
		}			
		
		if(!hasPublicNoArgConstructor()){
			addError(ModelErrorConstant.ImplClassNoSuitableConstructor, "Bean \"" + this.ejbName + "\": Impl class (" + this.implClass.getName() + ") must define a public no-arg constructor.", this.bean);
		}
			
		// getMethods returns public methods only, inherited ones included, so an error is added
		// for each public finalize it lists, whether declared in the class or in a superclass.
		Method[] methods = this.implClass.getMethods();
		for(int i=0; i<methods.length; i++){
			if(methods[i].getName().equals("finalize")){
				addError(ModelErrorConstant.ImplClassNotFinalize, "Bean \"" + this.ejbName + "\": Impl class (" + this.implClass.getName() + ") must not define finalize().", this.bean);
			}
		}		
	}	
		
	protected void verifyHomeInterface(){
		super.verifyHomeInterface();
	}

	protected void verifyRemoteInterface(){
		super.verifyRemoteInterface();
	}

	protected void verifyLocalInterface(){
		super.verifyLocalInterface();
	}
	
	protected void verifyLocalHomeInterface(){
		super.verifyLocalHomeInterface();

	}
	
	protected void verifyHomeCreateReturnType(Collection homeCreateMethods, Collection implClassEJBCreateMethods){
		// The base checks run first; then ejbCreate methods whose return type is not void are
		// counted.
		super.verifyHomeCreateReturnType(homeCreateMethods, implClassEJBCreateMethods);
		
		int found = 0;

		Iterator i = implClassEJBCreateMethods.iterator();
		while (i.hasNext()) {
			Method m = (Method) i.next();
			if(!m.getReturnType().getName().equals("void")) found++;
		}
		
		// At most one error is raised, with singular or plural wording. For three ejbCreate
		// methods of which two return a value, found is 2 and the message reads "2 create methods
		// have wrong return types"; found 0 adds nothing.
		if(found==1){
			this.addError(ModelErrorConstant.CreateDoesNotReturnVoid, "Bean \"" + this.ejbName + "\": One create method has wrong return type. Must be void.", this.bean);
		}
		if(found>1){
			this.addError(ModelErrorConstant.CreateDoesNotReturnVoid, "Bean \"" + this.ejbName + "\": " + Integer.toString(found) +" create methods have wrong return types. Must be void.", this.bean);
		}
	}
	
	public void verifyContainerTransaction(EjbOperation op){
		// Bean and name are taken from the operation, and these fields are updated even when the
		// bean turns out not to be a session component.
		bean = op.getEjbComponent();
		this.ejbName = bean.getName();
	
		if(!(bean instanceof EjbSessionComponent)) return;
		EjbSessionComponent esc = (EjbSessionComponent) bean;
		
		String transactionType = esc.getTransactionType();
		
		String transAttr = op.getTransactionAttribute();
		// Skipped when either value is null. Attributes are checked only for container-managed
		// transactions, so a bean-managed bean passes with any attribute here.
		if(transactionType != null && transAttr != null){
			if(transactionType.equals(EjbSessionComponent.TX_TYPE_CONTAINER)){
				if(
						!transAttr.equals(EjbOperation.TX_ATTR_NOT_SUPPORTED) &&
						!transAttr.equals(EjbOperation.TX_ATTR_SUPPORTS) &&
						!transAttr.equals(EjbOperation.TX_ATTR_REQUIRED) &&
						!transAttr.equals(EjbOperation.TX_ATTR_REQUIRES_NEW) &&
						!transAttr.equals(EjbOperation.TX_ATTR_MANDATORY) &&
						!transAttr.equals(EjbOperation.TX_ATTR_NEVER)) 
				{
					this.addError(ModelErrorConstant.WrongTransactionTypeAttribute, "Bean \"" + this.ejbName + "\": Transaction attribute for method \"" + op.getName()+ "\" not recognized. " +
							"Must be one of " + EjbOperation.TX_ATTR_NOT_SUPPORTED + ", " + 
												EjbOperation.TX_ATTR_SUPPORTS + ", " + 
									            EjbOperation.TX_ATTR_REQUIRED + ", " +
									            EjbOperation.TX_ATTR_REQUIRES_NEW + ", " +									            
									            EjbOperation.TX_ATTR_MANDATORY + ", " +									            
									            EjbOperation.TX_ATTR_NEVER + ".", 
									            this.bean);										            
				}
			}
		}

	}
	
}
