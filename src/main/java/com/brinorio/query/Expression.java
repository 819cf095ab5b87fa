/*
 * An abstract condition over an Evaluable whose values come from numbered parameter slots;
 * copyWithOffset renumbers those slots so that expressions with separate slot ranges can share one
 * argument array.
 */
package com.brinorio.query;

import com.brinorio.Evaluable;
import com.brinorio.schema.Variable;

/**
 * A condition on an item, with numbered parameter slots filled by the arguments of evaluate.
 */
public abstract class Expression {
   public abstract boolean evaluate(Evaluable item, Object... args);

   public abstract int getParameterCount();

   /**
    * The attribute of each parameter slot, in slot order.
    */
   public abstract Variable[] getAttributes();

   /**
    * The same expression with every slot number raised by n.
    */
   public abstract Expression copyWithOffset(int n);

   public abstract Operation getFirstRelationship();
}
