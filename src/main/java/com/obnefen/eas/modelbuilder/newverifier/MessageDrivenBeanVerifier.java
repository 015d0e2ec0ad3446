/*
 * Verifies message-driven beans. It checks the transaction type and, for bean-managed
 * transactions, the acknowledge mode. It checks the impl class's shape and its ejbCreate, and it
 * requires every public method of the bean's messaging type to be implemented. It also checks that
 * container-managed operations use one of six known transaction attributes. Findings go to the
 * inherited addError and addWarning. The home, remote and local interface checks are empty
 * overrides, so they report nothing for these beans.
 */
package com.obnefen.eas.modelbuilder.newverifier;

import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;
import com.obnefen.eas.api.metamodel.EjbOperation;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.ejb.MessageDrivenBean;

public class MessageDrivenBeanVerifier extends BeanVerifier {

	/**
	 * Sets bean and ejbName for later checks. A null transaction type passes silently; any other
	 * value outside the two constants gives a warning, not an error.
	 */
	public void verifyTransactionTypeSettings(EjbComponent bean) {
		this.bean = bean;
		ejbName = bean.getName();
		
		EjbMessageDrivenComponent emdc = (EjbMessageDrivenComponent) bean;
		String tt = emdc.getTransactionType();
		if (tt != null) {
			if (!tt.equals(EjbMessageDrivenComponent.TX_TYPE_BEAN) &&
					!tt.equals(EjbMessageDrivenComponent.TX_TYPE_CONTAINER)) {
				this.addWarning(ModelErrorConstant.UnknownTransactionType, 
						"Bean \"" + ejbName + "\": "
						+ "Transaction type must be either "
						+ "\"" + EjbMessageDrivenComponent.TX_TYPE_BEAN + 
						"\" or " + "\"" + EjbMessageDrivenComponent.TX_TYPE_CONTAINER + "\".",bean);
			}
			// With the bean transaction type, the acknowledge mode must be exactly
			// Auto-acknowledge or Dups-ok-acknowledge; Client-acknowledge, for example, yields an
			// error.
			if (tt.equals(EjbMessageDrivenComponent.TX_TYPE_BEAN)) {
				String ackMode = emdc.getAcknowledgeMode();
				if (!ackMode.equals("Auto-acknowledge")	&&
						!ackMode.equals("Dups-ok-acknowledge")) {
					this.addError(ModelErrorConstant.UnknownMessageDrivenAcknowledge, 
							"Bean \"" 
							+ ejbName
							+ "\": Using bean managed transaction "
							+ "acknowledge mode must be either \""
							+ "Auto-acknowledge" + "\" or \"" + 
							"Dups-ok-acknowledge" + "\".",bean);
				}
			}
		}
	}
	
	@Override
	protected void verifyInterfaces() {
	}
	
	@Override
	protected void verifyHomeInterface() {
	}
	
	@Override
	protected void verifyRemoteInterface() {
	}
	
	@Override
	protected void verifyLocalInterface() {
	}
	
	@Override
	protected void verifyLocalHomeInterface() {
	}
	
