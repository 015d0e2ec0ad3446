package com.obnefen.eas.api.metamodel;

/**
 * Debug printer: writes each visited element to System.out, indented by its depth below the
 * top of the model.
 */
public class SimplePrintVisitor extends MetaModelUniVisitor
{
	public void uniVisit(ModelElement node) {
		StringBuffer sb = new StringBuffer();
		for (Namespace owner = node.getOwner(); owner != null; owner = owner.getOwner()) {
			sb.append("  ");
		}
		System.out.println(sb.append(node.asString()).toString());
	}
}
