/*
 * Reads an Obnefen descriptor for an archive and writes its values into the metamodel of an
 * existing module, without creating a root element of its own. The constructor registers a visit
 * methods object bound to the target module. preBuild creates four verifiers and hands each one to
 * those visit methods, so postBuild depends on preBuild having run, or the verifier fields are
 * null. postBuild checks the EJB references of the web apps, EJB jars and application clients the
 * visit methods collected, and translates EJBQL to SQL for CMP queries that lack vendor SQL. It
 * also aligns deleteOnUndeploy on relation tables, then logs every verifier warning and error.
 * getInputStream chooses an external descriptor file over one embedded in the archive and records
 * the chosen path in descriptorPath.
 */
package com.obnefen.eas.modelbuilder;

import com.obnefen.eas.api.cmp.JXTableRelationRep;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.ApplicationClient;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbComponent;
import com.obnefen.eas.api.metamodel.EjbJar;
import com.obnefen.eas.api.metamodel.EmptyMetaModelVisitor;
import com.obnefen.eas.api.metamodel.J2EEModule;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Namespace;
import com.obnefen.eas.api.metamodel.Query;
import com.obnefen.eas.api.metamodel.TypePredicate;
import com.obnefen.eas.api.metamodel.WebApplication;
import com.obnefen.eas.cmp.ejbql.EJBQLTranslator;
import com.obnefen.eas.modelbuilder.newverifier.EntityBeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.MessageDrivenBeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.SessionBeanVerifier;
import com.obnefen.eas.modelbuilder.newverifier.ObnefenSystemConfVerifier;
import com.obnefen.eas.modelbuilder.visitors.ObnefenVisitMethods;
import com.obnefen.util.dir.DirHandle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;

/**
 * Builds the metamodel for an EJB archive with Obnefen & EAS metadata (a
 * META-INF/obnefen-app-conf.xml file)
 */

public class ObnefenAppConfModelBuilder extends ModelBuilder {
	private static final Category log = Category.getInstance(ObnefenAppConfModelBuilder.class);

	public static final String OBNEFEN_DESCRIPTOR_PATH = "META-INF" + File.separator + "obnefen-app-conf.xml";
	public static final String OBNEFEN_DESCRIPTOR_PATH2 = "WEB-INF" + File.separator + "obnefen-app-conf.xml";
	/**
	 * Null until getInputStream runs; it then holds either the external file's path or one of the
	 * two embedded paths above, and getDescriptorPath returns it.
	 */
	protected String descriptorPath; // may not be "META-INF/obnefen-app-conf.xml"
	// as we did expect

	protected boolean transformSunDescriptor = false;

	/**
	 * Stores system verification messages for operator errors and warnings
	 */
	protected ObnefenSystemConfVerifier obnefenSystemConfVerifier;

	/**
	 * Stores EJB verification messages for operator errors and warnings
	 */
	protected SessionBeanVerifier sessionBeanVerifier;
	protected EntityBeanVerifier entityBeanVerifier;
	protected MessageDrivenBeanVerifier messageDrivenBeanVerifier;

	/**
	 * visit methods for the elements of the Obnefen descriptor
	 */
	protected ObnefenVisitMethods obnefenVisitMethods;

	/**
	 * called from the model builder of an archive module
	 */
	public ObnefenAppConfModelBuilder(DirHandle topDir, J2EEModule j2eeModule, MetaModelFactory factory,
			boolean xmlValidating, File obnefenDescriptor) {
		super(null, topDir, null, factory, xmlValidating, obnefenDescriptor);

		// The visit methods get both this builder and the target module, so parsed values are
		// written into j2eeModule rather than into a new root.
		obnefenVisitMethods = new ObnefenVisitMethods(factory, this, j2eeModule);
		addVisitMethodObject(obnefenVisitMethods);
		setXmlValidating(xmlValidating);
	}

	/**
	 * The same verifier instances are given to the visit methods, which can record messages while
	 * the descriptor is visited, and are read back in postBuild.
	 */
	protected void preBuild() {
		obnefenSystemConfVerifier = new ObnefenSystemConfVerifier();
		obnefenVisitMethods.setObnefenSystemConfVerifier(obnefenSystemConfVerifier);

		sessionBeanVerifier = new SessionBeanVerifier();
		obnefenVisitMethods.setSessionBeanVerifier(sessionBeanVerifier);

		entityBeanVerifier = new EntityBeanVerifier();
		obnefenVisitMethods.setEntityBeanVerifier(entityBeanVerifier);

		messageDrivenBeanVerifier = new MessageDrivenBeanVerifier();
		obnefenVisitMethods.setMessageDrivenBeanVerifier(messageDrivenBeanVerifier);
	}