	/**
	 * Uses bean, ejbName and implClass as already set on this verifier. A missing impl class stops
	 * the checks at once. Every other failed rule adds its own error and checking continues, so
	 * one class can yield several errors.
	 */
	@Override
	public void verifyImplClass() {
		EjbMessageDrivenComponent emdc = (EjbMessageDrivenComponent) bean;

		if (implClass == null) {
			this.addError(ModelErrorConstant.NoImplClass, "Bean \"" + ejbName + "\": No impl. class specified.",bean);
			return;
		} 

		if (!MessageDrivenBean.class.isAssignableFrom(implClass)) {			
			this.addError(ModelErrorConstant.NotMessageDrivenBean, 
					"Bean \"" + ejbName + "\": Impl class (" + implClass.getName() +
					") must implement " + MessageDrivenBean.class.getName() + ".",bean);
		}

		int modifiers = implClass.getModifiers();
		
		// Must be public
		if (!Modifier.isPublic(modifiers)) {
			this.addError(ModelErrorConstant.ImplClassNotPublic, "Bean \"" + ejbName + "\": Impl class (" + implClass.getName() +
					") must be public.",bean);
		}
		// Must not be abstract
		if (Modifier.isAbstract(modifiers)) {
			this.addError(ModelErrorConstant.ImplClassAbstract, "Bean \"" + ejbName + "\": Impl class (" + implClass.getName() +
					") must not be abstract.",bean);
		}
		
		
		// check that constructor exists.
		// A public constructor that takes no arguments is enough.
		if (implClass.getConstructors().length != 0) {
			// getConstructors lists only public constructors, so the outer test asks whether any
			// public constructor exists at all. When none does, the else branch reports the same
			// constant.
			if (!hasPublicNoArgConstructor()) {
				this.addError(ModelErrorConstant.ImplClassNoSuitableConstructor,"Bean \"" + ejbName + "\": Impl class (" + implClass.getName() +
						") must define a public no.arg constructor.",bean);
			}
		} else {      
			this.addError(ModelErrorConstant.ImplClassNoSuitableConstructor,"Bean \"" + ejbName + "\": Impl class (" + implClass.getName() +
					") must define a public no-arg constructor.",bean);
		}
		// check that required methods exists		
		
		Class messagingType = emdc.getMessagingType();
		// mfound runs parallel to mmethods: mfound[j] becomes true once some impl method matches
		// mmethods[j]. For example, with javax.jms.MessageListener the one required method is
		// onMessage(Message).
		Method[] mmethods = messagingType.getMethods();
		boolean[] mfound = new boolean[mmethods.length];

		Method[] methods = implClass.getMethods();
		boolean ejbCreateFound = false;
		for (int i=0;i<methods.length;i++) {
			// Any public method named finalize, whatever its parameters, is reported.
			if (methods[i].getName().equals("finalize")) {
				this.addError(ModelErrorConstant.ImplClassNotFinalize,
						"Bean \"" + ejbName + "\": Impl class (" +
                    implClass.getName() + ") must not define finalize().",
                    bean);
			}
			if (methods[i].getName().equals("ejbCreate")) {
				modifiers = methods[i].getModifiers();
				// Only an ejbCreate that is public, non-final and non-static, returns void and
				// takes no parameters counts. A throws clause on it adds only a warning.
				if (Modifier.isPublic(modifiers) &&
						!Modifier.isFinal(modifiers) &&
						!Modifier.isStatic(modifiers) &&
						methods[i].getReturnType().getName().equals("void") &&
						methods[i].getParameterTypes().length == 0) {
					ejbCreateFound = true;
					if(methods[i].getExceptionTypes().length > 0) {
						this.addWarning(ModelErrorConstant.MessageDrivenCreateExteption,
								"Bean \"" + ejbName + "\": public void ejbCreate() should not define " +
                    "a throws clause.",bean);
					}
				}
			}
			
			Method im = methods[i];
			// Each impl method marks at most the first required method it matches.
			for (int j = 0; j < mmethods.length; j++) {
				Method mmethod = mmethods[j];
				if (this.same(im, mmethod)) {
					mfound[j] = true;
					break;
				}
			}
		}
		
		if (!ejbCreateFound) {
			this.addError(ModelErrorConstant.MessageDrivenNoEJBCreate,
					"Bean \"" + ejbName + "\" must define a public void ejbCreate().",bean);			
		}
		
		// Each required method left unmarked yields one error that names its full signature
		// through Method.toString.
		for (int i = 0; i < mfound.length; i++) {
			Method mmethod = mmethods[i];
			if (!mfound[i]) {
				this.addError(ModelErrorConstant.MessageDrivenNoOnMessage, 
						"Bean \"" + ejbName + "\" must define " + mmethod + ".",bean);
			}
		}

	}
	/**
	 * Matches by name and parameter count, and each impl parameter type must be the same as or a
	 * supertype of the required one; for example, onMessage(Object) matches onMessage(Message).
	 * The impl method must also be public and non-static, and its return type must equal the
	 * required one exactly.
	 */
	private boolean same(Method implMeth, Method reqMeth) {
		if (!implMeth.getName().equals(reqMeth.getName())) {
			return false;
		}
		{
			Class[] a1 = implMeth.getParameterTypes();
			Class[] a2 = reqMeth.getParameterTypes();
			if (a1.length != a2.length) {
				return false;
			}
			for (int i = 0; i < a1.length; i++) {
				if (!a1[i].isAssignableFrom(a2[i])) {
					return false;
				}
			}
		}
		if (!Modifier.isPublic(implMeth.getModifiers())) {
			return false;
		}
		if (Modifier.isStatic(implMeth.getModifiers())) {
			return false;
		}
		if(!implMeth.getReturnType().equals(reqMeth.getReturnType())) {
			return false;
		}
		return true;
	}
	
	/**
	 *  Checks that a message-driven bean with container-managed transactions
	 *  uses a recognized transaction attribute for the given operation.
	 */
	public void verifyContainerTransaction(EjbOperation op) {
		// bean and ejbName are updated before the type check, so they change even when the
		// operation belongs to a bean that is not message-driven and nothing further is checked.
		this.bean = op.getEjbComponent();
		ejbName = bean.getName();		
		
		if (!(bean instanceof EjbMessageDrivenComponent)) {
			return;
		}
		
		EjbMessageDrivenComponent emdc = (EjbMessageDrivenComponent) bean;
		String transactionType = emdc.getTransactionType();
		String transAttr = op.getTransactionAttribute();
		// Only container-managed beans with a non-null attribute are checked; bean-managed or
		// unset values pass with no findings.
		if (transactionType != null &&
				transAttr != null &&
				transactionType.equals(EjbMessageDrivenComponent.TX_TYPE_CONTAINER)) {
			if (!transAttr.equals(EjbOperation.TX_ATTR_NOT_SUPPORTED)	&&
					!transAttr.equals(EjbOperation.TX_ATTR_SUPPORTS) &&
					!transAttr.equals(EjbOperation.TX_ATTR_REQUIRED) &&
					!transAttr.equals(EjbOperation.TX_ATTR_REQUIRES_NEW) &&
					!transAttr.equals(EjbOperation.TX_ATTR_MANDATORY) &&
					!transAttr.equals(EjbOperation.TX_ATTR_NEVER)) {
				this.addError(ModelErrorConstant.WrongTransactionTypeAttribute, "Baen \"" + ejbName + "\": Transaction attribute for method \""
						+ op.getName() + "\" not recognized. Must be one of " +
						EjbOperation.TX_ATTR_NOT_SUPPORTED + ", " +
						EjbOperation.TX_ATTR_SUPPORTS + ", " +
						EjbOperation.TX_ATTR_REQUIRED + ", " +
						EjbOperation.TX_ATTR_REQUIRES_NEW + ", " +
						EjbOperation.TX_ATTR_MANDATORY + ", " +
						EjbOperation.TX_ATTR_NEVER + ".",bean);
			}
		}
	}
}
