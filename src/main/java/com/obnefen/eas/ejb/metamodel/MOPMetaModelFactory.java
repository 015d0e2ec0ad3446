package com.obnefen.eas.ejb.metamodel;

import com.obnefen.eas.api.cmp.ForeignKeyRelationRep;
import com.obnefen.eas.api.cmp.JXTableRelationRep;
import com.obnefen.eas.api.cmp.TableField;
import com.obnefen.eas.api.cmp.TableLayout;
import com.obnefen.eas.api.metamodel.CMPField;
import com.obnefen.eas.api.metamodel.EjbBmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbCmpEntityComponent;
import com.obnefen.eas.api.metamodel.EjbMessageDrivenComponent;
import com.obnefen.eas.api.metamodel.EjbStatefulSessionComponent;
import com.obnefen.eas.api.metamodel.EjbStatelessSessionComponent;
import com.obnefen.eas.api.metamodel.MetaModelFactory;
import com.obnefen.eas.api.metamodel.Query;
import com.obnefen.eas.api.metamodel.SecurityRole;
import com.obnefen.eas.api.metamodel.impl.DefaultMetaModelFactoryCreateOperations;
import com.obnefen.eas.ejb.cmp.ContainerForeignKeyRelationRep;
import com.obnefen.eas.ejb.cmp.ContainerJXTableRelationRep;

import org.apache.log4j.Category;

/**
 * MOP-Objects Factory
 * 
 * This factory creates the MOP-object representations in the metamodel.
 * 
 */
public class MOPMetaModelFactory
    extends DefaultMetaModelFactoryCreateOperations
{
    private static final Category log =
        Category.getInstance(MOPMetaModelFactory.class);

    //------------------------------------------------------------------------

    /**
     * The meta model factory given at construction.
     */
    MetaModelFactory factory;

    public MOPMetaModelFactory(MetaModelFactory fact)
    {
        // The factory is kept only to be handed out through getMetaModelFactory.
        this.factory = fact;
    }

    protected MetaModelFactory getMetaModelFactory()
    {
        return factory;
    }

    //------------------------------------------------------------------------

    public EjbStatelessSessionComponent createEjbStatelessSessionComponent()
    {
        // Each component kind is mapped to its MOP implementation. The stateless one carries the
        // instance pool and the operation lookup tables.
        return new MOPEjbStatelessSessionComponent();
    }

    public EjbStatefulSessionComponent createEjbStatefulSessionComponent()
    {
        return new MOPEjbStatefulSessionComponent();
    }

    public EjbBmpEntityComponent createEjbBmpEntityComponent()
    {
        return new MOPEjbBmpEntityComponent();
    }

    public EjbCmpEntityComponent createEjbCmpEntityComponent()
    {
        return new MOPEjbCmpEntityComponent();
    }

    public EjbMessageDrivenComponent createEjbMessageDrivenComponent()
    {
        return new MOPEjbMessageDrivenBeanComponent();
    }

    public CMPField createCMPField()
    {
        return new MOPCMPField();
    }

    public SecurityRole createSecurityRole()
    {
        return new MOPSecurityRole();
    }

    public TableLayout createTableLayout()
    {
        // The table manager class can be replaced through the system property
        // obnefen.cmp.TableManagerClass. It must implement TableLayout and have a public no-arg
        // constructor.
        String tableMgr = System.getProperty("obnefen.cmp.TableManagerClass");
        if (tableMgr == null)
        {
            tableMgr = "com.obnefen.eas.cmp.tablehandler.SQLTableHandler";
        }
        try
        {
            // The class is loaded through Class.forName, so it must be visible to the class loader
            // of this factory.
            Class tableManagerClass = Class.forName(tableMgr);
            return (TableLayout)tableManagerClass.newInstance();
        } catch (Exception ex)
        {
            // Any failure is logged together with the exception, and null is returned. That
            // includes a class that is not found, is inaccessible, fails to construct or is not a
            // TableLayout. Callers must handle null.
            log.error("Error loading table manager class \"" + tableMgr + "\"", ex);
        }
        return null;
    }

    public TableField createTableField()
    {
        return new MOPTableField();
    }

    public Query createQuery()
    {
        return new MOPQuery();
    }

    public ForeignKeyRelationRep createForeignKeyRelationRep()
     {
        return new ContainerForeignKeyRelationRep();
    }

    public JXTableRelationRep createJXTableRelationRep()
     {
        return new ContainerJXTableRelationRep();
    }

}