	protected void postBuild() {
		if (log.isDebugEnabled())
			log.debug(this.getClass().getName() + ".postBuild");

		// Each web application gathered during the visit has its EJB references checked.
		WebApplication[] wars = obnefenVisitMethods.getWars();
		for(int i=0; i < wars.length; i++) {
			obnefenSystemConfVerifier.verifyEjbRef(wars[i]);
		}

		EjbJar[] ejbJars = obnefenVisitMethods.getEjbJars();
		for(int i=0; i < ejbJars.length; i++) {
			// The TypePredicate selects elements of the given class; the empty array only fixes
			// the runtime type of the returned array.
			EjbComponent[] ejbComponents = (EjbComponent[])ejbJars[i].selectModelElements(new TypePredicate(EjbComponent.class), new EjbComponent[0]);
			for(int j=0; j < ejbComponents.length; j++) {
				obnefenSystemConfVerifier.verifyEjbRef(ejbComponents[j]);
			}

			// Only CMP entity beans are selected here, though the result is held as EjbComponent
			// and each bean is then searched for its Query elements.
			EjbComponent[] cmpBeans = (EjbComponent[])ejbJars[i].selectModelElements(new TypePredicate(EjbCmpEntityComponent.class), new EjbComponent[0]);
			for(int k=0; k < cmpBeans.length; k++) {
				Query[] queries = (Query[])cmpBeans[k].selectModelElements(new TypePredicate(Query.class), new Query[0]);
				for(int q = 0; q < queries.length; q++) {
					String sqlExpr = queries[q].getSQLExpression();
					String ejbqlExpr = queries[q].getEJBQLExpression();

					if(log.isDebugEnabled()) {
						log.debug("SQL expr: " + sqlExpr);
						log.debug("EJBQL expr: " + ejbqlExpr);
					}

					// if query has vendor element, use it
					if (sqlExpr != null && sqlExpr.startsWith("sql not generated"))
						sqlExpr = null;

					// A SQL expression beginning with "sql not generated" has just been treated as
					// absent, so it also falls into this branch. For example, SQL null with EJBQL
					// present leads to translation, while both null only logs an error and leaves
					// the query unchanged.
					if (sqlExpr == null) { // if no vendor sql, translate
						// from ejbql
						if (ejbqlExpr != null) {
							// The translator gets the query itself and a new empty map, and the
							// query's SQL expression is set to null right after the call returns.
							EJBQLTranslator.translate(queries[q], new HashMap());
							queries[q].setSQLExpression(null);
						} else {
							log.error("No EJBQL or SQL query specified for query \"" + queries[q].getSignature() + "\"");
						}
					}
				}
			}

			// Delete undeploy workaround
			// If it is a M:M both sides must have the same deleteOnUndeploy
			new EmptyMetaModelVisitor() {
				// Only tables owned by a JXTableRelationRep are changed; every other table layout
				// returns unchanged.
				public void visit(TableLayout table) {
					Namespace owner = table.getOwner();
					if (!(owner instanceof JXTableRelationRep)) {
						return;
					}

					JXTableRelationRep relRep = (JXTableRelationRep) owner;
					// Roles 0 and 1 are read as the two sides of the relation, and each side's
					// entity table layout supplies its own flag.
					EjbCmpEntityComponent comp1 = relRep.getRelation().getEjbRelationshipRoles()[0].getRoleSource();
					EjbCmpEntityComponent comp2 = relRep.getRelation().getEjbRelationshipRoles()[1].getRoleSource();

					// Only allow delete if both sides allow it
					table.setDeleteOnUndeploy(
							comp1.getTableLayout().getDeleteOnUndeploy() && comp2.getTableLayout().getDeleteOnUndeploy());
				}
			}.applyTo(ejbJars[i]);
		}

		// Only the map's values are used; a HashMap gives no set order, so the client checks run
		// in no fixed sequence.
		HashMap appClients = obnefenVisitMethods.getAppClients();
		Iterator i = appClients.values().iterator();
		while(i.hasNext()) {
			ApplicationClient ac = (ApplicationClient)i.next();
			obnefenSystemConfVerifier.verifyEjbRef(ac);
		}

		// All iterators are reset before the drain loops below read through them.
		obnefenSystemConfVerifier.resetErrorIterator();
		obnefenSystemConfVerifier.resetWarningIterator();
		sessionBeanVerifier.resetWarningIterator();
		sessionBeanVerifier.resetErrorIterator();
		entityBeanVerifier.resetWarningIterator();
		entityBeanVerifier.resetErrorIterator();
		messageDrivenBeanVerifier.resetWarningIterator();
		messageDrivenBeanVerifier.resetErrorIterator();

		// warnings
		while (sessionBeanVerifier.hasNextWarning()) {
			// Bean warnings are logged first, then bean errors, and the system configuration
			// messages come last.
			log.warn(sessionBeanVerifier.nextWarning().getText());
		}

		while (entityBeanVerifier.hasNextWarning()) {
			log.warn(entityBeanVerifier.nextWarning().getText());
		}

		while (messageDrivenBeanVerifier.hasNextWarning()) {
			log.warn(messageDrivenBeanVerifier.nextWarning().getText());
		}

		// error messages
		while (sessionBeanVerifier.hasNextError()) {
			log.error(sessionBeanVerifier.nextError().getText());
		}

		while (entityBeanVerifier.hasNextError()) {
			log.error(entityBeanVerifier.nextError().getText());
		}

		while (messageDrivenBeanVerifier.hasNextError()) {
			log.error(messageDrivenBeanVerifier.nextError().getText());
		}

		while (obnefenSystemConfVerifier.hasNextWarning()) {
			log.warn(obnefenSystemConfVerifier.nextWarning().getText());
		}

		while (obnefenSystemConfVerifier.hasNextError()) {
			log.error(obnefenSystemConfVerifier.nextError().getText());
		}
	}

