/*
 * A concrete SingleChoiceItem that adds nothing; it passes the view, label and binding on, so all
 * checks happen in the base.
 */
package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;

public class SingleChoiceDropdownItem extends SingleChoiceItem {
    public SingleChoiceDropdownItem(View view, FormatString label, String bind) throws CodeError {
        super(view, label, bind);
    }
}
