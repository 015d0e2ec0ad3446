/*
 * CMP cache settings made of a timeout and a size, both 0 until set. Visiting reaches only this
 * element.
 */
package com.obnefen.eas.api.metamodel.impl;

import com.obnefen.eas.api.metamodel.CMPCacheConfig;
import com.obnefen.eas.api.metamodel.MetaModelVisitor;

public class DefaultCMPCacheConfig 
  extends AbstractModelElement
  implements CMPCacheConfig {
    
    int timeoutMinutes;
    int cacheSize;
    
    public DefaultCMPCacheConfig() {
        timeoutMinutes = 0;
        cacheSize = 0;
    }
    
    public void accept(MetaModelVisitor visitor) {
        visitor.visit(this);
    }

    public int getTimeOut() {
         return this.timeoutMinutes;
    }
        
    /**
     * No range check is made: negative or zero values are stored as given.
     */
    public void setTimeOut(int min) {
        this.timeoutMinutes = min;            
    }



    public int getSize() {
        return this.cacheSize;
    }



    public void setSize(int size) {
        this.cacheSize = size;
    }


}
