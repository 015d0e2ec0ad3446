/*
 * Static helpers that compare CosTransactions propagation contexts field by field and turn a
 * Status into a readable name. Each equal overload counts the same reference or two nulls as equal
 * and one null as different. Contexts compare timeout, current identity, parents and
 * implementation data. Identities compare otid, coordinator and terminator, and otids compare
 * their length, format and tid bytes.
 */
package com.obnefen.eas.jts;

import java.util.Arrays;

import org.omg.CORBA.Any;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.otid_t;

class Util {
   static boolean equal(PropagationContext one, PropagationContext two)
   {
      if (one == two)
         return true;
      if (one ==null || two == null)
         return false;
      if (one.timeout != two.timeout)
         return false;
      if (! equal(one.current, two.current))
         return false;
      // Parent arrays that are different objects are compared by length and then element by
      // element, in order.
      if (one.parents != two.parents) {
         if (one.parents == null || two.parents == null)
            return false;
         if (two.parents.length != one.parents.length)
            return false;
         for (int i = 0; i < one.parents.length; i++) {
            if (!equal(one.parents[i], two.parents[i]))
               return false;
         }
      }
      Any oneImp = one.implementation_specific_data;
      Any twoImp = two.implementation_specific_data;
     // Two different Any objects count as equal only when Any.equal matches their type and
     // content.
     if (oneImp != twoImp) {
      if (oneImp==null || twoImp == null)
       return false;
      if (! oneImp.equal(twoImp))
       return false;
     }
      return true;
   }


   static boolean equal(TransIdentity one, TransIdentity two)
   {
      if (one == two)
         return true;
      if (one == null || two == null)
         return false;
      if (!equal(one.otid, two.otid))
         return false;
      if (!equal(one.coord, two.coord))
         return false;
      if (!equal(one.term, two.term))
         return false;
      return true;
   }

   static boolean equal(org.omg.CORBA.Object one, org.omg.CORBA.Object two)
   {
      if (one == two)
         return true;
      if (one == null || two == null)
         return false;
      // Two distinct references are compared with the ORB's _is_equivalent rather than by
      // identity.
      return one._is_equivalent(two);
   }


   static boolean equal(otid_t one, otid_t two)
   {
      if (one == two)
         return true;
      if (one == null || two == null)
         return false;
      // bqual_length and formatID must both match before the tid bytes are compared by content.
      if (one.bqual_length != two.bqual_length)
         return false;
      if (one.formatID != two.formatID)
         return false;
      return Arrays.equals(one.tid, two.tid);
   }


   static String statusName(Status sts) {
      if (sts == null)
         return "Null";
      // A null Status gives "Null", and any value not listed below gives "Unknown".
      switch (sts.value()) {
         case Status._StatusActive:
            return "Active";
         case Status._StatusMarkedRollback:
            return "MarkedRollback";
         case Status._StatusPrepared:
            return "Prepared";
         case Status._StatusCommitted:
            return "Committed";
         case Status._StatusRolledBack:
            return "RolledBack";
         case Status._StatusNoTransaction:
            return "NoTransaction";
         case Status._StatusPreparing:
            return "Preparing";
         case Status._StatusCommitting:
            return "Committing";
         case Status._StatusRollingBack:
            return "RollingBack";
         default:
            return "Unknown";
      }
   }
}