	// called at start of build - checks for an external obnefen descriptor as
	// well
	protected InputStream getInputStream() {
		// An external descriptor, when present, takes precedence over any embedded one.
		File obnefenDescriptor = getObnefenDescriptor();

		if (obnefenDescriptor != null) { // external descriptor
			descriptorPath = obnefenDescriptor.getPath();
			log.debug("Will open external obnefen descriptor");
			try {
				return new BufferedInputStream(new FileInputStream(obnefenDescriptor));
			} catch (FileNotFoundException e) {
				log.error("External descriptor file not found: \"" + obnefenDescriptor.getPath() + "\"");
				// A missing external file gives a null stream after logging; the embedded paths
				// are not tried as a fallback.
				return null;
			}
		} else { // embedded descriptor
			// META-INF is tried before WEB-INF, so when an archive holds both, the META-INF copy
			// is the one used.
			if (topDir.openFile(OBNEFEN_DESCRIPTOR_PATH) != null) {
				descriptorPath = OBNEFEN_DESCRIPTOR_PATH;
				log.debug("Will open embedded obnefen descriptor (META-INF)");
				// descriptorPath is set before this call, and getDescriptorPath returns it.
				return super.getInputStream();
			}
			
			else if (topDir.openFile(OBNEFEN_DESCRIPTOR_PATH2) != null) {
				descriptorPath = OBNEFEN_DESCRIPTOR_PATH2;
				log.debug("Will open embedded obnefen descriptor (WEB-INF)");
				return super.getInputStream();
			}
			
			else if (topDir.openFile(OBNEFEN_DESCRIPTOR_PATH) != null) {
				descriptorPath = OBNEFEN_DESCRIPTOR_PATH;
				log.debug("Will open embedded obnefen descriptor");
				return super.getInputStream();
			}

			else
				log.warn(
						"No obnefen descriptor specified and " + OBNEFEN_DESCRIPTOR_PATH + " not found in archive.");
		}

		// Reached only when no external descriptor was given and neither embedded path was found;
		// the warning names only the META-INF path.
		return null;
	}

	protected String getDescriptorPath() {
		return descriptorPath;
	}

	/**
	 * No root element is created for this descriptor.
	 */
	public Namespace createRootElement() {
		// Returning null means the parsed values go only into the module passed to the
		// constructor.
		return null;
	}
}
